/*
 * A static utility that turns text into its UTF-8 bytes; it cannot be instantiated.
 */
package Quavora.NCache.BridgeClient.Util;

import java.nio.charset.StandardCharsets;

public final class Helper
{
    private Helper()
    {
    }

    public static byte[] ToBytes(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
