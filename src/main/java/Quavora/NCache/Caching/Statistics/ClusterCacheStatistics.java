/*
 * Adds to a cache's own counts the cluster view: one NodeInfo per member, the local member, the
 * data groups held in the cluster and the server counts. Both lists start as synchronized lists,
 * so single calls on them are locked, but walking a list needs a lock on the list itself, as
 * GetNode takes.
 */
package Quavora.NCache.Caching.Statistics;

import Quavora.NCache.Common.Net.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The statistics of a clustered cache: its own counts, one NodeInfo per server and the data
 * groups that the servers hold.
 */
public class ClusterCacheStatistics extends CacheStatistics
{
    private String _groupName;
    /**
     * setNodes can replace this with any list the caller gives; GetNode then locks whatever list
     * is set.
     */
    private List _nodes = Collections.synchronizedList(new ArrayList());
    private NodeInfo _localNode;
    private final List _clusterDataAffinity = Collections.synchronizedList(new ArrayList());
    private int _serverCount;
    private int _validCount;
    private int _invalidCount;

    public final void setGroupName(String value)
    {
        _groupName = value;
    }

    public final List getNodes()
    {
        return _nodes;
    }

    public final void setNodes(List value)
    {
        _nodes = value;
    }

    /**
     * The node of that address, or null.
     */
    public final NodeInfo GetNode(Address address)
    {
        synchronized (_nodes)
        {
            for (Object node : _nodes)
            {
                // Compares addresses with equals and returns the first match; a node whose address
                // is null throws NullPointerException here.
                if (((NodeInfo) node).getAddress().equals(address))
                {
                    return (NodeInfo) node;
                }
            }
        }
        return null;
    }

    public final NodeInfo getLocalNode()
    {
        return _localNode;
    }

    public final void setLocalNode(NodeInfo value)
    {
        _localNode = value;
    }

    /**
     * The data groups that any server holds or binds, each once.
     */
    public final List getClusterDataAffinity()
    {
        return _clusterDataAffinity;
    }

    /**
     * The servers, the valid members and the members that are not valid.
     */
    public final void SetServerCounts(int servers, int valid, int invalid)
    {
        // SetServerCounts(3, 2, 1) records three servers, two valid members and one member that is
        // not valid.
        _serverCount = servers;
        _validCount = valid;
        _invalidCount = invalid;
    }
}
