/*
 * The outcome of adding one entry; the base cache always answers Failure.
 */
package Quavora.NCache.Caching.Topologies;

public enum CacheAddResult
{
    Success,
    Failure
}
