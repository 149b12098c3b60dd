/*
 * Adds to the base member bookkeeping a server list kept in step with OnMemberJoined and
 * OnMemberLeft, and chooses where new data goes. GetNextSubCluster reads node infos and data
 * affinity from the cluster statistics, filters the sub-cluster coordinators and lets the load
 * balancer pick the least loaded one; a subclass must set _loadBalancer, or no sub-cluster is ever
 * chosen. The notify handlers unpack the key and context that servers send and pass them to the
 * listener.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.DataGrouping.DataAffinity;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Statistics.NodeInfo;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.Common.Threading.Latch;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A member of a partition-of-replicas cluster: the data is split between sub-clusters, and the
 * members of one sub-cluster hold replicas of its part. It keeps the list of server (storage)
 * members and hands the servers' item notices to its listener.
 */
public abstract class PartitionOfReplicasCacheBase extends ClusterCacheBase
{
    protected CoordinatorBiasedObjectCountBalancer _loadBalancer;
    protected Latch _initialJoiningStatusLatch = new Latch();
    /**
     * Storage members in join order; the base refusing a known member keeps duplicates out.
     */
    private final List _servers = Collections.synchronizedList(new ArrayList());

    protected PartitionOfReplicasCacheBase(Map properties, ICacheEventsListener listener, CacheRuntimeContext context) throws ConfigurationException
    {
        super(properties, listener, context);
    }

    /**
     * The members that store data; always the same list object.
     */
    public List getServers()
    {
        return _servers;
    }

    /**
     * A server joining a cache that waits for servers sets it running again.
     */
    @Override
    public boolean OnMemberJoined(Address address, NodeIdentity identity) throws UnknownHostException
    {
        // The base returns false for a known address, and then nothing here changes.
        if (!super.OnMemberJoined(address, identity))
        {
            return false;
        }
        if (identity.getHasStorage())
        {
            _servers.add(address);
            // Only a storage member can wake a cache waiting for servers; a member without storage
            // goes into the member lists alone.
            if (_statusLatch.IsAnyBitsSet((byte) 1))
            {
                _statusLatch.SetStatusBit((byte) 2, (byte) 1);
            }
        }
        return true;
    }

    @Override
    public boolean OnMemberLeft(Address address, NodeIdentity identity)
    {
        // Removed before the base call, whether or not the address was known.
        _servers.remove(address);
        return super.OnMemberLeft(address, identity);
    }

    protected Object handleNotifyAdd(Object operand)
    {
        // The operand is {key, OperationContext}; any other shape throws ClassCastException or
        // ArrayIndexOutOfBoundsException.
        Object[] objs = (Object[]) operand;
        if (_listener != null)
        {
            _listener.OnItemAdded(objs[0], (OperationContext) objs[1]);
        }
        return null;
    }

    protected Object handleNotifyUpdate(Object operand)
    {
        Object[] objs = (Object[]) operand;
        if (_listener != null)
        {
            _listener.OnItemUpdated(objs[0], (OperationContext) objs[1]);
        }
        return null;
    }

    /**
     * The sub-cluster to take new data of the group (null for none): among the sub-cluster
     * coordinators whose node accepts the group, the one the balancer picks; null when none does.
     * A group that some server binds goes only to servers that list it; other data goes to
     * servers without strict affinity.
     */
    protected SubCluster GetNextSubCluster(String group)
    {
        // A null group is never bound.
        boolean bound = group != null && _stats.getClusterDataAffinity().contains(group);
        ArrayList candidates = new ArrayList();
        for (Object coordinator : getCluster().getSubCoordinators())
        {
            NodeInfo node = _stats.GetNode((Address) coordinator);
            DataAffinity affinity = node != null ? node.getDataAffinity() : null;
            // For a bound group g, a coordinator whose affinity lists g qualifies and one without
            // affinity does not; for unbound data, a coordinator without affinity qualifies and
            // one with strict affinity does not. A coordinator without a NodeInfo is always left
            // out.
            if (node != null && (bound ? affinity != null && affinity.getGroups().contains(group) : affinity == null || !affinity.getStrict()))
            {
                candidates.add(node);
            }
        }
        Address target = _loadBalancer != null ? _loadBalancer.GetNextNode(candidates) : null;
        // The balancer returns a coordinator's address, so the sub-cluster found is the one that
        // coordinator leads; null when there is no candidate or no balancer.
        return target != null ? getCluster().GetSubCluster(target) : null;
    }
}
