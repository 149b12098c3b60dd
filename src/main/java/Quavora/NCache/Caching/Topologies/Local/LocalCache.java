/*
 * Stores entries in a LinkedHashMap and counts hits and misses of lookups by key. Every public
 * method is synchronized on the instance, so the bulk Get and GetGroupKeys re-enter the single Get
 * and GetGroupData under the lock they already hold. Inserts, removes and clears touch only the
 * map: no listener is called, and the notify and version arguments are not read.
 */
package Quavora.NCache.Caching.Topologies.Local;

import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.DataSourceUpdateOptions;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Statistics.CacheStatistics;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.CacheInsResultWithEntry;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Common.ResetableIterator;
import tangible.RefObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps its entries in memory, in the order they were added. Every operation holds the cache's
 * lock, so the cache needs no synchronized wrapper. It takes no locks on items: lock arguments
 * are ignored.
 */
public class LocalCache extends CacheBase
{
    /**
     * Overwriting a key keeps its first position in the order.
     */
    private final LinkedHashMap<Object, CacheEntry> _entries = new LinkedHashMap<>();
    /**
     * Only the hit and miss counts are kept here; the item count is taken from the map when
     * statistics are read.
     */
    private final CacheStatistics _stats = new CacheStatistics();

    /**
     * The parent cache, the scheme properties and the last argument are not read: the cache keeps
     * no size limit and hands its events to the listener alone.
     */
    public LocalCache(Map cacheClasses, CacheBase parentCache, Map properties, ICacheEventsListener listener, CacheRuntimeContext context, Object unused)
    {
        super(listener, context);
    }

    @Override
    public synchronized long getCount()
    {
        return _entries.size();
    }

    /**
     * A copy of the counts: items, hits and misses.
     */
    public synchronized CacheStatistics getStatistics()
    {
        // A fresh object, so later lookups do not change a copy already handed out.
        CacheStatistics stats = new CacheStatistics();
        stats.UpdateCount(_entries.size());
        stats.setHitCount(_stats.getHitCount());
        stats.setMissCount(_stats.getMissCount());
        return stats;
    }

    @Override
    public synchronized boolean Contains(Object key, OperationContext operationContext)
    {
        // Does not count as a hit or a miss.
        return _entries.containsKey(key);
    }

    @Override
    public synchronized void Clear(CallbackEntry cbEntry, DataSourceUpdateOptions updateOptions, OperationContext operationContext)
    {
        // Hit and miss counts survive a clear.
        _entries.clear();
    }

    @Override
    public synchronized CacheEntry Get(Object key, RefObject<Long> version, RefObject<Object> lockId, RefObject<java.util.Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext)
    {
        CacheEntry entry = _entries.get(key);
        // Each call counts once, so a bulk get of three keys with one present adds one hit and two
        // misses.
        if (entry == null)
        {
            _stats.BumpMissCount();
        }
        else
        {
            _stats.BumpHitCount();
        }
        return entry;
    }

    @Override
    public synchronized HashMap Get(Object[] keys, OperationContext operationContext)
    {
        HashMap found = new HashMap();
        for (Object key : keys)
        {
            // Missing keys are left out of the result rather than mapped to null.
            CacheEntry entry = Get(key, null, null, null, null, LockAccessType.IGNORE_LOCK, operationContext);
            if (entry != null)
            {
                found.put(key, entry);
            }
        }
        return found;
    }

    @Override
    public synchronized ArrayList GetGroupKeys(String group, String subGroup, OperationContext operationContext)
    {
        // The keys come from a HashMap, so their order is not the cache's insertion order.
        return new ArrayList(GetGroupData(group, subGroup, operationContext).keySet());
    }

    /**
     * The entries of the group; with a sub group, only those of that sub group.
     */
    @Override
    public synchronized HashMap GetGroupData(String group, String subGroup, OperationContext operationContext)
    {
        HashMap data = new HashMap();
        for (Map.Entry<Object, CacheEntry> pair : _entries.entrySet())
        {
            // Entries without group info never match; a null sub group matches every sub group, so
            // (g, null) returns all of g while (g, s) returns only the entries of g with sub group
            // s.
            if (pair.getValue().getGroupInfo() != null && pair.getValue().getGroupInfo().getGroup().equals(group)
                    && (subGroup == null || subGroup.equals(pair.getValue().getGroupInfo().getSubGroup())))
            {
                data.put(pair.getKey(), pair.getValue());
            }
        }
        return data;
    }

    @Override
    public synchronized CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext)
    {
        // A new key reports Success and a replaced one SuccessOverwrite.
        CacheEntry old = _entries.put(key, cacheEntry);
        return new CacheInsResultWithEntry(old == null ? CacheInsResult.Success : CacheInsResult.SuccessOverwrite);
    }

    @Override
    public synchronized CacheEntry Remove(Object key, ItemRemoveReason ir, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext)
    {
        // Returns the removed entry, or null when the key was absent; the reason is not recorded.
        return _entries.remove(key);
    }

    @Override
    public synchronized ResetableIterator GetEnumerator()
    {
        return Enumerate(_entries);
    }
}
