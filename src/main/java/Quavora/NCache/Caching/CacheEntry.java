/*
 * Holds one cached value with a set of flag bits, an optional data group and the time stamp of the
 * bridge operation that last wrote it. The value is fixed at construction and the rest can change.
 * getSize looks through a callback wrapper to find a binary value.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Common.DataStructures.BitSet;
import Quavora.NCache.Common.Stats.HPTime;

import java.io.Serializable;

/**
 * A cached value with its flags, data group and the time stamp of the bridge operation that last
 * wrote it.
 */
public class CacheEntry implements Serializable
{
    private Object _value;
    /**
     * Starts as an empty set rather than null, so callers can read flags without a null check.
     */
    private BitSet _flag = new BitSet();
    private GroupInfo _groupInfo;
    private HPTime _bridgeOpTimeStamp;

    public CacheEntry(Object value)
    {
        _value = value;
    }

    public final Object getValue()
    {
        return _value;
    }

    public final BitSet getFlag()
    {
        return _flag;
    }

    public final GroupInfo getGroupInfo()
    {
        return _groupInfo;
    }

    public final void setGroupInfo(GroupInfo groupInfo)
    {
        _groupInfo = groupInfo;
    }

    public final HPTime getBridgeOpTimeStamp()
    {
        return _bridgeOpTimeStamp;
    }

    public final void setBridgeOpTimeStamp(HPTime value)
    {
        _bridgeOpTimeStamp = value;
    }

    /**
     * Bytes of entry data: the length of a binary value, 0 for any other value.
     */
    public final int getSize()
    {
        // Unwraps exactly one CallbackEntry level, so a wrapped binary value is still counted.
        Object value = _value instanceof CallbackEntry ? ((CallbackEntry) _value).getValue() : _value;
        if (value instanceof UserBinaryObject)
        {
            return ((UserBinaryObject) value).getSize();
        }
        // A raw byte[] of 16 bytes gives 16, while a String or null value gives 0.
        return value instanceof byte[] ? ((byte[]) value).length : 0;
    }
}
