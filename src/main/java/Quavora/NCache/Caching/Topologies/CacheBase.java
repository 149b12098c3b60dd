/*
 * Abstract root of the caches: it keeps a name, the shared runtime context and an optional events
 * listener. Every operation has a default that does nothing and answers null, false, zero or
 * Failure, so a subclass overrides only what it supports. Removal and clear notices go to the
 * listener at once on the calling thread, whatever notifyAsync says. Enumerate lets a subclass
 * hand out an iterator over a copy of its entries.
 */
package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.DataSourceUpdateOptions;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Queries.QueryResultSet;
import Quavora.NCache.Common.ResetableIterator;
import com.quavora.ncache.runtime.exceptions.CacheException;
import tangible.RefObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The root of the cache hierarchy. An operation a cache does not support does nothing here and
 * answers null, false or 0.
 */
public abstract class CacheBase
{
    /**
     * Starts as an empty string rather than null, so getName returns null only after
     * setName(null).
     */
    private String _name = "";
    protected CacheRuntimeContext _context;
    /**
     * The cache owner's listener; null when nobody listens.
     */
    protected ICacheEventsListener _listener;

    /**
     * Either argument may be null; with a null listener both notify methods do nothing.
     */
    protected CacheBase(ICacheEventsListener listener, CacheRuntimeContext context)
    {
        _context = context;
        _listener = listener;
    }

    /**
     * Every cache here guards its own state, so the cache itself is returned.
     */
    public static CacheBase Synchronized(CacheBase cache)
    {
        return cache;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String value)
    {
        _name = value;
    }

    public CacheRuntimeContext getContext()
    {
        return _context;
    }

    /**
     * The type registry handed to the serializer; this cache keeps no registered types.
     */
    public HashMap GetTypeInfoMap()
    {
        // Callers must handle null here.
        return null;
    }

    public void dispose()
    {
    }

    public CacheBase getInternalCache()
    {
        // Null means there is no inner cache to reach.
        return null;
    }

    public long getCount()
    {
        // Zero, so a cache that does not override this looks empty.
        return 0;
    }

    public boolean Contains(Object key, OperationContext operationContext) throws CacheException
    {
        // Every lookup here reports the key as absent.
        return false;
    }

    public HashMap Contains(Object[] keys, OperationContext operationContext) throws CacheException
    {
        // Null, not an empty map, so callers must check for null before reading results.
        return null;
    }

    public QueryResultSet Search(String query, Map values, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public QueryResultSet SearchEntries(String query, Map values, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public void Clear(CallbackEntry cbEntry, DataSourceUpdateOptions updateOptions, OperationContext operationContext) throws CacheException
    {
    }

    /**
     * Reads the entry without a lock.
     */
    public CacheEntry Get(Object key, OperationContext operationContext) throws CacheException
    {
        // Passes throwaway holders for the version, lock id and lock date, so whatever the full
        // overload writes into them is dropped, and passes no lock expiration.
        return Get(key, new RefObject<Long>(0L), new RefObject<Object>(null), new RefObject<java.util.Date>(null), null, LockAccessType.IGNORE_LOCK, operationContext);
    }

    public CacheEntry Get(Object key, RefObject<Long> version, RefObject<Object> lockId, RefObject<java.util.Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, OperationContext operationContext) throws CacheException
    {
        // The one-key Get above ends here, so a subclass that overrides only this overload also
        // serves that shorter form.
        return null;
    }

    /**
     * Answers the entries found, by key.
     */
    public HashMap Get(Object[] keys, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public ArrayList GetGroupKeys(String group, String subGroup, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public HashMap GetGroupData(String group, String subGroup, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean notify, OperationContext operationContext) throws CacheException
    {
        // Failure, so an add on a cache that does not support it is reported as failed rather than
        // quietly accepted.
        return CacheAddResult.Failure;
    }

    public boolean Add(Object key, ExpirationHint eh, OperationContext operationContext) throws CacheException
    {
        // Attaching a hint to a key fails on the base cache.
        return false;
    }

    public HashMap Add(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException
    {
        // Null rather than a Failure result, so callers that read getResult must check for null
        // first.
        return null;
    }

    public HashMap Insert(Object[] keys, CacheEntry[] cacheEntries, boolean notify, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public CacheEntry Remove(Object key, ItemRemoveReason ir, boolean notify, Object lockId, long version, LockAccessType accessType, OperationContext operationContext) throws CacheException
    {
        // Null here means nothing was removed.
        return null;
    }

    public HashMap Remove(Object[] keys, ItemRemoveReason ir, boolean notify, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    public HashMap Remove(String group, String subGroup, boolean notify, OperationContext operationContext) throws CacheException
    {
        return null;
    }

    /**
     * Enumerates Map.Entry pairs of key and CacheEntry.
     */
    public ResetableIterator GetEnumerator() throws CacheException
    {
        // Null, so callers must check before iterating; a subclass can build its result with
        // Enumerate.
        return null;
    }

    /**
     * An enumerator over a snapshot of the given entries.
     */
    protected static ResetableIterator Enumerate(Map entries)
    {
        // Copies twice: the LinkedHashMap keeps the map's own order, and the ArrayList of its
        // entries lets the iterator go on unaffected by later changes to the map. For a map with
        // keys a then b, the walk yields a then b, even if c is added to the map afterwards. The
        // values are not copied, so each CacheEntry is the same object the map holds.
        final java.util.Iterator snapshot = new ArrayList(new java.util.LinkedHashMap(entries).entrySet()).iterator();
        // A single-pass walk over the copy taken when Enumerate was called; entries added or
        // removed later do not appear.
        return new ResetableIterator()
        {
            public boolean hasNext()
            {
                return snapshot.hasNext();
            }

            public Object next()
            {
                return snapshot.next();
            }
        };
    }

    /**
     * Hands bridge operations that this node could not send to the node that replicates next. A
     * cache outside a cluster has no such node.
     */
    public void NotifyBridgeReplicatorOperation(ArrayList operations)
    {
    }

    /**
     * Ignores notifyAsync and source: the listener gets the key, value, reason and context at once
     * on this thread, and nothing happens when there is no listener.
     */
    public void NotifyItemRemoved(Object key, Object value, ItemRemoveReason reason, boolean notifyAsync, OperationContext operationContext, Object source)
    {
        if (_listener != null)
        {
            // An exception thrown by the listener reaches the caller of NotifyItemRemoved.
            _listener.OnItemRemoved(key, value, reason, operationContext);
        }
    }

    /**
     * Like NotifyItemRemoved, this calls the listener at once on this thread and passes on only
     * the operation context.
     */
    public void NotifyCacheCleared(boolean notifyAsync, OperationContext operationContext, Object source)
    {
        if (_listener != null)
        {
            _listener.OnCacheCleared(operationContext);
        }
    }
}
