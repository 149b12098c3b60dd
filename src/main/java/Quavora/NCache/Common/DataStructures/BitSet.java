/*
 * Keeps flags in one byte and tests masks against them.
 */
package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;

/**
 * A byte of flag bits: an entry's flags, a latch's status, a node's status.
 */
public class BitSet implements Serializable
{
    private byte _bitset;

    public BitSet()
    {
    }

    public final byte getData()
    {
        return _bitset;
    }

    public final void setData(byte value)
    {
        _bitset = value;
    }

    public final boolean IsAnyBitSet(byte bit)
    {
        return (_bitset & bit) != 0;
    }

    public final boolean IsBitSet(byte bit)
    {
        // All mask bits must be set: with data 0x06, mask 0x03 fails here but passes IsAnyBitSet.
        return (_bitset & bit) == bit;
    }

    public final void Set(byte bitsToSet, byte bitsToUnset)
    {
        // A bit named in both arguments ends up cleared: data 0x01, set 0x06, unset 0x02 gives
        // 0x05.
        _bitset = (byte) ((_bitset | bitsToSet) & ~bitsToUnset);
    }
}
