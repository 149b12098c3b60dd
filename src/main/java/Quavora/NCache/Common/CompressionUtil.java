/*
 * Decides from an entry's flag byte whether its value bytes are GZIP data and, if so, expands them
 * in memory.
 */
package Quavora.NCache.Common;

import Quavora.NCache.Common.DataStructures.BitSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public final class CompressionUtil
{
    /**
     * The entry flag bit telling that the value's bytes are GZIP-compressed.
     */
    public static final byte COMPRESSED = 0x02;

    private CompressionUtil()
    {
    }

    /**
     * Returns the bytes uncompressed when the flag carries COMPRESSED, otherwise unchanged.
     */
    public static Object Decompress(byte[] value, BitSet flag) throws IOException
    {
        // A null value returns before flag is read; otherwise a null flag throws
        // NullPointerException.
        if (value == null || !flag.IsBitSet(COMPRESSED))
        {
            return value;
        }
        // Bytes that are not valid GZIP data throw IOException to the caller.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(value)))
        {
            return in.readAllBytes();
        }
    }
}
