/*
 * Captures the local clock at construction and applies a separately held offset only when a new
 * reading is made through getCurrentTime.
 */
package Quavora.NCache.Common.Stats;

import java.io.Serializable;

/**
 * A time reading in milliseconds since the epoch (UTC), taken from the local clock plus an offset.
 * As a clock, the base time set on it is that offset: getCurrentTime() returns a reading of the
 * local clock plus the offset. A reading carries no offset of its own, so its getCurrentTime()
 * reads the local clock. On a reading, getBaseTime() is the reading itself, so readings compare by
 * it; setBaseTime() replaces the offset, and getServerTicks() returns it, so that one HPTime can
 * hand the offset it was given on to a clock.
 */
public class HPTime implements Comparable<HPTime>, Serializable
{
    private double _baseTime;
    private double _offset;

    public HPTime()
    {
        _baseTime = System.currentTimeMillis();
    }

    public final HPTime getCurrentTime()
    {
        HPTime time = new HPTime();
        // Example: a clock with offset 250, read when the local clock shows 1000, yields a reading
        // of 1250 whose own offset is 0.
        time._baseTime += _offset;
        return time;
    }

    public final double getBaseTime()
    {
        return _baseTime;
    }

    public final void setBaseTime(double offset)
    {
        _offset = offset;
    }

    public final double getServerTicks()
    {
        return _offset;
    }

    @Override
    public int compareTo(HPTime other)
    {
        // Offsets are ignored, so two readings with equal values compare equal whatever offset
        // each holds.
        return Double.compare(_baseTime, other._baseTime);
    }
}
