package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Common.Threading.TimeScheduler;

/**
 * A scheduler task that has the cache announce its NodeInfo to the cluster every interval.
 */
public class PeriodicPresenceAnnouncer implements TimeScheduler.Task
{
    private final ClusterCacheBase _cache;
    private final long _interval;
    private volatile boolean _cancelled;

    public PeriodicPresenceAnnouncer(ClusterCacheBase cache, long intervalMs)
    {
        _cache = cache;
        _interval = intervalMs;
    }

    public final void Cancel()
    {
        _cancelled = true;
    }

    @Override
    public boolean IsCancelled()
    {
        return _cancelled;
    }

    @Override
    public long GetNextInterval()
    {
        return _interval;
    }

    @Override
    public void Run()
    {
        _cache.AnnouncePresence();
    }
}
