/*
 * A hint that keeps the cache keys it depends on and a start time in epoch milliseconds; unlike
 * FileDependency it stays routable.
 */
package Quavora.NCache.Caching.AutoExpiration;

import java.util.Date;

/**
 * Expires its item when one of the cache keys changes, from startAfter on (ticks: epoch
 * milliseconds).
 */
public class KeyDependency extends ExpirationHint
{
    private final String[] _cacheKeys;
    private final long _startAfterTicks;

    public KeyDependency(String[] cacheKeys, Date startAfter)
    {
        _cacheKeys = cacheKeys;
        // A null startAfter throws NullPointerException here.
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
