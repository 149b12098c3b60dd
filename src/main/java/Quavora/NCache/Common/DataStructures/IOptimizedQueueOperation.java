/*
 * Lets a queue ask each held operation for its size.
 */
package Quavora.NCache.Common.DataStructures;

/**
 * An operation held in an OptimizedQueue.
 */
public interface IOptimizedQueueOperation
{
    int getSize();
}
