// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.util;

import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.IOException;
import java.util.HashMap;

/**
 * Deserializes values for a cache, and keeps the type registry each cache gives.
 */
public final class SerializationUtil
{
    private static final HashMap<String, Object> _typeInfoMaps = new HashMap<String, Object>();

    private SerializationUtil()
    {
    }

    public static void registerTypeInfoMap(String cacheName, Object typeInfoMap)
    {
        synchronized (_typeInfoMaps)
        {
            _typeInfoMaps.put(cacheName, typeInfoMap);
        }
    }

    /**
     * Bytes that the flag marks BIN_DATA are the user's own and stay as they are, like null and
     * any value that is not bytes; other bytes are deserialized in the cache's context.
     */
    public static Object safeDeserialize(Object value, String cacheName, SerializationBitSet flag) throws IOException, ClassNotFoundException
    {
        if (!(value instanceof byte[]) || (flag.getData() & SerializationBitSet.BIN_DATA) != 0)
        {
            return value;
        }
        return CompactBinaryFormatter.fromByteBuffer((byte[]) value, cacheName);
    }
}
