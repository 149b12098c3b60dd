/*
 * Joins an in-process cluster through ClusterService, keeps the members it has heard of, and sends
 * cache operations to other members as Function messages. InitializeCluster must run before any
 * send, since every Clustered_ helper and broadcast goes through the ClusterService it creates.
 * Membership arrives as OnMemberJoined / OnMemberLeft callbacks from that service, and incoming
 * Functions arrive at HandleClusterMessage, which subclasses extend for their own codes. Answers
 * from several members come back as an RspList and are reduced by Answers, which drops empty
 * answers and rethrows the first member failure.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.DataSourceUpdateOptions;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Statistics.ClusterCacheStatistics;
import Quavora.NCache.Caching.Statistics.NodeInfo;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Cluster.Util.Rsp;
import Quavora.NCache.Cluster.Util.RspList;
import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.Common.ResetableIterator;
import Quavora.NCache.Common.Threading.Latch;
import com.quavora.ncache.runtime.exceptions.CacheException;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A cache whose members form a cluster: it joins the cluster, keeps the member lists and sends
 * cluster functions. Status bits of _statusLatch: 1 waiting for servers, 2 running.
 */
public abstract class ClusterCacheBase extends CacheBase
{
    /**
     * The operations that members send each other.
     */
    public static enum OpCodes
    {
        /**
         * The wire code of each operation is its position here, so PeriodicUpdate is 0 and Get is
         * 5; inserting or reordering constants changes the code every member sends and reads.
         */
        PeriodicUpdate,
        ReqStatus,
        NotifyAdd,
        NotifyUpdate,
        NotifyRemoval,
        Get,
        BulkGet,
        GetGroupKeys,
        GetGroupData,
        Clear,
        GetEnumerator,
        AddHint,
        BulkAdd,
        BridgeReplicatorOperation,
        ContinueReplicationToBridge;

        public int getValue()
        {
            return ordinal();
        }

        public static OpCodes forValue(int value)
        {
            // A code outside 0 to 14 throws ArrayIndexOutOfBoundsException, so sender and receiver
            // must share this exact enum.
            return values()[value];
        }
    }

    /**
     * The local node is filled in by InitializeCluster; the subclasses read the node infos and
     * data affinity of the cluster from here.
     */
    protected ClusterCacheStatistics _stats = new ClusterCacheStatistics();
    protected Latch _statusLatch = new Latch();
    /**
     * Null until InitializeCluster runs; every send and broadcast below depends on it.
     */
    private ClusterService _cluster;
    /**
     * Both lists are synchronized wrappers that the getters return live, so a caller that iterates
     * them must hold the list's own lock, as Collections.synchronizedList requires.
     */
    private final List _members = Collections.synchronizedList(new ArrayList());
    private final List _validMembers = Collections.synchronizedList(new ArrayList());

    /**
     * The cache takes its name from the "id" property.
     */
    protected ClusterCacheBase(Map properties, ICacheEventsListener listener, CacheRuntimeContext context) throws ConfigurationException
    {
        super(listener, context);
        // A missing map or id keeps the name CacheBase gave; a non-string id is turned into text
        // with String.valueOf.
        if (properties != null && properties.get("id") != null)
        {
            setName(String.valueOf(properties.get("id")));
        }
    }

    protected void Initialize(Map cacheClasses, Map properties) throws ConfigurationException
    {
        _context.setIsClusteredImpl(true);
        // Only the first cache to initialize on a shared context becomes the root, so a cache
        // built inside another keeps the outer one as root.
        if (_context.getCacheRoot() == null)
        {
            _context.setCacheRoot(this);
        }
    }

    /**
     * Joins the cluster named by the cache name and the channel suffix.
     */
    protected void InitializeCluster(Map properties, String name, String channelSuffix, NodeIdentity identity) throws Exception
    {
        // The channel name is the cache name with the suffix appended, so caches of the same name
        // with different suffixes form separate groups.
        _cluster = new ClusterService(name + channelSuffix, identity, this);
        // Set before Join so the local NodeInfo already exists when Join runs the membership
        // callbacks on this thread.
        _stats.setLocalNode(new NodeInfo(_cluster.getLocalAddress()));
        _cluster.Join();
    }

    public ClusterService getCluster()
    {
        return _cluster;
    }

    /**
     * The id by which the bridge knows this cluster: its name, the same on every member.
     */
    public String getBridgeSourceCacheId()
    {
        // Before InitializeCluster the cache name is used, which differs from the cluster name
        // whenever the channel suffix is not empty.
        return _cluster != null ? _cluster.getClusterName() : getName();
    }

    @Override
    public void dispose()
    {
        // Leave runs before super.dispose so the other members still get OnMemberLeft for this
        // node; a cache that never joined skips it.
        if (_cluster != null)
        {
            _cluster.Leave();
        }
        super.dispose();
    }

    public List getMembers()
    {
        return _members;
    }

