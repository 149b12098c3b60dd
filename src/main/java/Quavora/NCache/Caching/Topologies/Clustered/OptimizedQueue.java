/*
 * Backs the queue with a LinkedHashMap, whose iteration follows insertion order and is not changed
 * when an existing key gets a new value.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Common.DataStructures.IOptimizedQueueOperation;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A thread-safe first-in first-out queue of operations by key. An operation enqueued for a key that
 * is already waiting replaces the waiting one in its place, so only the latest operation on a key
 * is sent.
 */
public class OptimizedQueue
{
    private final LinkedHashMap<Object, IOptimizedQueueOperation> _queue = new LinkedHashMap<>();

    public final synchronized int getCount()
    {
        return _queue.size();
    }

    public final synchronized void Enqueue(Object key, IOptimizedQueueOperation operation)
    {
        // Enqueue k1:a, k2:b, then k1:c gives the order c, b: the later operation takes k1's first
        // place.
        _queue.put(key, operation);
    }

    /**
     * Takes the oldest operation; null when the queue is empty.
     */
    public final synchronized IOptimizedQueueOperation Dequeue()
    {
        // The first value of the map belongs to the oldest key; removing it through the iterator
        // drops it from the map.
        Iterator<IOptimizedQueueOperation> oldest = _queue.values().iterator();
        if (!oldest.hasNext())
        {
            return null;
        }
        IOptimizedQueueOperation operation = oldest.next();
        oldest.remove();
        return operation;
    }

    public final synchronized void Clear()
    {
        _queue.clear();
    }
}
