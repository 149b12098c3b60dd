/*
 * Keeps a per-key log of the latest bridge operation timestamp, together with the time the key was
 * first logged, so that an operation repeated with an identical timestamp can be detected.
 * AddToLogSuccessful writes to the shared map under the map's lock. Expire runs from the task that
 * Start schedules on the supplied TimeScheduler and removes keys logged at least one minute
 * earlier. Stop cancels that task and disposes the scheduler itself; dispose cancels only the
 * task.
 */
package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.AppUtil;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.TimeScheduler;

import com.quavora.ncache.runtime.util.TimeSpan;

import java.util.Date;
import java.util.HashMap;

public class BridgeOperationsHistoryMgr
{ 
    /**
     * Maps each key to its BridgeOperationExpirationInfo; each put and remove happens while
     * holding this map's own lock.
     */
    private HashMap _bridgeOperations = new HashMap();
    /**
     * Compared in Expire against the TimeSpan's total minutes.
     */
    private int _expirationInterval = 1; // In Minutes
    /**
     * Passed as the interval to the expiration task when Start schedules it.
     */
    private int _cleanInterval = 5000;
    private ILogger _ncacheLog;

    private BridgeOperationExpirationTask _taskExpiry;


	public TimeScheduler _timeSched;

    private ILogger getNCacheLog()
    {
        return _ncacheLog;
    }

    public  BridgeOperationsHistoryMgr(ILogger NCacheLog, TimeScheduler timeSched)
    {
        _timeSched = timeSched;
        _ncacheLog = NCacheLog;
    }



    /**
     Records the bridge operation timestamp for the key. Returns false if the
     same timestamp is already logged for the key, otherwise keeps the newer
     timestamp and returns true.
     */
    public final boolean AddToLogSuccessful(Object key, HPTime bridgeOpTimeStamp)
    {
        synchronized (_bridgeOperations)
        {
        
            BridgeOperationExpirationInfo info = null;

            if (_bridgeOperations.get(key)== null)
            {
                info = new BridgeOperationExpirationInfo();
                info._key = key;
                info._bridgeOpTimeStamp = bridgeOpTimeStamp;
                
                try {
                    // Arrival time is in seconds as computed by AppUtil.DiffSeconds; if that call
                    // throws, the entry is still stored, just without a computed arrival time.
                    info._arrivalTime = AppUtil.DiffSeconds(new Date());
                }
                catch (Exception ex) {}

                _bridgeOperations.put(key, info);
                return true;
            }
            else
            {
               info = (BridgeOperationExpirationInfo)(_bridgeOperations.get(key) instanceof BridgeOperationExpirationInfo?_bridgeOperations.get(key):null);
               // Example: with 10 logged, an incoming 10 returns false, an incoming 12 replaces
               // it, and an incoming 8 leaves 10 stored but still returns true. The arrival time
               // is not refreshed on update, so expiry counts from the first log.
               if (info._bridgeOpTimeStamp.compareTo(bridgeOpTimeStamp) == 0)
               {
                    return false;
               }
               else
               {
                   if (info._bridgeOpTimeStamp.compareTo(bridgeOpTimeStamp) < 0)
                   {
                       info._bridgeOpTimeStamp = bridgeOpTimeStamp;
                       _bridgeOperations.put(key, info);
                       
                   }
                   
                   info =null;
                   return true;
                   
               }
             
            }
        }
    }

    /// <summary>
    /// Schedules the task that periodically expires old log entries.
    /// </summary>
    public final void Start()
    {
        // The null check keeps repeated Start calls from scheduling a second task.
        if (_taskExpiry == null)
        {
            _taskExpiry = new BridgeOperationExpirationTask(this,_cleanInterval);
            _timeSched.AddTask(_taskExpiry);
        }
    }

    /// <summary>
    /// End the expiration task.
    /// </summary>
    public final void Stop()
    {
        try
        {
            if (_taskExpiry != null)
            {
                _taskExpiry.Cancel();
            }
		
	            // Disposes the scheduler that was passed in, not just this manager's task; any
	            // exception in Stop is swallowed.
	            if (_timeSched != null)
	            {
	                _timeSched.dispose();
	                _timeSched = null;
	            }
            
        }
        catch (Exception ex)
        {
        }
    }

    /// <summary>
    /// Removes log entries older than the expiration interval.
    /// </summary>
    public final void Expire()
    {        
        try
        {

            // The size check runs without the lock; the keys are then copied into an array under
            // the lock so entries can be removed while looping over them.
            if (_bridgeOperations.size() > 0)
            {
                synchronized (_bridgeOperations)
            {
                Object[] keys = new Object[_bridgeOperations.keySet().size()];
                _bridgeOperations.keySet().toArray(keys);

                for (Object key : keys)
                {
                    BridgeOperationExpirationInfo info  = (BridgeOperationExpirationInfo)(_bridgeOperations.get(key )instanceof BridgeOperationExpirationInfo ?_bridgeOperations.get(key ): null);
                    if (info != null)
                    {
                        
                        // Elapsed time is now minus arrival time, both converted back to dates
                        // from seconds; with the interval of 1, a key logged 60 or more seconds
                        // earlier is dropped.
                        TimeSpan diff =TimeSpan.Subtract(AppUtil.GetDateTime(AppUtil.DiffSeconds(new Date())), AppUtil.GetDateTime(info._arrivalTime));
                        if (diff.getTotalMinutes() >= _expirationInterval)
                        {
                            _bridgeOperations.remove(key);
                        }
                    }
                }
            }
            
        }
        }
        catch (Exception ex)
        {
            // Errors are logged rather than rethrown, so they do not propagate out of the
            // scheduled run.
            getNCacheLog().Error("BridgeOperationsBackLogMgr.Expire(): " + ex.toString());
        }
        }

    public void dispose()
    {
        
        // Unlike Stop, this leaves the time scheduler running.
        if (_taskExpiry != null)
        {
            _taskExpiry.Cancel();
            _taskExpiry = null;
        }
    }
}
