/*
 * Serializable counters for one cache. The count and its limit are set plainly, while the hit and
 * miss counts are read, set and bumped under the object's lock, so increments from several threads
 * are not lost.
 */
package Quavora.NCache.Caching.Statistics;

import java.io.Serializable;

/**
 * The counts of a cache: items, the most it may hold, hits and misses.
 */
public class CacheStatistics implements Serializable
{
    private String _className;
    private long _count;
    private long _maxCount;
    private long _hitCount;
    private long _missCount;

    public final void setClassName(String value)
    {
        _className = value;
    }

    public final long getCount()
    {
        return _count;
    }

    public final void UpdateCount(long count)
    {
        // Replaces the count rather than adding to it: UpdateCount(5) after UpdateCount(3) leaves
        // 5.
        _count = count;
    }

    public final long getMaxCount()
    {
        return _maxCount;
    }

    public final void setMaxCount(long value)
    {
        _maxCount = value;
    }

    public final synchronized long getHitCount()
    {
        return _hitCount;
    }

    public final synchronized void setHitCount(long value)
    {
        _hitCount = value;
    }

    public final synchronized void BumpHitCount()
    {
        // Without the lock, two threads bumping together could both read 4 and both write 5; with
        // it the count ends at 6.
        _hitCount++;
    }

    public final synchronized long getMissCount()
    {
        return _missCount;
    }

    public final synchronized void setMissCount(long value)
    {
        _missCount = value;
    }

    public final synchronized void BumpMissCount()
    {
        _missCount++;
    }
}
