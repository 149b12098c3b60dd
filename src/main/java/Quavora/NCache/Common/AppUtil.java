/*
 * Converts dates to whole seconds after a fixed base instant and back, so times fit in an int.
 */
package Quavora.NCache.Common;

import java.util.Date;

public final class AppUtil
{
    /**
     * 2020-01-01T00:00:00Z: an int of seconds from here lasts until 2088.
     */
    private static final long BASE_TIME = 1577836800000L;

    private AppUtil()
    {
    }

    /**
     * Whole seconds from the fixed base to the date.
     */
    public static int DiffSeconds(Date date)
    {
        // floorDiv rounds down, so half a second before the base gives -1, not 0.
        return (int) Math.floorDiv(date.getTime() - BASE_TIME, 1000L);
    }

    /**
     * The inverse of DiffSeconds.
     */
    public static Date GetDateTime(int seconds)
    {
        return new Date(BASE_TIME + seconds * 1000L);
    }
}
