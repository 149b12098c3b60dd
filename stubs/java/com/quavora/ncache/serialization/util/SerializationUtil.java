// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.util;

import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.IOException;
import java.util.HashMap;

/**
 * Serializes values for a cache, and keeps the type registry each cache gives.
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
     * Bytes and null are already safe to hand on and stay as they are; any other value is
     * serialized in the cache's context and the flag marked BIN_DATA.
     */
    public static Object safeSerialize(Object value, String cacheName, SerializationBitSet flag) throws IOException
    {
        if (value == null || value instanceof byte[])
        {
            return value;
        }
        flag.SetBit(SerializationBitSet.BIN_DATA);
        return CompactBinaryFormatter.toByteBuffer(value, cacheName);
    }
}
