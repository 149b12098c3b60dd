// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.bridge;

import java.util.HashMap;

/**
 * Decides which of two versions of a bridge item a cache keeps.
 */
public interface BridgeConflictResolver
{
    ConflictResolution resolve(ProviderBridgeItem oldEntry, ProviderBridgeItem newEntry);

    void init(HashMap parameters) throws Exception;

    void dispose();
}
