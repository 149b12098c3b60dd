/*
 * Holds a client value's byte array and hands it back whole or as its length.
 */
package Quavora.NCache.Caching;

import java.io.Serializable;

/**
 * A value as the client sent it: its serialized bytes.
 */
public class UserBinaryObject implements Serializable
{
    private final byte[] _data;

    public UserBinaryObject(byte[] data)
    {
        _data = data;
    }

    /**
     * Rebuilds the full object: the bytes the client sent.
     */
    public final Object GetFullObject()
    {
        // The array itself comes back, not a copy.
        return _data;
    }

    public final int getSize()
    {
        return _data.length;
    }
}
