/*
 * Wraps an insert's outcome, fixed at construction; the base cache's Insert returns null instead
 * of one.
 */
package Quavora.NCache.Caching.Topologies;

/**
 * The result of an insert.
 */
public class CacheInsResultWithEntry
{
    private final CacheInsResult _result;

    public CacheInsResultWithEntry(CacheInsResult result)
    {
        _result = result;
    }

    public final CacheInsResult getResult()
    {
        return _result;
    }
}
