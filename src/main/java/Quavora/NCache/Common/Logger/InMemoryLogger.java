/*
 * Stores operations as text lines prefixed by the values given to Initialize.
 */
package Quavora.NCache.Common.Logger;

import Quavora.NCache.Common.DataStructures.BridgeOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the bridge operations of one source cache and direction in memory, for detail logging.
 */
public class InMemoryLogger
{
    private String _srcCache;
    private String _direction;
    private final List<String> _entries = new ArrayList<>();

    public final void Initialize(String srcCache, String direction, ILogger ncacheLog)
    {
        _srcCache = srcCache;
        _direction = direction;
    }

    public final synchronized void Add(String key, BridgeOperation operation)
    {
        // Before Initialize the prefix reads "null null"; for example, after Initialize("c1",
        // "out", log), an Update of k1 is stored as "c1 out: Update k1".
        _entries.add(_srcCache + " " + _direction + ": " + operation.getOpCode() + " " + key);
    }
}
