/*
 * Runs a client-side member of a partition-of-replicas cluster. It keeps no partition data of its
 * own, only an optional in-process front cache, and sends misses, group queries and routed adds to
 * sub-cluster coordinators. Construction builds the front cache, joins the cluster, blocks until
 * the first membership view arrives, then pulls status from the servers. Membership callbacks and
 * presence announcements maintain the per-server NodeInfo list in _stats, from which combined
 * statistics and the cluster-wide data-affinity groups are rebuilt. Most operations wait on
 * _statusLatch for status bit 2, and several also need at least one server.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.DataSourceUpdateOptions;
import Quavora.NCache.Caching.Exceptions.StateTransferException;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Queries.QueryResultSet;
import Quavora.NCache.Caching.Statistics.CacheStatistics;
import Quavora.NCache.Caching.Statistics.NodeInfo;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.CacheInsResultWithEntry;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.Local.LocalCache;
import Quavora.NCache.Caching.Topologies.Local.OverflowCache;
import Quavora.NCache.Caching.Util.ClusterHelper;
import Quavora.NCache.Cluster.Util.Rsp;
import Quavora.NCache.Cluster.Util.RspList;
import Quavora.NCache.Common.Exceptions.SuspectedException;
import Quavora.NCache.Common.Exceptions.TimeoutException;
import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.Common.ResetableIterator;
import Quavora.NCache.Common.Threading.Latch;
import Quavora.NCache.Config.ConfigHelper;
import Quavora.NCache.Util.MiscUtil;

import com.quavora.ncache.runtime.exceptions.CacheException;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.LockingException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.exceptions.StreamException;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class PartitionOfReplicasClientCache extends PartitionOfReplicasCacheBase
{
    /**
     * Front cache created in Initialize as a synchronized LocalCache or OverflowCache. When it is
     * null, the Local_* helpers return false, 0, null, Failure or an empty map instead of touching
     * it.
     */
    private CacheBase _internalCache;
    /**
     * Cancelled and cleared in dispose before the front cache is released.
     */
    private PeriodicPresenceAnnouncer _taskUpdate;
    /**
     * Refreshed from the cluster's current sub-cluster after every membership change.
     */
    private SubCluster _currGroup;

    public PartitionOfReplicasClientCache(java.util.Map cacheClasses, java.util.Map properties, ICacheEventsListener listener, CacheRuntimeContext context) throws
            ConfigurationException
    {
        // The base constructor runs first, so _stats and _context exist before the class name is
        // set and Initialize uses them. If Initialize fails, it disposes this instance before
        // throwing.
        super(properties, listener, context);
        _stats.setClassName("partitioned-replicas-client");
        Initialize(cacheClasses, properties);
    }

    @Override
    public void dispose()
    {
        // Teardown runs in this order: the announcer, then the front cache, then the base. Each
        // field is nulled so a second call skips it. Initialize also calls this on failure, when
        // either field may still be unset.
        if (_taskUpdate != null)
        {
            _taskUpdate.Cancel();
            _taskUpdate = null;
        }
        if (_internalCache != null)
        {
            _internalCache.dispose();
            _internalCache = null;
        }
        super.dispose();
    }

    @Override
    public CacheBase getInternalCache()
    {
        return _internalCache;
    }

    @Override
    protected void Initialize(java.util.Map cacheClasses, java.util.Map properties) throws
            ConfigurationException
    {
        // This check sits outside the try, so a null map escapes as IllegalArgumentException. It
        // is not wrapped as a ConfigurationException, and dispose is not called.
        if (properties == null)
        {
            throw new IllegalArgumentException("properties");
        }

        try
        {
            super.Initialize(cacheClasses, properties);

            try
            {
                // The scheme is looked up under "internal-cache". Its type is lowercased before
                // comparing, so "Local-Cache" selects LocalCache. With any other type
                // _internalCache stays null, the getContext call below throws, and the outer catch
                // disposes and reports a ConfigurationException.
                java.util.Map frontCacheProps = ConfigHelper.GetCacheScheme(cacheClasses, properties, "internal-cache");
                String cacheType = String.valueOf(frontCacheProps.get("type")).toLowerCase();
                if (cacheType.compareTo("local-cache") == 0)
                {
                    _internalCache = CacheBase.Synchronized(new LocalCache(cacheClasses, this, frontCacheProps, null, _context, null));

                }
                else if (cacheType.compareTo("overflow-cache") == 0)
                {
                    _internalCache = CacheBase.Synchronized(new OverflowCache(cacheClasses, this, frontCacheProps, null,
                            _context, null));

                }
            }
            catch (Exception e)
            {
                // Rethrown unchanged so the outer handlers decide between passing a
                // ConfigurationException through and wrapping anything else.
                throw e;
            }
            // The load balancer shares the front cache's runtime context.
            _loadBalancer = new CoordinatorBiasedObjectCountBalancer(_internalCache.getContext());
            // A synchronized list, because OnMemberJoined, OnMemberLeft and the presence handlers
            // all add to it, remove from it or look nodes up in it.
            _stats.setNodes(Collections.synchronizedList(new ArrayList()));

            // This must exist before InitializeCluster, since OnAfterMembershipChange sets a bit
            // on it once the join produces a view.
            _initialJoiningStatusLatch = new Latch();

            // The identity carries false as its first flag and the render endpoint's port and IP,
            // or 0 and null when the context has no render. OnMemberJoined on other members reads
            // getHasStorage from identities of this type.
            this.InitializeCluster(properties, getName(), ".pr20", new PORIdentity(false, _context.getRender() != null ? _context.getRender().getPort() : 0, _context.getRender() != null ? _context.getRender().getIPAddress() : null));
            _stats.setGroupName(getCluster().getClusterName());

            // Blocks until OnAfterMembershipChange sets bit 2, so construction cannot finish
            // before the first membership view is installed.
            _initialJoiningStatusLatch.WaitForAny((byte) 2);

            // Synchronously fills server NodeInfo entries from the servers' replies. Its boolean
            // result is ignored.
            DetermineClusterStatus();

            // Operations wait on _statusLatch for bit 2 (see CheckServerAvailability and the group
            // calls), so from here they stop blocking. OnMemberLeft makes the reverse call when
            // the last server leaves.
            _statusLatch.SetStatusBit((byte) 2, (byte) 1);
        }
        catch (ConfigurationException ex)
        {
            // Releases whatever was created before the failure, then passes the configuration
            // error through unchanged.
            dispose();
            throw ex;
        }
        catch (Exception e)
        {
            dispose();
            throw new ConfigurationException("Configuration Error: " + e.getMessage(), e);
        }
    }

    @Override
    public void OnAfterMembershipChange() throws
            InterruptedException
    {
        // The base class updates membership first, so the sub-cluster read next reflects the new
        // view. Setting bit 2 afterwards is what releases the wait in Initialize.
        super.OnAfterMembershipChange();

        _currGroup = getCluster().getCurrentSubCluster();
        _initialJoiningStatusLatch.SetStatusBit((byte) 2, (byte) 1);
        if (getContext().getNCacheLog().getIsInfoEnabled())
        {
            getContext().getNCacheLog().Info("PartitionOfReplicasClientCache.OnAfterMembershipChange", "changing status to running");
        }
    }

    @Override
    public boolean OnMemberJoined(Address address, NodeIdentity identity) throws
            UnknownHostException
    {
        // A member counts only if the base class accepts it and its identity reports storage. Only
        // then does it get a NodeInfo in _stats and the method return true. The cast assumes every
        // identity here is a PORIdentity.
        if (super.OnMemberJoined(address, identity))
        {
            //server nodes only
            if (((PORIdentity) identity).getHasStorage())
            {
                NodeInfo info = new NodeInfo(address);
                info.setSubgroupName(identity.getSubGroupName());
                _stats.getNodes().add(info);
                if (getContext().getNCacheLog().getIsInfoEnabled())
                {
                    getContext().getNCacheLog().Info("PoRServer.OnMemberJoined()", "Partition extended: " + address);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean OnMemberLeft(Address address, NodeIdentity identity)
    {
        if (!super.OnMemberLeft(address, identity))
        {
            return false;
        }

        // GetNode finds nothing for members that never got a NodeInfo, such as non-storage peers.
        // The list removal then changes nothing.
        NodeInfo info = _stats.GetNode(address);
        _stats.getNodes().remove(info);

        // Once no servers remain, the status latch leaves bit 2, so later calls that wait for bit
        // 2 block rather than fail.
        if (getServers().size() < 1)
        {
            _statusLatch.SetStatusBit((byte) 1, (byte) 2);
        }

        if (getContext().getNCacheLog().getIsInfoEnabled())
        {
            getContext().getNCacheLog().Info("PoRServer.OnMemberLeft()", "Partition shrunk: " + address);
        }
        return true;
    }


    @Override
    public Object HandleClusterMessage(Address src, Function func) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            StateTransferException,
            StreamException,
            CacheException,
            SuspectedException,
            TimeoutException,
            Exception
    {
        // The opcode is decoded from the function's numeric code. Presence updates and add, update
        // and removal notifications are handled here, and every other opcode goes to the base
        // class. The value returned is the reply to the sender.
        ClusterCacheBase.OpCodes opCode = ClusterCacheBase.OpCodes.forValue(func.getOpcode());

        switch (opCode)
        {

            case PeriodicUpdate:

                return handlePresenceAnnouncement(src, func.getOperand());

            case NotifyAdd:

                return handleNotifyAdd(func.getOperand());

            case NotifyUpdate:

                return handleNotifyUpdate(func.getOperand());

            case NotifyRemoval:

                return handleNotifyRemoval(func.getOperand());

            default:
                return super.HandleClusterMessage(src, func);
        }
    }

    @Override
    public boolean DetermineClusterStatus()
    {
        try
        {
            // Sends ReqStatus with no operand to the servers only. Each reply holding a NodeInfo
            // is merged exactly like a periodic announcement, and any other reply value is
            // skipped. Failures are logged rather than thrown, and the method returns false on
            // every path.
            Function func = new Function(ClusterCacheBase.OpCodes.ReqStatus.getValue(), null);
            RspList results = this.getCluster().BroadcastToServers(func, (byte) 2);
            for (int i = 0; i < results.size(); i++)
            {
                Rsp rsp = (Rsp) results.elementAt(i);
                Object value = rsp.getValue();
                NodeInfo nodeInfo = (NodeInfo) (value instanceof NodeInfo ? value : null);
                if (nodeInfo != null)
                {
                    Object sender = rsp.getSender();
                    handlePresenceAnnouncement(sender instanceof Address ? (Address) sender : null, nodeInfo);
                }
            }
        }
        catch (Exception e)
        {
            if (getContext() != null)
            {
                getContext().getNCacheLog().Error("PoRServer.DetermineClusterStatus()", e.toString());
            }
        }
        return false;
    }

    /**
     * Merges a server's announced NodeInfo into the matching entry in _stats while holding the
     * servers collection's lock. Senders with no entry (never joined as storage nodes) and
     * non-NodeInfo payloads are ignored. Groups and bound groups are unioned into the cluster data
     * affinity without duplicates. For example, with cluster affinity [A] and announced groups [A,
     * B], the result is [A, B]. Statistics are recomputed after the lock is released, and the
     * reply is null.
     */
    private Object handlePresenceAnnouncement(Address sender, Object obj)
    {
        synchronized (getServers())
        {
            NodeInfo other = (NodeInfo) (obj instanceof NodeInfo ? obj : null);
            NodeInfo info = _stats.GetNode(sender);
            if (other != null && info != null)
            {
                Iterator ie;
                info.setStatistics(other.getStatistics());
                info.setStatus(other.getStatus());
                info.setConnectedClients(other.getConnectedClients());
                info.setDataAffinity(other.getDataAffinity());

                if (other.getDataAffinity() != null && other.getDataAffinity().getGroups() != null)
                {
                    for (ie = other.getDataAffinity().getGroups().iterator(); ie.hasNext(); )
                    {
                        Object group = ie.next();
                        if (!_stats.getClusterDataAffinity().contains(group))
                        {
                            _stats.getClusterDataAffinity().add(group);
                        }
                    }

                    if (other.getDataAffinity().getAllBindedGroups() != null)
                    {
                        for (ie = other.getDataAffinity().getAllBindedGroups().iterator(); ie.hasNext(); )
                        {
                            Object group = ie.next();
                            if (!_stats.getClusterDataAffinity().contains(group))
                            {
                                _stats.getClusterDataAffinity().add(group);
                            }
                        }
                    }
                }
            }
        }

        UpdateCacheStatistics();
        return null;
    }

    @Override
    public void UpdateCacheStatistics()
    {
        try
        {
            // The local node's statistics are cleared, and only its status is copied from
            // _statusLatch before combining.
            _stats.getLocalNode().setStatistics(null);
            _stats.getLocalNode().getStatus().setData(_statusLatch.getStatus().getData());
            // The third count is members minus valid members. With 5 members of which 4 are valid,
            // the counts are servers, 4 and 1.
            _stats.SetServerCounts(getServers().size(), getValidMembers().size(), (getMembers().size() - getValidMembers().size()));
            // The combined totals replace the count, hit, miss and max values, so they follow the
            // latest NodeInfo data. Any exception during this is swallowed and the previous values
            // stay.
            CacheStatistics combined = ClusterHelper.CombinePartitionReplicasStatistics(_stats);

            _stats.UpdateCount(combined.getCount());
            _stats.setHitCount(combined.getHitCount());
            _stats.setMissCount(combined.getMissCount());
            _stats.setMaxCount(combined.getMaxCount());
        }
        catch (Exception e)
        {
        }
    }

    private void CheckServerAvailability()
    {
        // Waits for running status (bit 2) first, then fails fast with
        // UnsupportedOperationException when the server list is empty.
        _statusLatch.WaitForAny((byte) 2);
        if (getServers().size() < 1)
        {
            throw new UnsupportedOperationException("No servers available to process request");
        }
    }

    /// <summary>
    /// No local data available on the client.
    /// </summary>
    @Override
    public long getCount()
    {
        return 0;
    }

    @Override
    public long Local_Count() throws
            GeneralFailureException,
            OperationFailedException,
            CacheException
    {

        // Reports only the front cache's size, and 0 when there is no front cache.
        if (_internalCache != null)
        {
            return _internalCache.getCount();
        }
        return 0;
    }

    @Override
    public boolean Contains(Object key, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            CacheException
    {

        // A front-cache hit answers without checking servers, so it succeeds even when no server
        // is up. Only a miss goes through CheckServerAvailability before asking the cluster.
        if (Local_Contains(key, operationContext))
        {
            return true;
        }
        CheckServerAvailability();


        Address addresses = Clustered_Contains(key, true);
        //some nodes responded, data found...
        if (addresses != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public HashMap Contains(Object[] keys, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        HashMap table = null;
        return table;
    }

    /**
     * False when there is no front cache, which sends the caller on to the cluster path.
     */
    private boolean Local_Contains(Object key, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException
    {
        boolean retVal = false;
        if (_internalCache != null)
        {
            retVal = _internalCache.Contains(key, operationContext);
        }
        return retVal;
    }

    private ArrayList Local_Contains(Object[] keys)
    {
        return null;
    }

    private Address Clustered_Contains(Object key, boolean excludeSelf)
    {
        return null;
    }

    private HashMap Clustered_Contains(Object[] keys, boolean excludeSelf)
    {
        return null;
    }

    private java.util.Collection Clustered_Search(String queryText, java.util.Map values)
    {
        return null;
    }

    private java.util.Map Clustered_SearchEntries(String queryText, java.util.Map values)
    {
        return null;
    }

    @Override
    public QueryResultSet Search(String query, java.util.Map values, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            StateTransferException
    {
        return null;
    }

    @Override
    public QueryResultSet SearchEntries(String query, java.util.Map values, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            StateTransferException
    {
        return null;
    }

    @Override
    public void Clear(CallbackEntry cbEntry, DataSourceUpdateOptions updateOptions, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            CacheException
    {

        // The front cache is cleared before servers are checked. With no server, the local clear
        // has already happened when CheckServerAvailability throws.
        Local_Clear(operationContext);
        CheckServerAvailability();

        // The clustered clear passes a null callback and null update options, so the caller's
        // cbEntry and updateOptions are not forwarded.
        Clustered_Clear(null, null, false, operationContext);
    }

    private void Local_Clear(OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException
    {

        if (_internalCache != null)
        {
            // Clears with no callback and DataSourceUpdateOptions.None, whatever options the
            // caller passed to Clear.
            _internalCache.Clear(null, DataSourceUpdateOptions.None, operationContext);
        }
    }

    @Override
    public CacheEntry Get(Object key, tangible.RefObject<Long> version, tangible.RefObject<Object> lockId, tangible.RefObject<java.util.Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            CacheException
    {
        // Version, lock and access arguments are not used. The cluster is consulted only on a
        // front-cache miss when the server list is non-empty. There is no status wait here, so the
        // call does not block without servers.
        CacheEntry e = Local_Get(key, operationContext);
        if (e == null && getServers().size() > 0)
        {
            e = Clustered_Get(key, true, operationContext);
        }

        // Exactly one hit or miss is counted per call, whether the entry came from the front cache
        // or a coordinator. Every hit is passed to Local_Insert.
        if (e == null)
        {
            _stats.BumpMissCount();
        }
        else
        {
            _stats.BumpHitCount();
            Local_Insert(key, e, false);
        }
        return e;
    }

    @Override
    public HashMap Get(Object[] keys, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            CacheException
    {

        // The front cache answers first. Only keys it lacks are fetched from the sub-cluster
        // coordinators and merged into the same table. For example, with keys [a, b, c] and only a
        // held locally, rKeys is [b, c].
        HashMap table = Local_Get(keys, operationContext);

        if (table.size() < keys.length)
        {
            Object rKeys[] = null;
            if (getServers().size() > 0)
            {
                rKeys = MiscUtil.GetNotAvailableKeys(keys, table);
                HashMap cTable = Clustered_Get(rKeys, true, operationContext);
                java.util.Iterator ide = cTable.entrySet().iterator();
                java.util.Map.Entry pair;
                while (ide.hasNext())
                {
                    pair = (java.util.Map.Entry) ide.next();
                    table.put(pair.getKey(), pair.getValue());
                }
            }
        }

        // Hits and misses are counted per entry in the merged table. A null value counts as a
        // miss, and a key absent from the table counts as neither.
        java.util.Iterator idr = table.entrySet().iterator();
        java.util.Map.Entry pair;
        while (idr.hasNext())
        {
            pair = (java.util.Map.Entry) idr.next();
            CacheEntry e = (CacheEntry) pair.getValue();
            if (e == null)
            {
                _stats.BumpMissCount();
            }
            else
            {
                _stats.BumpHitCount();
                Local_Insert(pair.getKey(), e, false);
            }
        }

        return table;
    }

    private CacheEntry Local_Get(Object key, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException
    {
        CacheEntry retVal = null;
        if (_internalCache != null)
        {
            retVal = _internalCache.Get(key, operationContext);
        }
        return retVal;
    }

    /**
     * Returns null rather than an empty map when there is no front cache.
     */
    private HashMap Local_Get(Object[] keys, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException,
            GeneralFailureException
    {

        if (_internalCache != null)
        {
            return _internalCache.Get(keys, operationContext);
        }
        return null;

    }

    private CacheEntry Clustered_Get(Object key, boolean excludeSelf, OperationContext operationContext) throws
            CacheException
    {
        // Single-key reads go to the sub-cluster coordinators through the inherited overload, with
        // excludeSelf passed along.
        return Clustered_Get(getCluster().getSubCoordinators(), key, excludeSelf, operationContext);
    }

    private HashMap Clustered_Get(Object[] keys, boolean excludeSelf, OperationContext operationContext) throws
            CacheException
    {
        return Clustered_Get(getCluster().getSubCoordinators(), keys, excludeSelf, operationContext);
    }

    /// <summary>
    /// Returns all or Common Keys for the given Group/SubGroup.
    /// </summary>
    /// <param name="group">Group identifier.</param>
    /// <param name="subGroup">SubGroup identifier.</param>
    /// <returns>All or common keys for the given Group/SubGroup</returns>
    @Override
    public ArrayList GetGroupKeys(String group, String subGroup, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            CacheException
    {
        // Waits for running status but does not check the server count. It requires a front cache,
        // throwing UnsupportedOperationException without one, and then queries the sub-cluster
        // coordinators.
        _statusLatch.WaitForAny((byte) 2);
        if (_internalCache == null) throw new UnsupportedOperationException();
        return Clustered_GetKeys(group, subGroup, operationContext);
    }


    @Override
    public HashMap GetGroupData(String group, String subGroup, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            StateTransferException
    {
        // Same gating as GetGroupKeys: wait for bit 2, require a front cache, then ask the
        // sub-cluster coordinators for the group's data.
        _statusLatch.WaitForAny((byte) 2);
        if (_internalCache == null) throw new UnsupportedOperationException();
        return Clustered_GetData(group, subGroup, operationContext);
    }

    private ArrayList Clustered_GetKeys(String group, String subGroup, OperationContext operationContext) throws
            GeneralFailureException,
            CacheException
    {
        return Clustered_GetGroupKeys(getCluster().getSubCoordinators(), group, subGroup, operationContext);
    }

    private HashMap Clustered_GetData(String group, String subGroup, OperationContext operationContext) throws
            GeneralFailureException
    {
        return Clustered_GetGroupData(getCluster().getSubCoordinators(), group, subGroup, operationContext);
    }


    @Override
    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        CacheAddResult result = CacheAddResult.Success;
        return result;
    }

    @Override
    public boolean Add(Object key, ExpirationHint eh, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        // Server availability is checked before the hint. A null or non-routable hint is rejected.
        // The key's holder is located with Clustered_Contains, a null address gives false, and
        // otherwise the hint is sent to that node's sub-cluster coordinator.
        CheckServerAvailability();

        try
        {
            if (eh == null || !eh.getIsRoutable())
            {
                throw new OperationFailedException("Specified dependency is non routable");
            }

            Address address = Clustered_Contains(key, true);

            if (address == null)
            {
                return false;
            }
            SubCluster cluster = getCluster().GetSubCluster(address);

            return Clustered_Add(cluster.getCoordinator(), key, eh, operationContext);
        }
        catch (Exception e)
        {
            // Every failure, including the non-routable rejection above, is logged and rethrown
            // wrapped in a new OperationFailedException.
            if (getContext() != null)
            {
                getContext().getNCacheLog().Error("PartitionOfReplicas.Add()", e.toString());
            }
            throw new OperationFailedException(e);
        }

    }

    @Override
    public HashMap Add(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        return null;
    }

    private CacheAddResult Local_Add(Object key, CacheEntry cacheEntry, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException,
            GeneralFailureException,
            SuspectedException,
            TimeoutException
    {

        // Failure is the result when there is no front cache. Otherwise the front cache's own
        // result is returned.
        CacheAddResult retVal = CacheAddResult.Failure;
        if (_internalCache != null)
        {
            retVal = _internalCache.Add(key, cacheEntry, notify, operationContext);
        }
        return retVal;
    }

    private HashMap Local_Add(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException
    {
        // An empty map, not null, is returned when there is no front cache.
        HashMap table = new HashMap();
        if (_internalCache != null)
        {
            table = _internalCache.Add(keys, cacheEntries, notify, operationContext);
        }
        return table;
    }

    private CacheAddResult Clustered_Add(Object key, CacheEntry cacheEntry) throws
            OperationFailedException
    {
        SubCluster targetGroup = null;
        String group = null;
        // Entries without GroupInfo pass a null group, which leaves the choice of target
        // sub-cluster to GetNextSubCluster.
        if (cacheEntry.getGroupInfo() != null)
        {
            group = cacheEntry.getGroupInfo().getGroup();
        }
        targetGroup = GetNextSubCluster(group);
        if (targetGroup == null)
            throw new OperationFailedException("No target node available to accommodate the data.");

        return CacheAddResult.Success;
    }

    private HashMap Clustered_Add(Object[] keys, CacheEntry[] cacheEntries, OperationContext operationContext)
    {
        HashMap addResult = new HashMap();
        SubCluster targetGroup = null;
        String group = null;
        // The group is taken from the first entry only, so cacheEntries must be non-empty and all
        // entries are routed as if in that entry's group.
        if (cacheEntries[0].getGroupInfo() != null)
        {
            group = cacheEntries[0].getGroupInfo().getGroup();
        }
        targetGroup = GetNextSubCluster(group);
        if (targetGroup == null)
        {
            for (int i = 0; i < keys.length; i++)
            {
                addResult.put(keys[i], new OperationFailedException("No target node available to accommodate the data."));
            }
        }
        try
        {
            addResult = Clustered_Add(getCluster().getLocalAddress(), keys, cacheEntries, null, operationContext);
        }
        catch (Exception inner)
        {
            // When the clustered call throws, every key is mapped to an OperationFailedException
            // wrapping the cause, instead of the failure propagating.
            for (int i = 0; i < keys.length; i++)
            {
                addResult.put(keys[i], new OperationFailedException(inner.getMessage(), inner));
            }
        }
        return addResult;
    }

    /**
     * Decides whether targetNode may hold entry under data-group affinity. strict is true when the
     * entry's group is in the cluster-wide affinity list. compatible is true when the target's own
     * affinity lists that group. nodeAffinity is the target's strict flag. The result is
     * compatible when strict, and otherwise the negation of nodeAffinity. For group g listed
     * cluster-wide, a node listing g gives true, and an unknown node or one not listing g gives
     * false. For an unlisted group, a strict node gives false and a non-strict one gives true. An
     * entry with no GroupInfo gives true.
     */
    protected final boolean IsCompatibleDataGroupNode(Address targetNode, CacheEntry entry)
    {
        boolean strict = false;
        boolean compatible = false;
        boolean nodeAffinity = false;

        if (entry != null)
        {
            GroupInfo info = entry.getGroupInfo();

            if (info != null)
            {
                String group = info.getGroup();

                //strict affinity is imposed in terms of data group.
                //it is possible that a node has broad affinity but data group imposes a strict affinity.
                //in that case, fail the add operation.
                if (_stats.getClusterDataAffinity() != null)
                {
                    if (_stats.getClusterDataAffinity().contains(group))
                    {
                        strict = true;
                    }
                }

                NodeInfo node = _stats.GetNode(targetNode);
                if (node != null)
                {
                    if (node.getDataAffinity() != null)
                    {
                        if (node.getDataAffinity().getGroups().contains(group))
                        {
                            compatible = true;
                        }
                        nodeAffinity = node.getDataAffinity().getStrict();
                    }
                }
            }
        }

        compatible = strict ? (compatible) : !nodeAffinity;
        return compatible;
    }

    @Override
    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, Object lockId, long version, LockAccessType accesType, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        return null;
    }

    @Override
    public HashMap Insert(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext)
    {
        return null;
    }

    private CacheInsResult Local_Insert(Object key, CacheEntry cacheEntry, boolean notify)
    {
        CacheInsResult retVal = CacheInsResult.Failure;
        return retVal;
    }

    private HashMap Local_Insert(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException
    {

        // Null when there is no front cache.
        HashMap retVal = null;
        if (_internalCache != null)
        {
            retVal = _internalCache.Insert(keys, cacheEntries, notify, operationContext);
        }
        return retVal;
    }


    @Override
    public CacheEntry Remove(Object key, ItemRemoveReason ir, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        return null;
    }

    @Override
    public HashMap Remove(Object[] keys, ItemRemoveReason ir, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        return null;
    }

    private CacheEntry Local_Remove(Object key, ItemRemoveReason ir, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException
    {

        CacheEntry retVal = null;
        if (_internalCache != null)
        {
            // Removes from the front cache with no lock id, version 0 and IGNORE_LOCK, so any lock
            // on the local copy is not checked.
            retVal = _internalCache.Remove(key, ir, notify, null, 0, LockAccessType.IGNORE_LOCK, operationContext);
        }
        return retVal;
    }

    private HashMap Local_Remove(Object[] keys, ItemRemoveReason ir, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            CacheException,
            LockingException
    {
        // Null when there is no front cache.
        HashMap removedKeys = null;
        if (_internalCache != null)
        {
            removedKeys = _internalCache.Remove(keys, ir, notify, operationContext);
        }
        return removedKeys;
    }

    @Override
    public HashMap Remove(String group, String subGroup, boolean notify, OperationContext operationContext) throws
            OperationFailedException,
            LockingException,
            GeneralFailureException
    {
        // Fails when no server is available, otherwise returns null.
        CheckServerAvailability();
        return null;
    }

    @Override
    public ResetableIterator GetEnumerator() throws
            OperationFailedException,
            LockingException,
            GeneralFailureException,
            CacheException
    {
        CheckServerAvailability();

        // With no server, enumeration reads the internal cache; otherwise it goes to each
        // sub-cluster coordinator.
        if (getServers().size() < 1)
        {
            return _internalCache.GetEnumerator();
        }
        // Enumeration spans every sub-cluster coordinator, with a null second argument passed to
        // the inherited enumerator.
        return Clustered_GetEnumerator(getCluster().getSubCoordinators(), null);

    }

    private Object handleNotifyCacheCleared()
    {
        NotifyCacheCleared(true, null, null);
        return null;
    }

    private Object handleNotifyRemoval(Object info) throws
            OperationFailedException,
            CacheException,
            StateTransferException,
            LockingException
    {
        // The operand is an Object[] of key, entry value and ItemRemoveReason, with an optional
        // OperationContext at index 3. A missing fourth element, or one of another type, leaves
        // the context null.
        Object[] objs = (Object[]) info;

        OperationContext operationContext = null;
        if (objs.length > 3)
        {
            operationContext = (OperationContext) (objs[3] instanceof OperationContext ? objs[3] : null);
        }
        // Raises the local removal notification with the true flag and a null source, and null is
        // sent back as the reply.
        NotifyItemRemoved(objs[0] /* key */, objs[1] /* entry value */, (ItemRemoveReason) objs[2] /* ir */, true,
                operationContext, null /* source */);

        return null;
    }
}