    /**
     * The members this cache accepted; here every member that joined once.
     */
    public List getValidMembers()
    {
        return _validMembers;
    }

    /**
     * Returns false for a member that is already known.
     */
    public boolean OnMemberJoined(Address address, NodeIdentity identity) throws UnknownHostException
    {
        // Join reports every member, this one included, so the list ends up in join order; a
        // repeated notice is refused here and adds no duplicate.
        if (_members.contains(address))
        {
            return false;
        }
        _members.add(address);
        _validMembers.add(address);
        return true;
    }

    /**
     * Returns false for a member that was not known.
     */
    public boolean OnMemberLeft(Address address, NodeIdentity identity)
    {
        // Address is not an int, so these are List.remove(Object) calls; the result tells only
        // whether _members held the address.
        _validMembers.remove(address);
        return _members.remove(address);
    }

    public void OnAfterMembershipChange() throws InterruptedException
    {
    }

    /**
     * Answers the functions that every clustered cache handles: bridge operations handed over by a
     * leaving member and the go-on after a Clear reach the listener. Others answer null.
     */
    public Object HandleClusterMessage(Address src, Function func) throws Exception
    {
        // ClusterService has already copied the function, so the operand is this member's own
        // object; an out-of-range code throws before the switch.
        switch (OpCodes.forValue(func.getOpcode()))
        {
            case BridgeReplicatorOperation:
                if (_listener != null)
                {
                    _listener.OnBridgeReplicatorOperation((ArrayList) func.getOperand());
                }
                return null;
            case ContinueReplicationToBridge:
                if (_listener != null)
                {
                    _listener.OnContinueReplicationToBridge((Boolean) func.getOperand());
                }
                return null;
            // The sender's Answers skips null answers, so an unhandled code reads as no answer
            // rather than as a failure.
            default:
                return null;
        }
    }

    public boolean DetermineClusterStatus()
    {
        return false;
    }

    public void UpdateCacheStatistics()
    {
    }

    public long Local_Count() throws CacheException
    {
        return 0;
    }

    /**
     * Sends the operations to the member that coordinates once this one has gone: the oldest of
     * the others. Alone in the cluster, there is none.
     */
    @Override
    public void NotifyBridgeReplicatorOperation(ArrayList operations)
    {
        // Members come oldest first, so the first address that is not this node is the oldest
        // other member: with [A, B, C] and local A it is B, with local B it is A.
        for (Address member : _cluster.getMembers())
        {
            if (!member.equals(_cluster.getLocalAddress()))
            {
                try
                {
                    _cluster.SendMessage(member, new Function(OpCodes.BridgeReplicatorOperation.getValue(), operations));
                }
                catch (CacheException e)
                {
                    getContext().getNCacheLog().Error("ClusterCacheBase.NotifyBridgeReplicatorOperation", e.toString());
                }
                // Returns after the first attempt, whether it succeeded or was logged, so the
                // operations go to one member at most and a failure is not retried elsewhere.
                return;
            }
        }
    }

    /**
     * Tells the other members that replication to the bridge goes on.
     */
    public void ContinueReplcationToBridge(boolean continueReplication)
    {
        // The boolean travels boxed, as the Boolean that HandleClusterMessage casts; member
        // failures land in the returned RspList, which is dropped.
        _cluster.Broadcast(Others(), new Function(OpCodes.ContinueReplicationToBridge.getValue(), continueReplication));
    }

    /**
     * Tells the other members this node's NodeInfo.
     */
    public void AnnouncePresence()
    {
        // The base HandleClusterMessage answers PeriodicUpdate with null; only subclasses can act
        // on it.
        _cluster.Broadcast(Others(), new Function(OpCodes.PeriodicUpdate.getValue(), _stats.getLocalNode()));
    }

    protected final List<Address> Others()
    {
        // getMembers builds a new list on each call, so removing the local address does not touch
        // the cluster view.
        List<Address> others = _cluster.getMembers();
        others.remove(_cluster.getLocalAddress());
        return others;
    }

    private List Targets(List dests, boolean excludeSelf)
    {
        // Copies first so the caller's destination list stays unchanged when this node is removed.
        ArrayList targets = new ArrayList(dests);
        if (excludeSelf)
        {
            targets.remove(_cluster.getLocalAddress());
        }
        return targets;
    }

    /**
     * The answers of the members, skipping missing ones; a member's failure is thrown.
     */
    private List Answers(RspList rsps) throws CacheException
    {
        ArrayList answers = new ArrayList();
        // Stops at the first failed member in list order: answers [map, null, exception] throw
        // that exception, and answers after it are never read.
        for (int i = 0; i < rsps.size(); i++)
        {
            Object value = ((Rsp) rsps.elementAt(i)).getValue();
            if (value instanceof CacheException)
            {
                throw (CacheException) value;
            }
            if (value != null)
            {
                answers.add(value);
            }
        }
        return answers;
    }

