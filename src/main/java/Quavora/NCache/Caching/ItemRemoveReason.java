/*
 * Why an item left the cache; only plain removal exists.
 */
package Quavora.NCache.Caching;

public enum ItemRemoveReason
{
    Removed
}
