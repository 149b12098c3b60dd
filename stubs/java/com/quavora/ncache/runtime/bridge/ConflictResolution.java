// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.bridge;

/**
 * A resolver's decision.
 */
public class ConflictResolution
{
    private ResolutionAction _resolutionAction;

    public final ResolutionAction getResolutionAction()
    {
        return _resolutionAction;
    }

    public final void setResolutionAction(ResolutionAction value)
    {
        _resolutionAction = value;
    }
}
