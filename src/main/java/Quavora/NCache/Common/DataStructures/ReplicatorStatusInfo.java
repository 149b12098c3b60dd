/*
 * Holds two independent flags about a replicator, each with its own getter and setter; a fresh
 * instance reports neither active nor connected.
 */
package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;

/**
 * What the bridge says of a replicator: whether it is active and whether it is connected.
 */
public class ReplicatorStatusInfo implements Serializable
{
    private boolean _isActive;
    private boolean _isConnected;

    public final boolean getIsActive()
    {
        return _isActive;
    }

    public final void setIsActive(boolean value)
    {
        _isActive = value;
    }

    public final boolean getIsConnected()
    {
        return _isConnected;
    }

    public final void setIsConnected(boolean value)
    {
        _isConnected = value;
    }
}
