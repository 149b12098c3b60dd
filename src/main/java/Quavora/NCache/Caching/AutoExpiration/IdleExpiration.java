/*
 * A hint that holds a sliding idle time as a TimeSpan; it adds no behaviour and stays routable
 * like the base hint.
 */
package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.util.TimeSpan;

/**
 * Expires its item when it has not been used for the sliding time.
 */
public class IdleExpiration extends ExpirationHint
{
    private final TimeSpan _slidingTime;

    public IdleExpiration(TimeSpan slidingTime)
    {
        _slidingTime = slidingTime;
    }

    public TimeSpan getSlidingTime()
    {
        return _slidingTime;
    }
}
