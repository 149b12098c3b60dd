/*
 * Holds a byte array by reference; getBaseArray returns that same array, so writes through it
 * change the held bytes.
 */
package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;

/**
 * A buffer of bytes handed to a stream.
 */
public class VirtualArray implements Serializable
{
    private final byte[] _baseArray;

    public VirtualArray(byte[] baseArray)
    {
        _baseArray = baseArray;
    }

    public byte[] getBaseArray()
    {
        return _baseArray;
    }
}
