/*
 * Reads the detail-logging switch from the system properties on every call and never caches it,
 * and Boolean.getBoolean ignores letter case.
 */
package Quavora.NCache.Common.Util;

public final class DebugAnalysis
{
    private DebugAnalysis()
    {
    }

    /**
     * On when the system property "EnableDetailLogging" is "true".
     */
    public static boolean getEnableDetailLogging()
    {
        return Boolean.getBoolean("EnableDetailLogging");
    }
}
