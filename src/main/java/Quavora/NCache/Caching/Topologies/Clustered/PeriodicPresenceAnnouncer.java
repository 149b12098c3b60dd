/*
 * Runs AnnouncePresence on the cache each time the TimeScheduler fires this task, at the interval
 * handed to the Task constructor.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Common.Threading.TimeScheduler;

/**
 * A scheduler task that has the cache announce its NodeInfo to the cluster every interval.
 */
public class PeriodicPresenceAnnouncer extends TimeScheduler.Task
{
    private final ClusterCacheBase _cache;

    public PeriodicPresenceAnnouncer(ClusterCacheBase cache, long intervalMs)
    {
        super(intervalMs);
        _cache = cache;
    }

    @Override
    public void Run()
    {
        // Members that fail are recorded in the broadcast's replies, which are dropped, so one
        // failed member does not end a run.
        _cache.AnnouncePresence();
    }
}
