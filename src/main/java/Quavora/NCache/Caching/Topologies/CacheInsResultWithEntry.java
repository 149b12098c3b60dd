package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.CacheEntry;

/**
 * The result of an insert, with the entry it replaced (null for a new key).
 */
public class CacheInsResultWithEntry
{
    private final CacheInsResult _result;
    private final CacheEntry _entry;

    public CacheInsResultWithEntry(CacheInsResult result, CacheEntry entry)
    {
        _result = result;
        _entry = entry;
    }

    public final CacheInsResult getResult()
    {
        return _result;
    }

    public final CacheEntry getEntry()
    {
        return _entry;
    }
}
