// Replacement for the maker's serialization library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.serialization.util;

/**
 * A copy of an entry's flag byte that the serializer may mark.
 */
public class SerializationBitSet
{
    /**
     * Set when the serializer turned the value into bytes.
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

    public final void SetBit(byte bit)
    {
        _bitset |= bit;
    }
}
