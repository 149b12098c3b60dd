package Quavora.NCache.Common;

/**
 * A cache enumerator; it yields Map.Entry pairs of key and CacheEntry.
 */
public interface ResetableIterator extends java.util.Iterator
{
}
