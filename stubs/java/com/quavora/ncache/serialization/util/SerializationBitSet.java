// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.util;

/**
 * A copy of an entry's flag byte that the serializer reads.
 */
public class SerializationBitSet
{
    /**
     * Set when the value is plain bytes, not a serialized object.
     */
    public static final byte BIN_DATA = 0x08;

    private byte _bitset;

    public SerializationBitSet(byte bitset)
    {
        _bitset = bitset;
    }

    public final byte getData()
    {
        return _bitset;
    }
}
