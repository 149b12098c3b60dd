/*
 * A hint fixed to one absolute time, kept both as a date and as ticks supplied by the caller;
 * nothing here checks that the two agree.
 */
package Quavora.NCache.Caching.AutoExpiration;

import java.util.Date;

/**
 * Expires its item at an absolute time: the date and its UTC ticks (epoch milliseconds).
 */
public class FixedExpiration extends ExpirationHint
{
    private final Date _absoluteTime;
    private final long _ticks;

    public FixedExpiration(Date absoluteTime, long utcTicks)
    {
        _absoluteTime = absoluteTime;
        _ticks = utcTicks;
    }

    public long getTicks()
    {
        return _ticks;
    }
}
