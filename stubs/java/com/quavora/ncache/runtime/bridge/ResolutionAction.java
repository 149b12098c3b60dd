// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.bridge;

public enum ResolutionAction
{
    KeepOldEntry,
    ReplaceWithNewEntry
}
