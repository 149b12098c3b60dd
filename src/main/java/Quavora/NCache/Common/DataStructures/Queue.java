/*
 * Wraps an unbounded LinkedBlockingQueue: add never waits, and remove blocks until an item
 * arrives.
 */
package Quavora.NCache.Common.DataStructures;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A first-in first-out queue whose remove waits for an item.
 */
public class Queue
{
    private final LinkedBlockingQueue<Object> _items = new LinkedBlockingQueue<>();

    public final void add(Object item)
    {
        // A null item throws NullPointerException.
        _items.add(item);
    }

    public final Object remove() throws InterruptedException
    {
        // An interrupt during the wait throws InterruptedException.
        return _items.take();
    }
}
