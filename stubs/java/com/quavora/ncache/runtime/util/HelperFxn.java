// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.util;

import java.util.Date;

public class HelperFxn
{
    /**
     * The inverse of NCDateTime.getTicks: UTC ticks are epoch milliseconds.
     */
    public static Date getDateFromUTCTicks(long ticks)
    {
        return new Date(ticks);
    }
}
