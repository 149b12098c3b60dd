/*
 * Tests the bridge operations history, which keeps the newest operation stamp per key and refuses
 * a stamp equal to it. The history is reached only through a conflict resolution manager built on
 * a context with a logger. Its Start call begins expiring old records on the context's scheduler,
 * and the second test waits for that before it stops and disposes the history.
 */
package Quavora.NCache.Caching.Bridge;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Common.Logger.StreamLogger;
import Quavora.NCache.Common.Stats.HPTime;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BridgeOperationsHistoryMgrTest
{
    @Test
    void RepeatedStampsAreRefusedAndTheNewestIsKept()
    {
        BridgeOperationsHistoryMgr history = NewHistory();
        HPTime older = new HPTime();
        HPTime clock = new HPTime();
        clock.setBaseTime(60000);
        HPTime newer = clock.getCurrentTime();

        assertTrue(history.AddToLogSuccessful("key", older));
        assertFalse(history.AddToLogSuccessful("key", older));
        assertTrue(history.AddToLogSuccessful("key", newer));
        // An older stamp is accepted but does not replace the newest one, which is why the newer
        // stamp is refused again next.
        assertTrue(history.AddToLogSuccessful("key", older));
        assertFalse(history.AddToLogSuccessful("key", newer));
        // Each key is tracked separately, so the same stamp is new for another key.
        assertTrue(history.AddToLogSuccessful("other", newer));
        history.dispose();
    }

    @Test
    void StartExpiresEntriesOlderThanAMinuteThroughTheContextsScheduler() throws Exception
    {
        BridgeOperationsHistoryMgr history = NewHistory();
        HPTime stamp = new HPTime();
        history.AddToLogSuccessful("old", stamp);
        history.AddToLogSuccessful("fresh", stamp);

        // Nothing in the manager logs an earlier arrival, so the test ages the entry itself.
        Field log = BridgeOperationsHistoryMgr.class.getDeclaredField("_bridgeOperations");
        // The log field is private, so reflection opens it. The record for "old" then has its
        // arrival time moved back by 61, past the age named in the test.
        log.setAccessible(true);
        ((BridgeOperationExpirationInfo) ((Map) log.get(history)).get("old"))._arrivalTime -= 61;

        history.Start();
        // Expiry runs in the background, so the test polls every 100 ms for up to 15 seconds. Once
        // the record has gone, the same stamp is accepted again.
        long deadline = System.currentTimeMillis() + 15000;
        while (!history.AddToLogSuccessful("old", stamp))
        {
            assertTrue(System.currentTimeMillis() < deadline, "the old entry never expired");
            Thread.sleep(100);
        }
        // The record that was not aged is still there, so its stamp is still refused.
        assertFalse(history.AddToLogSuccessful("fresh", stamp));
        history.Stop();
        history.dispose();
    }

    /**
     * The history as a cache gets it: from a conflict resolution manager over the cache's context.
     */
    private static BridgeOperationsHistoryMgr NewHistory()
    {
        CacheRuntimeContext context = new CacheRuntimeContext();
        context.setNCacheLog(new StreamLogger(System.out, true, false));
        return new BridgeConflictResolutionMgr(context).getBridgeOpHistoryMgr();
    }
}
