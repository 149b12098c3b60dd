// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.util;

import com.quavora.ncache.runtime.exceptions.ArgumentException;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

/**
 * A point in time as ticks: milliseconds since the epoch, UTC.
 */
public class NCDateTime
{
    private final long _ticks;

    public NCDateTime(long ticks)
    {
        _ticks = ticks;
    }

    /**
     * The fields are taken as UTC; month runs from 1 to 12.
     */
    public NCDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) throws ArgumentException
    {
        try
        {
            _ticks = LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000).toInstant(ZoneOffset.UTC).toEpochMilli();
        }
        catch (DateTimeException e)
        {
            throw new ArgumentException(e.getMessage());
        }
    }

    public long getTicks()
    {
        return _ticks;
    }

    public Date getDate()
    {
        return new Date(_ticks);
    }

    /**
     * A java.util.Date is an instant, shown in the local zone, so it is the same Date as getDate.
     */
    public Date getLocalizedDate()
    {
        return new Date(_ticks);
    }
}
