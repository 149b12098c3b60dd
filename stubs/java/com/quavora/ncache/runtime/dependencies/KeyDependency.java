// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

import java.util.Date;

/**
 * Depends on other cache keys, from startAfter on. Ticks are epoch milliseconds (UTC).
 */
public class KeyDependency extends CacheDependency
{
    private final String[] _cacheKeys;
    private final long _startAfterTicks;

    public KeyDependency(String[] cacheKeys, Date startAfter)
    {
        _cacheKeys = cacheKeys;
        _startAfterTicks = startAfter.getTime();
    }

    public String[] getCacheKeys()
    {
        return _cacheKeys;
    }

    public long getStartAfterTicks()
    {
        return _startAfterTicks;
    }
}
