/*
 * Holds an HPTime that Start creates; SynchronizeTime resets its base from another time's server
 * ticks, and GetCurrentTime reads from it. Start must be called first, or both later calls fail.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Common.Stats.HPTime;

public class SynchronizedHPClock
{

    private HPTime _time = null;

    public final void Start()
    {
        _time = new HPTime();
    }

    public final void SynchronizeTime(HPTime time)
    {
        if (_time == null)
        {
            throw new IllegalArgumentException("Null value Cannot be set to HP Synchronize Clock.");
        }
        _time.setBaseTime(time.getServerTicks());
    }

    public final HPTime GetCurrentTime()
    {
        return _time.getCurrentTime();
    }
}