    /**
     * The first entry that a destination holds, or null.
     */
    protected CacheEntry Clustered_Get(List dests, Object key, boolean excludeSelf, OperationContext operationContext) throws CacheException
    {
        // Asks one destination at a time in list order and stops at the first that holds the key;
        // a member that has left raises SuspectedException in SendMessage, which ends the search.
        for (Object dest : Targets(dests, excludeSelf))
        {
            Object entry = _cluster.SendMessage((Address) dest, new Function(OpCodes.Get.getValue(), new Object[]{key, operationContext}));
            if (entry != null)
            {
                return (CacheEntry) entry;
            }
        }
        return null;
    }

    /**
     * Every key asked for, with the entry a destination holds or null.
     */
    protected HashMap Clustered_Get(List dests, Object[] keys, boolean excludeSelf, OperationContext operationContext) throws CacheException
    {
        HashMap table = new HashMap();
        // putAll lets a later member's entry for a key replace an earlier one's.
        for (Object found : Answers(_cluster.Broadcast(Targets(dests, excludeSelf), new Function(OpCodes.BulkGet.getValue(), new Object[]{keys, operationContext}))))
        {
            table.putAll((Map) found);
        }
        // Keys nobody returned are added with null, so keys {k1, k2} with the single answer {k1:
        // e} give {k1: e, k2: null}; a key repeated in the array appears once.
        for (Object key : keys)
        {
            if (!table.containsKey(key))
            {
                table.put(key, null);
            }
        }
        return table;
    }

    protected ArrayList Clustered_GetGroupKeys(List dests, String group, String subGroup, OperationContext operationContext) throws CacheException
    {
        ArrayList keys = new ArrayList();
        // Lists are appended as they come, so a key that two members both return appears twice.
        for (Object found : Answers(_cluster.Broadcast(dests, new Function(OpCodes.GetGroupKeys.getValue(), new Object[]{group, subGroup, operationContext}))))
        {
            keys.addAll((List) found);
        }
        return keys;
    }

    protected HashMap Clustered_GetGroupData(List dests, String group, String subGroup, OperationContext operationContext) throws GeneralFailureException
    {
        HashMap data = new HashMap();
        try
        {
            for (Object found : Answers(_cluster.Broadcast(dests, new Function(OpCodes.GetGroupData.getValue(), new Object[]{group, subGroup, operationContext}))))
            {
                data.putAll((Map) found);
            }
        }
        catch (CacheException e)
        {
            // Only the message is kept; the type and stack of the member's exception are not
            // passed on.
            throw new GeneralFailureException(e.getMessage());
        }
        return data;
    }

    /**
     * Clears every server.
     */
    protected void Clustered_Clear(CallbackEntry cbEntry, DataSourceUpdateOptions updateOptions, boolean excludeSelf, OperationContext operationContext) throws CacheException
    {
        // Goes to every storage member in view order, this node included when it stores data; the
        // answers are read only so that the first failure is thrown.
        RspList rsps = _cluster.BroadcastToServers(new Function(OpCodes.Clear.getValue(), new Object[]{updateOptions, operationContext}), (byte) 2);
        Answers(rsps);
    }

    /**
     * Adds the dependency to the key on that member; true when the member took it.
     */
    protected boolean Clustered_Add(Address dest, Object key, ExpirationHint eh, OperationContext operationContext) throws CacheException
    {
        // A null or non-Boolean answer counts as false.
        return Boolean.TRUE.equals(_cluster.SendMessage(dest, new Function(OpCodes.AddHint.getValue(), new Object[]{key, eh, operationContext})));
    }

    /**
     * Adds the entries on that member; the answer holds a result per key. Callers pass null as
     * the fourth argument, which is not sent.
     */
    protected HashMap Clustered_Add(Address dest, Object[] keys, CacheEntry[] cacheEntries, Object reserved, OperationContext operationContext) throws CacheException
    {
        // A member that answers null gives null here, not an empty map.
        return (HashMap) _cluster.SendMessage(dest, new Function(OpCodes.BulkAdd.getValue(), new Object[]{keys, cacheEntries, operationContext}));
    }

    /**
     * Enumerates the entries of the local enumerator, if any, and of every destination.
     */
    protected ResetableIterator Clustered_GetEnumerator(List dests, ResetableIterator local) throws CacheException
    {
        HashMap entries = new HashMap();
        // Local entries go in first, so an entry a destination returns for the same key replaces
        // the local one.
        while (local != null && local.hasNext())
        {
            Map.Entry pair = (Map.Entry) local.next();
            entries.put(pair.getKey(), pair.getValue());
        }
        // Non-null answers must be maps, since they are merged with putAll.
        for (Object found : Answers(_cluster.Broadcast(dests, new Function(OpCodes.GetEnumerator.getValue(), null))))
        {
            entries.putAll((Map) found);
        }
        return Enumerate(entries);
    }
}
