// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A length of time, kept in milliseconds.
 */
public class TimeSpan implements Serializable
{
    private long _milliseconds;

    public TimeSpan()
    {
    }

    public TimeSpan(long milliseconds)
    {
        _milliseconds = milliseconds;
    }

    /**
     * end - start.
     */
    public static TimeSpan Subtract(Date end, Date start)
    {
        return new TimeSpan(end.getTime() - start.getTime());
    }

    public double getTotalMiliSeconds()
    {
        return _milliseconds;
    }

    public double getTotalMinutes()
    {
        return _milliseconds / 60000.0;
    }
}
