package Quavora.NCache.Caching.AutoExpiration;

/**
 * How long a lock taken by a read lasts; the caches here take no locks.
 */
public class LockExpiration
{
}
