/*
 * Hands out one shared monitor per name from a static map, and appends a text line for each
 * operation to that monitor's list.
 */
package Quavora.NCache.Common.Logger;

import Quavora.NCache.Common.DataStructures.BridgeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Keeps, per monitor name, the operations a node hands to the bridge, for detail logging.
 */
public class BridgeActivityMonitor
{
    private static final HashMap<String, BridgeActivityMonitor> _monitors = new HashMap<>();
    private final List<String> _activities = new ArrayList<>();

    public static synchronized BridgeActivityMonitor getBridgeMonitor(String name)
    {
        // The first request for a name creates its monitor; later requests, from any caller, get
        // that same instance.
        return _monitors.computeIfAbsent(name, n -> new BridgeActivityMonitor());
    }

    public final synchronized void NodeActivity(String key, BridgeOperation operation)
    {
        _activities.add(operation.getOpCode() + " " + key);
    }
}
