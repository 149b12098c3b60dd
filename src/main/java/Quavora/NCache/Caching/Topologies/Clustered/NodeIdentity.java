/*
 * Travels with a member's join so the others can tell data-holding members from the rest and group
 * members by subgroup.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * What a member tells the cluster about itself when it joins: whether it stores data, the
 * endpoint its clients use, and the sub-cluster (subgroup) it belongs to.
 */
public class NodeIdentity implements Serializable
{
    private final boolean _hasStorage;
    private final int _rendererPort;
    private final InetAddress _rendererAddress;
    /**
     * The constructor does not set it, so it stays null until setSubGroupName; ClusterService
     * reads it from this object on each call, and a member with null belongs to no sub-cluster.
     */
    private String _subGroupName;

    public NodeIdentity(boolean hasStorage, int rendererPort, InetAddress rendererAddress)
    {
        _hasStorage = hasStorage;
        _rendererPort = rendererPort;
        _rendererAddress = rendererAddress;
    }

    public final boolean getHasStorage()
    {
        return _hasStorage;
    }

    public final String getSubGroupName()
    {
        return _subGroupName;
    }

    public final void setSubGroupName(String value)
    {
        _subGroupName = value;
    }
}
