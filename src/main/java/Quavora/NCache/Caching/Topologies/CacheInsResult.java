/*
 * The outcome of an insert, telling a new key apart from an overwrite.
 */
package Quavora.NCache.Caching.Topologies;

public enum CacheInsResult
{
    /**
     * The key was new.
     */
    Success,
    /**
     * An existing entry was replaced.
     */
    SuccessOverwrite,
    Failure
}
