/*
 * Bundles a state-transfer status with a list of keys; both are set once, at construction.
 */
package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The bridge's state-transfer status for a cache and, while a transfer is under way, the keys it
 * has not received yet.
 */
public class StateTransferInfo implements Serializable
{
    private final StateTransferStatus _status;
    private final ArrayList _transferableKeys;

    public StateTransferInfo(StateTransferStatus status, ArrayList transferableKeys)
    {
        _status = status;
        // The list is stored as given, not copied, so the getter returns the caller's own list and
        // later changes to it show here.
        _transferableKeys = transferableKeys;
    }

    public final StateTransferStatus getStatus()
    {
        return _status;
    }

    public final ArrayList getTransferableKeys()
    {
        return _transferableKeys;
    }
}
