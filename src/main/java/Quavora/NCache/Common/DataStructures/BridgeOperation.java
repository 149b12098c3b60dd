/*
 * Carries one cache change to the bridge. The op code, entry and time stamp are fixed at
 * construction, while key and size may be replaced afterwards. getSize fulfils
 * IOptimizedQueueOperation, so the size given here is what a queue of such operations sees.
 */
package Quavora.NCache.Common.DataStructures;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Common.Stats.HPTime;

import java.io.Serializable;

/**
 * One cache operation on its way to the bridge: what was done to which key, the entry, its size
 * and the synchronized time stamp it was taken at.
 */
public class BridgeOperation implements IOptimizedQueueOperation, Serializable
{
    private final BridgeOpCodes _opCode;
    private Object _key;
    private final CacheEntry _entry;
    private int _size;
    private final HPTime _timeStamp;
    private boolean _isStateTransferOperation;

    /**
     * The key arrives as a String, but setKey accepts any object, so getKey may later return other
     * types.
     */
    public BridgeOperation(BridgeOpCodes opCode, String key, CacheEntry entry, int size, HPTime timeStamp)
    {
        _opCode = opCode;
        _key = key;
        _entry = entry;
        _size = size;
        _timeStamp = timeStamp;
    }

    public final BridgeOpCodes getOpCode()
    {
        return _opCode;
    }

    public final Object getKey()
    {
        return _key;
    }

    public final void setKey(Object value)
    {
        _key = value;
    }

    public final CacheEntry getEntry()
    {
        return _entry;
    }

    @Override
    public final int getSize()
    {
        return _size;
    }

    public final void setSize(int value)
    {
        _size = value;
    }

    public final void setIsStateTransferOperation(boolean value)
    {
        _isStateTransferOperation = value;
    }
}
