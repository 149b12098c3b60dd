/*
 * Runs BridgeReplicator against a bridge whose time is built 60 s ahead, with client and server
 * cache nodes under one cluster name. Each test takes a new name from the static counter, so no
 * two tests share one. Client builds nodes from a local-cache scheme, Server builds nodes
 * preloaded with keys, and Started or Replicator builds replicators that connect to the bridge.
 * StopAll disposes replicators first, then caches newest first, then the bridge. The tests cover
 * batching by size or delay, clear handling, roles, state transfer and wind-up.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.Clustered.ClusterCacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.PartitionOfReplicasClientCache;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.StateTransferStatus;
import Quavora.NCache.Common.Enum.BridgeReplicatorRole;
import Quavora.NCache.Common.Logger.StreamLogger;
import com.quavora.ncache.common.protobuf.CommandProtocol.Command;
import com.quavora.ncache.common.protobuf.ResponseProtocol.Response;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.BridgeServerStandIn;
import standin.ServerNodeStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

class BridgeReplicatorTest
{
    /**
     * JUnit builds a new instance per test, so each test sees the next value: replicated-1,
     * replicated-2, and so on.
     */
    private static int _seq;
    private final String _name = "replicated-" + (++_seq);
    private final StreamLogger _log = new StreamLogger(System.err, false, false);
    private final ArrayList<BridgeReplicator> _replicators = new ArrayList<>();
    private final ArrayList<ClusterCacheBase> _caches = new ArrayList<>();
    private BridgeServerStandIn _bridge;
    private int _port;

    /**
     * Keeps only replicated operations and continue signals, in a synchronized list so the test
     * can read it while events are added.
     */
    static class Recorder implements ICacheEventsListener
    {
        final List<Object> events = Collections.synchronizedList(new ArrayList<>());

        public void OnItemAdded(Object key, OperationContext oc) { }

        public void OnItemUpdated(Object key, OperationContext oc) { }

        public void OnItemRemoved(Object key, Object value, ItemRemoveReason reason, OperationContext oc) { }

        public void OnCacheCleared(OperationContext oc) { }

        /**
         * Each operation in a batch is stored on its own, so a test can map them to keys.
         */
        public void OnBridgeReplicatorOperation(ArrayList operations) { events.addAll(operations); }

        /**
         * Stored as text such as "continue true".
         */
        public void OnContinueReplicationToBridge(boolean go) { events.add("continue " + go); }
    }

    @BeforeEach
    void StartBridge() throws Exception
    {
        _bridge = new BridgeServerStandIn(0, "bridge", 60000, 0);
        _port = _bridge.Start();
    }

    @AfterEach
    void StopAll() throws Exception
    {
        for (BridgeReplicator replicator : _replicators)
        {
            replicator.dispose();
        }
        // Caches are disposed newest first, the reverse of creation order.
        for (int i = _caches.size() - 1; i >= 0; i--)
        {
            _caches.get(i).dispose();
        }
        _bridge.Stop();
    }

    private PartitionOfReplicasClientCache Client(ICacheEventsListener listener) throws Exception
    {
        // The context only carries the test logger.
        CacheRuntimeContext context = new CacheRuntimeContext();
        context.setNCacheLog(_log);
        // The scheme comes from the "front" class, reached through the internal-cache section as
        // ConfigHelper resolves it; listener may be null.
        PartitionOfReplicasClientCache cache = new PartitionOfReplicasClientCache(Map.of("front", Map.of("type", "local-cache")),
                Map.of("id", _name, "internal-cache", Map.of("class", "front")), listener, context);
        _caches.add(cache);
        return cache;
    }

    private void Server(String subGroup, String... keys) throws Exception
    {
        ServerNodeStandIn server = new ServerNodeStandIn(_name, subGroup, 600000);
        _caches.add(server);
        for (String key : keys)
        {
            // Each key is stored with its own bytes as its value.
            server.Put(key, new CacheEntry(new UserBinaryObject(key.getBytes())));
        }
    }

    private BridgeReplicator Replicator(ClusterCacheBase cache) throws Exception
    {
        BridgeReplicator replicator = Started(cache);
        // Started returns at once; this also waits until the replicator reports it is initialized.
        Await(replicator::getIsInitialized);
        return replicator;
    }

    private BridgeReplicator Started(ClusterCacheBase cache) throws Exception
    {
        BridgeReplicator replicator = new BridgeReplicator(_log, cache);
        _replicators.add(replicator);
        HashMap properties = new HashMap();
        properties.put("id", "bridge");
        properties.put("servers", "127.0.0.1");
        properties.put("port", Integer.toString(_port));
        replicator.Initialize(properties);
        replicator.Start();
        return replicator;
    }

    private static BridgeOperation Op(BridgeReplicator replicator, String key, int size)
    {
        // An update whose value is the key's bytes, with the given size and a time from the
        // replicator's synchronized clock, so it carries bridge time.
        return new BridgeOperation(BridgeOpCodes.Update, key, new CacheEntry(new UserBinaryObject(key.getBytes())), size,
                replicator.getSynchronizedHPClock().GetCurrentTime());
    }

    private static BridgeOperation Clear(BridgeReplicator replicator)
    {
        return new BridgeOperation(BridgeOpCodes.Clear, null, null, 0, replicator.getSynchronizedHPClock().GetCurrentTime());
    }

    private Set<Object> Held()
    {
        // Keys the bridge has stored so far.
        return _bridge.getOperations().keySet();
    }

    private static void Await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 20 ms and fails after 6 s.
        long end = System.currentTimeMillis() + 6000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void ReplicatesOperationsInBatchesClosedBySizeOrDelay() throws Exception
    {
        // A time synchronization that fails is tried again.
        _bridge.setFailMode("OPERATIONFAILED");
        BridgeReplicator replicator = Started(Client(null));
        // Wait until a sync was tried, then clear the fail mode so the retry succeeds.
        Await(() -> _bridge.getCount(Command.Type.BRIDGE_SYNC_TIME) > 0);
        _bridge.setFailMode(null);
        Await(replicator::getIsInitialized);
        // The lead over the local clock should be the bridge's 60 s, within one second.
        double bridgeLead = replicator.getSynchronizedHPClock().GetCurrentTime().getBaseTime() - System.currentTimeMillis();
        assertEquals(60000, bridgeLead, 1000);

        replicator.EnqueueOperation(Op(replicator, "first", 10));
        // Await allows 6 s, which is more than the 3 s window.
        Await(() -> Held().contains("first"));

        // A small operation waits for the 3 s window to close.
        replicator.EnqueueOperation(Op(replicator, "small", 10), "small");
        // After 1 s the 3 s window is still open, so small is not held yet.
        Thread.sleep(1000);
        assertFalse(Held().contains("small"));
        Await(() -> Held().contains("small"));

        // Passing the size limit closes the batch at once.
        replicator.EnqueueOperation(new BridgeOperation[]{Op(replicator, "a", 10), Op(replicator, "big", 501)});
        Thread.sleep(1000);
        assertTrue(Held().containsAll(List.of("a", "big")));
    }

    @Test
    void ClearEmptiesTheQueueGoesAtOnceAndLetsTheOtherMembersContinue() throws Exception
    {
        // The first client built acts as coordinator; the second records what the others are told.
        PartitionOfReplicasClientCache coordinator = Client(null);
        Recorder other = new Recorder();
        Client(other);
        BridgeReplicator replicator = Replicator(coordinator);
        // Size 501 passes the limit, so it goes at once.
        replicator.EnqueueOperation(Op(replicator, "sent", 501));
        Await(() -> Held().contains("sent"));

        // Queued inside the window, then dropped by the Clear behind it.
        replicator.EnqueueOperation(Op(replicator, "discarded", 10));
        replicator.EnqueueOperation(Clear(replicator));
        Await(() -> Held().isEmpty());
        // Other members get told to continue once the clear went through.
        Await(() -> other.events.contains("continue true"));

        replicator.EnqueueOperation(Op(replicator, "after", 501));
        Await(() -> Held().contains("after"));
        // Only the operation after the clear remains on the bridge.
        assertEquals(Set.of("after"), Held());
    }

    @Test
    void ANonCoordinatorHoldsItsQueueAfterAClearAndPassiveDiscardsIt() throws Exception
    {
        // Built first so that the replicator's node below is not the coordinator.
        Client(null);
        BridgeReplicator replicator = Replicator(Client(null));
        replicator.EnqueueOperation(Clear(replicator));
        // Held after the clear even at size 501, so nothing reaches the bridge.
        replicator.EnqueueOperation(Op(replicator, "waiting", 501));
        Thread.sleep(1000);
        assertTrue(Held().isEmpty());

        _bridge.SendRole(BridgeReplicatorRole.Passive);
        // Waits until the Passive role shows in the replicator status.
        Await(() -> !replicator.getReplicatorStatus().IsAnyBitsSet((byte) 2));
        // Enqueued while passive, so it is discarded.
        replicator.EnqueueOperation(Op(replicator, "dropped", 501));
        _bridge.SendRole(BridgeReplicatorRole.Active);
        Await(() -> replicator.getReplicatorStatus().IsAnyBitsSet((byte) 2));
        // After this event new operations flow again; only resumed arrives, so waiting and dropped
        // are both gone.
        _bridge.SendEvent(Response.Type.BRIDGE_CLEAROPERATION_ENQUEUED);
        replicator.EnqueueOperation(Op(replicator, "resumed", 501));
        Await(() -> Held().contains("resumed"));
        assertEquals(Set.of("resumed"), Held());

        // Only a reconnect after a disconnect asks for the state transfer again.
        assertEquals(0, _bridge.getCount(Command.Type.BRIDGE_REQUEST_STATE_TRANSFER));
        _bridge.SendRole(BridgeReplicatorRole.Disconnected);
        _bridge.SendRole(BridgeReplicatorRole.Connected);
        // Disconnected followed by Connected makes exactly one request.
        Await(() -> _bridge.getCount(Command.Type.BRIDGE_REQUEST_STATE_TRANSFER) == 1);
    }

    @Test
    void FreshStateTransferSendsEveryServerItemThenEnds() throws Exception
    {
        PartitionOfReplicasClientCache cache = Client(null);
        // Two server subgroups hold three keys between them, and all three must reach the bridge.
        Server("a", "k1", "k2");
        Server("b", "k3");
        Replicator(cache);
        Await(() -> _bridge.getStatus() == StateTransferStatus.STATE_TRANSFER_COMPLETED);
        assertEquals(Set.of("k1", "k2", "k3"), Held());
        // No keys remain to transfer.
        assertTrue(_bridge.getKeys().isEmpty());

        // A completed transfer sends nothing when asked to start again.
        _bridge.SendEvent(Response.Type.BRIDGE_START_STATE_TRANSFER_EVENT);
        // The second info request shows the event was handled; 300 ms more gives any resend time
        // to appear.
        Await(() -> _bridge.getCount(Command.Type.BRIDGE_GET_STATE_TRANSFER_INFO) == 2);
        Thread.sleep(300);
        assertEquals(1, _bridge.getCount(Command.Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST));
        assertEquals(1, _bridge.getCount(Command.Type.BRIDGE_HYBRID_BULK));
    }

    @Test
    void ResumedStateTransferTakesTheBridgesRemainingKeys() throws Exception
    {
        PartitionOfReplicasClientCache cache = Client(null);
        Server("a", "k1", "k2", "k3");
        // A separate manager under the same cache ID leaves k2 as the bridge's remaining key list
        // before the replicator starts.
        BridgeClientManager earlier = new BridgeClientManager(_log, null, null);
        HashMap properties = new HashMap();
        properties.put("id", "bridge");
        properties.put("servers", "127.0.0.1");
        properties.put("port", Integer.toString(_port));
        earlier.Initialize(properties);
        earlier.setCacheID(_name);
        earlier.setSrcCacheUniqueID("earlier");
        earlier.Start();
        earlier.SendTansferableKeyList(new ArrayList(List.of("k2")));
        earlier.dispose();

        Replicator(cache);
        Await(() -> _bridge.getStatus() == StateTransferStatus.STATE_TRANSFER_COMPLETED);
        // Only k2 is sent, not k1 or k3.
        assertEquals(Set.of("k2"), Held());
    }

    @Test
    void QueueFullStopsAndFunctionalRestartsTheStateTransfer() throws Exception
    {
        PartitionOfReplicasClientCache cache = Client(null);
        Server("a");
        BridgeReplicator replicator = Replicator(cache);
        Await(() -> _bridge.getStatus() == StateTransferStatus.STATE_TRANSFER_COMPLETED);
        _bridge.SendEvent(Response.Type.QUEUE_FULL_EVENT);
        // Within 300 ms of queue full no new info request comes.
        Thread.sleep(300);
        assertEquals(1, _bridge.getCount(Command.Type.BRIDGE_GET_STATE_TRANSFER_INFO));
        _bridge.SendEvent(Response.Type.BRIDGE_FUNCTIONAL_EVENT);
        // Functional asks for the transfer info again.
        Await(() -> _bridge.getCount(Command.Type.BRIDGE_GET_STATE_TRANSFER_INFO) == 2);
    }

    @Test
    void WindUpHandsTheQueuedBatchToTheNextCoordinator() throws Exception
    {
        PartitionOfReplicasClientCache coordinator = Client(null);
        Recorder next = new Recorder();
        Client(next);
        BridgeReplicator replicator = Replicator(coordinator);
        assertTrue(replicator.getIsStartReplication());

        replicator.EnqueueOperation(Op(replicator, "late", 10));
        // Wind-up happens while late still waits for its window; the batch goes to the next
        // member's listener instead of the bridge.
        replicator.WindUpTask();
        replicator.WaitForShutDown(5);
        assertEquals(List.of("late"), next.events.stream().map(op -> ((BridgeOperation) op).getKey()).toList());
        assertFalse(Held().contains("late"));

        _bridge.SendEvent(Response.Type.BRIDGE_STOPPED_EVENT);
        // The stopped event turns replication off.
        Await(() -> !replicator.getIsStartReplication());
    }
}
