/*
 * A scheduler task that calls the history manager's Expire on each run; the interval goes straight
 * to the base task.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.Threading.TimeScheduler;

/**
 * Runs the history manager's Expire every interval until cancelled.
 */
class BridgeOperationExpirationTask extends TimeScheduler.Task
{
    private final BridgeOperationsHistoryMgr _mgr;

    BridgeOperationExpirationTask(BridgeOperationsHistoryMgr mgr, int interval)
    {
        super(interval);
        _mgr = mgr;
    }

    @Override
    public void Run()
    {
        _mgr.Expire();
    }
}
