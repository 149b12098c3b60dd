/*
 * Builds a cache that behaves exactly as LocalCache does, since its one constructor hands every
 * argument, the last included, unchanged to the parent and adds no members of its own.
 */
package Quavora.NCache.Caching.Topologies.Local;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;

import java.util.Map;

/**
 * A local cache that may spill to a second store; no overflow size is configured here, so every
 * entry stays in memory.
 */
public class OverflowCache extends LocalCache
{
    public OverflowCache(Map cacheClasses, CacheBase parentCache, Map properties, ICacheEventsListener listener, CacheRuntimeContext context, Object unused)
    {
        super(cacheClasses, parentCache, properties, listener, context, unused);
    }
}
