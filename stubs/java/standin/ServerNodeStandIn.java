// Stand-in for a partition-of-replicas server node, which is another machine of the cache server
// and cannot be had here: a storage member of the in-JVM cluster that keeps its items in a
// LocalCache and answers the functions that clustered caches send it.
package standin;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.DataGrouping.DataAffinity;
import Quavora.NCache.Caching.DataSourceUpdateOptions;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.Clustered.Function;
import Quavora.NCache.Caching.Topologies.Clustered.PORIdentity;
import Quavora.NCache.Caching.Topologies.Clustered.PartitionOfReplicasCacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.PeriodicPresenceAnnouncer;
import Quavora.NCache.Caching.Topologies.Local.LocalCache;
import Quavora.NCache.Common.Logger.StreamLogger;
import Quavora.NCache.Common.Net.Address;
import com.quavora.ncache.runtime.exceptions.CacheException;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins the cluster of the cache with that name as a server of one subgroup. It tells the other
 * members of the items put into and removed from it (NotifyAdd, NotifyUpdate, NotifyRemoval) and
 * of itself (PeriodicUpdate, every interval and on AnnouncePresence).
 */
public class ServerNodeStandIn extends PartitionOfReplicasCacheBase
{
    private final LocalCache _cache;
    private final PeriodicPresenceAnnouncer _announcer;

    public ServerNodeStandIn(String cacheName, String subGroup, long announceIntervalMs) throws Exception
    {
        super(Map.of("id", cacheName), null, new CacheRuntimeContext());
        _context.setNCacheLog(new StreamLogger(System.err, true, false));
        _cache = new LocalCache(new HashMap(), this, new HashMap(), null, _context, null);
        PORIdentity identity = new PORIdentity(true, 0, null);
        identity.setSubGroupName(subGroup);
        InitializeCluster(new HashMap(), getName(), ".pr20", identity);
        _statusLatch.SetStatusBit((byte) 2, (byte) 1);
        _announcer = new PeriodicPresenceAnnouncer(this, announceIntervalMs);
        _context.TimeSched.AddTask(_announcer);
    }

    /**
     * Puts the item and tells the other members it was added or updated.
     */
    public void Put(Object key, CacheEntry entry) throws CacheException
    {
        CacheInsResult result = _cache.Insert(key, entry, false, null, 0, LockAccessType.IGNORE_LOCK, null).getResult();
        OpCodes opCode = result == CacheInsResult.Success ? OpCodes.NotifyAdd : OpCodes.NotifyUpdate;
        getCluster().Broadcast(Others(), new Function(opCode.getValue(), new Object[]{key, null}));
    }

    /**
     * Removes the item and, when it was there, tells the other members.
     */
    public void Remove(Object key)
    {
        CacheEntry removed = _cache.Remove(key, ItemRemoveReason.Removed, false, null, 0, LockAccessType.IGNORE_LOCK, null);
        if (removed != null)
        {
            getCluster().Broadcast(Others(), new Function(OpCodes.NotifyRemoval.getValue(), new Object[]{key, removed.getValue(), ItemRemoveReason.Removed}));
        }
    }

    public void SetDataAffinity(DataAffinity affinity)
    {
        _stats.getLocalNode().setDataAffinity(affinity);
    }

    /**
     * Brings its NodeInfo up to date and announces it.
     */
    @Override
    public void AnnouncePresence()
    {
        RefreshLocalNode();
        super.AnnouncePresence();
    }

    private void RefreshLocalNode()
    {
        _stats.getLocalNode().setStatistics(_cache.getStatistics());
        _stats.getLocalNode().getStatus().setData(_statusLatch.getStatus().getData());
    }

    @Override
    public Object HandleClusterMessage(Address src, Function func) throws Exception
    {
        Object[] args = func.getOperand() instanceof Object[] ? (Object[]) func.getOperand() : null;
        switch (OpCodes.forValue(func.getOpcode()))
        {
            case ReqStatus:
                RefreshLocalNode();
                return _stats.getLocalNode();
            case Get:
                return _cache.Get(args[0], (OperationContext) args[1]);
            case BulkGet:
                return _cache.Get((Object[]) args[0], (OperationContext) args[1]);
            case GetGroupKeys:
                return _cache.GetGroupKeys((String) args[0], (String) args[1], (OperationContext) args[2]);
            case GetGroupData:
                return _cache.GetGroupData((String) args[0], (String) args[1], (OperationContext) args[2]);
            case Clear:
                _cache.Clear(null, (DataSourceUpdateOptions) args[0], (OperationContext) args[1]);
                return null;
            case GetEnumerator:
                HashMap entries = new HashMap();
                for (java.util.Iterator it = _cache.GetEnumerator(); it.hasNext(); )
                {
                    Map.Entry pair = (Map.Entry) it.next();
                    entries.put(pair.getKey(), pair.getValue());
                }
                return entries;
            default:
                return super.HandleClusterMessage(src, func);
        }
    }

    /**
     * Leaves the cluster and stops announcing.
     */
    @Override
    public void dispose()
    {
        _announcer.Cancel();
        super.dispose();
        _context.TimeSched.dispose();
    }
}
