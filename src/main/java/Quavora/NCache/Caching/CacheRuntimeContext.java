/*
 * One holder handed to the caches of a cache instance, giving them one log, one scheduler and the
 * root cache. The log, the root cache and the clustered flag stay null or false until set.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Threading.TimeScheduler;

/**
 * What the caches of one cache instance share: its log, its scheduler and the root cache.
 */
public class CacheRuntimeContext
{
    /**
     * Created along with the context and public, so everything that holds the context schedules on
     * the same scheduler.
     */
    public TimeScheduler TimeSched = new TimeScheduler();
    private ILogger _ncacheLog;
    private CacheBase _cacheRoot;
    private boolean _isClusteredImpl;

    public final ILogger getNCacheLog()
    {
        return _ncacheLog;
    }

    public final void setNCacheLog(ILogger value)
    {
        _ncacheLog = value;
    }

    public final CacheBase getCacheRoot()
    {
        return _cacheRoot;
    }

    public final void setCacheRoot(CacheBase value)
    {
        _cacheRoot = value;
    }

    public final boolean getIsClusteredImpl()
    {
        return _isClusteredImpl;
    }

    public final void setIsClusteredImpl(boolean value)
    {
        _isClusteredImpl = value;
    }

    /**
     * The server's endpoint for clients; nothing here sets it, so it is null.
     */
    public final CacheRenderer getRender()
    {
        // Callers must expect null here.
        return null;
    }
}
