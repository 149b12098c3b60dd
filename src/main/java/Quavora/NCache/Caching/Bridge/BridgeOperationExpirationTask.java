package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.Threading.TimeScheduler;

/**
 * Runs the history manager's Expire every interval until cancelled.
 */
class BridgeOperationExpirationTask implements TimeScheduler.Task
{
    private final BridgeOperationsHistoryMgr _mgr;
    private final long _interval;
    private volatile boolean _cancelled;

    BridgeOperationExpirationTask(BridgeOperationsHistoryMgr mgr, int interval)
    {
        _mgr = mgr;
        _interval = interval;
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
        _mgr.Expire();
    }
}
