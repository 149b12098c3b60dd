/*
 * The report one cluster member gives of itself. Its address is fixed at construction, while its
 * subgroup, statistics, status bits, connected clients and data affinity can each be replaced. It
 * is serializable, and ClusterCacheStatistics keeps one per member and finds it by this address.
 */
package Quavora.NCache.Caching.Statistics;

import Quavora.NCache.Caching.DataGrouping.DataAffinity;
import Quavora.NCache.Common.DataStructures.BitSet;
import Quavora.NCache.Common.Net.Address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a cluster member tells of itself: its statistics, status, clients and data groups.
 */
public class NodeInfo implements Serializable
{
    /**
     * The only value ClusterCacheStatistics.GetNode matches on; it never changes after
     * construction.
     */
    private final Address _address;
    private String _subgroupName;
    private CacheStatistics _statistics;
    /**
     * The status bits and the client list start empty, not null, while the subgroup, statistics
     * and data affinity start null until set.
     */
    private BitSet _status = new BitSet();
    private ArrayList _connectedClients = new ArrayList();
    private DataAffinity _dataAffinity;

    public NodeInfo(Address address)
    {
        _address = address;
    }

    public final Address getAddress()
    {
        return _address;
    }

    public final String getSubgroupName()
    {
        return _subgroupName;
    }

    public final void setSubgroupName(String value)
    {
        _subgroupName = value;
    }

    public final CacheStatistics getStatistics()
    {
        return _statistics;
    }

    public final void setStatistics(CacheStatistics value)
    {
        _statistics = value;
    }

    public final BitSet getStatus()
    {
        return _status;
    }

    public final void setStatus(BitSet value)
    {
        _status = value;
    }

    public final ArrayList getConnectedClients()
    {
        return _connectedClients;
    }

    /**
     * Keeps the given list itself, so later changes to it by the caller show here.
     */
    public final void setConnectedClients(ArrayList value)
    {
        _connectedClients = value;
    }

    public final DataAffinity getDataAffinity()
    {
        return _dataAffinity;
    }

    public final void setDataAffinity(DataAffinity value)
    {
        _dataAffinity = value;
    }
}
