/*
 * Exercises BridgeClientManager against a local bridge server. A bridge is started before each
 * test with port 0, and Start returns the port it actually uses. Every manager and bridge created
 * along the way is recorded, so StopAll can dispose of them even after a failed assertion. Manager
 * wires recording listeners that turn each event into a string on one of two queues. Next,
 * AwaitEvent and Await then wait on those queues with time bounds instead of fixed sleeps. The
 * tests cover settings checks, server choice, the handshake, request/response matching under
 * concurrency, mapped exceptions, events, reconnection and clock synchronization.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.ReplicatorStatusInfo;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.DataStructures.StateTransferStatus;
import Quavora.NCache.Common.Enum.BridgeReplicatorRole;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Logger.StreamLogger;
import Quavora.NCache.Common.Stats.HPTime;

import com.quavora.ncache.common.protobuf.CommandProtocol.Command;
import com.quavora.ncache.common.protobuf.ResponseProtocol.Response;
import com.quavora.ncache.runtime.exceptions.AggregateException;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.GeneralFailureException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.runtime.exceptions.OperationNotSupportedException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import standin.BridgeServerStandIn;

import static org.junit.jupiter.api.Assertions.*;

@Timeout(30)
class BridgeClientManagerTest
{
    /**
     * One hour in milliseconds, given to the default bridge; the clock and reconnect checks expect
     * bridge times about this far ahead of the local clock.
     */
    private static final long OFFSET = 3600000;
    /**
     * Logger writing to a stream that discards everything, for tests that never read the log.
     */
    private static final ILogger QUIET = new StreamLogger(new PrintStream(OutputStream.nullOutputStream()), false, false);

    /**
     * All non-connect event strings, polled in arrival order, so a string left unread by one step
     * is what the next Next returns.
     */
    private final BlockingQueue<String> _events = new LinkedBlockingQueue<>();
    // handshakes ("initialized <start replication>") and "reconnected", which every waiting connect fires
    private final BlockingQueue<String> _connects = new LinkedBlockingQueue<>();
    private final List<BridgeClientManager> _managers = new ArrayList<>();
    private final List<BridgeServerStandIn> _bridges = new ArrayList<>();
    private BridgeServerStandIn _bridge;
    private int _port;

    @BeforeEach
    void StartBridge() throws Exception
    {
        _bridge = new BridgeServerStandIn(0, "bridge1", OFFSET, 0);
        // Later tests connect to this port; Started also records the bridge for StopAll.
        _port = Started(_bridge);
    }

    @AfterEach
    void StopAll() throws Exception
    {
        for (BridgeClientManager manager : _managers)
        {
            manager.dispose();
        }
        for (BridgeServerStandIn bridge : _bridges)
        {
            bridge.Stop();
        }
    }

    @Test
    void InitializeReadsSettingsAndRefusesBadOnes() throws Exception
    {
        BridgeClientManager manager = Manager(QUIET);
        HashMap properties = Properties("bridge1", "127.0.0.1", _port);
        // "99a" is not a number, and the other settings are valid, so only the port check can
        // fire.
        properties.put("port", "99a");
        assertEquals("Invalid bridge server port specified", assertThrows(Exception.class, () -> manager.Initialize(properties)).getMessage());
        properties.put("port", Integer.toString(_port));
        // With the port restored, blanking the servers isolates the next refusal.
        properties.put("servers", "");
        assertEquals("No bridge server node specified", assertThrows(Exception.class, () -> manager.Initialize(properties)).getMessage());

        // Fresh properties, because the map above was changed.
        manager.Initialize(Properties("bridge1", "127.0.0.1", _port));
        manager.Start();
        assertTrue(manager.getIsStarted());
        // One handshake in total shows the two refused Initialize calls sent nothing to the
        // bridge.
        assertEquals(1, _bridge.getCount(Command.Type.BRIDGE_INIT));
    }

    @Test
    void StartConnectsToTheFirstServerThatAnswersAndRunsTheHandshake() throws Exception
    {
        // Nothing listens on 127.0.0.2 at the bridge's port, so the second server is taken.
        BridgeClientManager manager = Manager(QUIET);
        manager.Initialize(Properties("bridge1", "127.0.0.2,127.0.0.1", _port));
        manager.Start();
        assertTrue(manager.getIsStarted());
        // The handshake passes true as its start-replication argument; AwaitEvent skips a
        // "reconnected" string that may come first.
        AwaitEvent(_connects, "initialized true");
        _bridge.SendEvent(Response.Type.BRIDGE_FUNCTIONAL_EVENT);
        // An event raised on the bridge side reaches the listener that Manager registered.
        assertEquals("functional", Next());
    }

    @Test
    void RefusedHandshakeOrNoServerLeavesTheClientUnconnected() throws Exception
    {
        BridgeClientManager refused = Manager(QUIET);
        refused.Initialize(Properties("another-bridge", "127.0.0.1", _port));
        // Start runs on its own thread because, with a refused handshake, it does not return until
        // dispose; any exception is recorded so the test can check that none came.
        Thread starter = new Thread(() ->
        {
            try
            {
                refused.Start();
            }
            catch (Exception e)
            {
                _events.add("failed " + e);
            }
        });
        starter.start();
        // Wait until the handshake was at least tried, then check that it left no connection.
        Await(() -> _bridge.getCount(Command.Type.BRIDGE_INIT) > 0);
        assertFalse(refused.getIsConnected());
        // Start keeps retrying until the client is disposed.
        refused.dispose();
        // A bounded join means a Start that never ends fails the isAlive check instead of hanging
        // the test.
        starter.join(5000);
        assertFalse(starter.isAlive());
        assertFalse(refused.getIsStarted());
        assertTrue(_events.isEmpty());

        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The logger writes into log so the configuration error can be searched for below.
        BridgeClientManager unmapped = Manager(new StreamLogger(new PrintStream(log, true), true, false));
        HashMap properties = Properties("bridge1", "127.0.0.1", _port);
        // An empty server-ip-mapping leaves no servers, so Start returns without starting and only
        // logs the error.
        properties.put("server-ip-mapping", new HashMap());
        unmapped.Initialize(properties);
        unmapped.Start();
        assertFalse(unmapped.getIsStarted());
        assertTrue(log.toString().contains("ConfigurationException: 'BridgeClient.ncconf' not found or does not contain server information"));
    }

    @Test
    void CommandsGetTheirOwnResponses() throws Exception
    {
        BridgeClientManager manager = Connected();
        // A fresh bridge reports that a state transfer is needed.
        assertEquals(StateTransferStatus.NEEED_STATE_TRANSFER, manager.GetStateTansferInfo().getStatus());
        // Sending the key list moves the status to under transfer, and the bridge reports the same
        // keys in the same order.
        manager.SendTansferableKeyList(new ArrayList<>(List.of("k1", "k2")));
        StateTransferInfo info = manager.GetStateTansferInfo();
        assertEquals(StateTransferStatus.UNDER_STATE_TRANSFER, info.getStatus());
        assertEquals(List.of("k1", "k2"), info.getTransferableKeys());

        // An update for k1 is stored on the bridge and takes k1 off the remaining keys, leaving
        // only k2.
        manager.HybridBulk(new Object[] { Operation(BridgeOpCodes.Update, "k1") });
        assertEquals("value", _bridge.getOperations().get("k1").getEntry().getValue());
        assertEquals(List.of("k2"), manager.GetTansferableKeyList());
        manager.SignalEndOfStateTransfer();
        assertEquals(StateTransferStatus.STATE_TRANSFER_COMPLETED, manager.GetStateTansferInfo().getStatus());
        // After the handshake the replicator is both active and connected.
        ReplicatorStatusInfo status = manager.GetReplicatorStatusInfo();
        assertTrue(status.getIsActive() && status.getIsConnected());
        // Asking for a transfer makes the bridge fire the start event back to the listener.
        manager.RequestForStateTranfer();
        assertEquals("startStateTransfer", Next());

        // Requests sent at once from several threads each get the payload of their own command.
        List<Callable<Object>> requests = new ArrayList<>();
        // Fifteen calls in a repeating pattern of three. invokeAll returns futures in list order,
        // so index modulo 3 names the call: 0 is bridge time, 1 is status, 2 is key list. Six
        // threads keep several calls in flight at once.
        for (int i = 0; i < 5; i++)
        {
            requests.add(manager::GetBridgeTime);
            requests.add(manager::GetReplicatorStatusInfo);
            requests.add(manager::GetTansferableKeyList);
        }
        ExecutorService pool = Executors.newFixedThreadPool(6);
        List<Future<Object>> results = pool.invokeAll(requests);
        pool.shutdown();
        for (int i = 0; i < results.size(); i++)
        {
            // For example, i = 7 gives 7 % 3 = 1, so a ReplicatorStatusInfo is expected; a payload
            // handed to the wrong caller would show up as a different class.
            Class expected = i % 3 == 0 ? Double.class : i % 3 == 1 ? ReplicatorStatusInfo.class : ArrayList.class;
            assertEquals(expected, results.get(i).get().getClass());
        }
    }

    @Test
    void ExceptionResponsesThrowTheirExceptions() throws Exception
    {
        BridgeClientManager manager = Connected();
        // Each fail mode names an error kind the bridge answers with. getClass is compared, so the
        // manager must throw exactly the mapped class, not a subclass or a wrapper.
        Map<String, Class> thrown = Map.of("OPERATIONFAILED", OperationFailedException.class, "AGGREGATE", AggregateException.class,
                "CONFIGURATION", ConfigurationException.class, "GENERALFAILURE", GeneralFailureException.class,
                "NOTSUPPORTED", OperationNotSupportedException.class, "SECURITY", SecurityException.class);
        for (Map.Entry<String, Class> type : thrown.entrySet())
        {
            _bridge.setFailMode(type.getKey());
            assertEquals(type.getValue(), assertThrows(Exception.class, manager::GetBridgeTime).getClass());
        }
        // Clearing the fail mode shows the connection still works after every failed reply.
        _bridge.setFailMode(null);
        assertTrue(manager.GetBridgeTime() > 0);
    }

    @Test
    void EventsReachTheirListeners() throws Exception
    {
        // A reply that fails leaves the sender running, so the next beat is answered too.
        BridgeServerStandIn failing = new BridgeServerStandIn(0, "bridge1", 0, 200);
        failing.setFailMode("OPERATIONFAILED");
        Connected(Started(failing));
        // Counting to two rather than one is what shows the sender survived the first failed
        // reply.
        Await(() -> failing.getCount(Command.Type.BRIDGE_HEART_BEAT_RECEIVED) >= 2);

        BridgeServerStandIn beating = new BridgeServerStandIn(0, "bridge1", 0, 200);
        BridgeClientManager manager = Connected(Started(beating));

        // Heart beats come every 200 ms; only one is answered within 30 s.
        Await(() -> beating.getCount(Command.Type.BRIDGE_HEART_BEAT_RECEIVED) == 1);
        // Half a second spans two more 200 ms beats, yet the count must stay at one.
        Thread.sleep(500);
        assertEquals(1, beating.getCount(Command.Type.BRIDGE_HEART_BEAT_RECEIVED));

        beating.SendEvent(Response.Type.QUEUE_FULL_EVENT);
        assertEquals("queueFull", Next());
        beating.SendEvent(Response.Type.BRIDGE_FUNCTIONAL_EVENT);
        assertEquals("functional", Next());
        beating.SendEvent(Response.Type.BRIDGE_STOPPED_EVENT);
        assertEquals("stopped", Next());
        // The role reaches the replicator-status listener as its argument, and Passive clears the
        // active flag.
        beating.SendRole(BridgeReplicatorRole.Passive);
        assertEquals("role Passive", Next());
        assertFalse(manager.GetReplicatorStatusInfo().getIsActive());
        // While passive, a batch holding a Clear fires the clear-enqueued event, and the bridge
        // stores nothing, not even the update before it.
        manager.HybridBulk(new Object[] { Operation(BridgeOpCodes.Update, "k1"), Operation(BridgeOpCodes.Clear, null) });
        assertEquals("clearEnqueued", Next());
        assertTrue(beating.getOperations().isEmpty());

        // A joined node is added to the servers: when the bridge goes, the client moves to it.
        beating.SendNodeJoined("127.0.0.1", _port);
        // A request after the join is answered before the bridge stops, which gives the join event
        // time to be handled.
        assertTrue(manager.GetBridgeTime() > 0);
        beating.Stop();
        AwaitEvent(_connects, "reconnected");
        // Exactly one handshake reaches the default bridge. Its one-hour lead over the local clock
        // proves the client now talks to it; checking only half the offset leaves room for delay.
        assertEquals(1, _bridge.getCount(Command.Type.BRIDGE_INIT));
        assertTrue(manager.GetBridgeTime() > System.currentTimeMillis() + OFFSET / 2);
    }

    @Test
    void LostConnectionFailsWaitingRequestsAndReconnects() throws Exception
    {
        BridgeClientManager manager = Connected();
        // In drop mode the waiting request must fail with ConnectionLostException rather than wait
        // out its timeout.
        _bridge.setFailMode("drop");
        long started = System.nanoTime();
        assertThrows(ConnectionLostException.class, manager::GetBridgeTime);
        // far below the 60 s operation timeout
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(5));
        AwaitEvent(_connects, "reconnected");
        assertTrue(manager.getIsConnected());
        assertTrue(manager.GetBridgeTime() > 0);

        // Restart is the third handshake, after the first connect and the reconnect.
        manager.Restart();
        assertTrue(manager.getIsStarted());
        assertEquals(3, _bridge.getCount(Command.Type.BRIDGE_INIT));

        // Stopping the bridge breaks the link; a new bridge on the same port gives
        // EstablishConnection something to reach.
        _bridge.Stop();
        Await(() -> !manager.getIsConnected());
        Started(new BridgeServerStandIn(_port, "bridge1", 0, 0));
        // The callback runs once the connection is up, which shows up as the "established" event.
        manager.EstablishConnection(new int[] { 10 }, () -> _events.add("established"));
        AwaitEvent(_events, "established");
        assertTrue(manager.getIsConnected());

        manager.dispose();
        assertFalse(manager.getIsConnected());
    }

    @Test
    void ClockReadsTheBridgeTime() throws Exception
    {
        BridgeClientManager manager = Connected();
        // The clock is synchronized twice, each time from the bridge time read for the clock's
        // current reading.
        SynchronizedHPClock clock = new SynchronizedHPClock();
        clock.Start();
        ITimeSynchronizer synchronizer = new TimeSynchronizer();
        synchronizer.Iniatialize(manager);
        clock.SynchronizeTime(synchronizer.GetServerTime(clock.GetCurrentTime()));
        clock.SynchronizeTime(synchronizer.GetServerTime(clock.GetCurrentTime()));
        HPTime time = clock.GetCurrentTime();
        // The base time must be within one second of local time plus the one-hour offset.
        assertEquals(System.currentTimeMillis() + OFFSET, time.getBaseTime(), 1000);
        // After 5 ms the clock must read later, so it keeps running after synchronization.
        Thread.sleep(5);
        assertTrue(clock.GetCurrentTime().compareTo(time) > 0);
    }

    private int Started(BridgeServerStandIn bridge) throws Exception
    {
        // Recorded before Start so StopAll stops it even if Start throws; the returned value is
        // the port in use.
        _bridges.add(bridge);
        return bridge.Start();
    }

    private BridgeClientManager Manager(ILogger log)
    {
        // Both connect events and the six listener hooks each record a tagged string; the second
        // argument of each add call is null.
        NEvent initialized = new NEvent("initialized", log);
        initialized.addNEventListners(Record("initialized"), null);
        NEvent reconnected = new NEvent("reconnected", log);
        reconnected.addNEventListners(Record("reconnected"), null);
        BridgeClientManager manager = new BridgeClientManager(log, initialized, reconnected);
        _managers.add(manager);
        // Cache IDs are set here, before any caller runs Initialize.
        manager.setCacheID("cache1");
        manager.setSrcCacheUniqueID("cache1-source");
        manager.addBridgeFunctionalListner(Record("functional"), null);
        manager.addQueueFullListner(Record("queueFull"), null);
        manager.addStartStateTransferListner(Record("startStateTransfer"), null);
        manager.addBridgeStoppedListner(Record("stopped"), null);
        manager.addBridgeClearOperationEnqueuedListner(Record("clearEnqueued"), null);
        manager.addreplicatorStatusListner(Record("role"), null);
        return manager;
    }

    private BridgeClientManager Connected() throws Exception
    {
        return Connected(_port);
    }

    private BridgeClientManager Connected(int port) throws Exception
    {
        BridgeClientManager manager = Manager(QUIET);
        manager.Initialize(Properties("bridge1", "127.0.0.1", port));
        manager.Start();
        assertTrue(manager.getIsStarted());
        // Both connect strings must arrive, in either order, hence the set comparison; the
        // handshake carries true.
        assertEquals(Set.of("initialized true", "reconnected"), Set.of(Next(_connects), Next(_connects)));
        return manager;
    }

    private static HashMap Properties(String id, String servers, int port)
    {
        HashMap properties = new HashMap();
        properties.put("id", id);
        properties.put("servers", servers);
        properties.put("port", Integer.toString(port));
        return properties;
    }

    private static BridgeOperation Operation(BridgeOpCodes opCode, String key)
    {
        // Every test operation carries the value "value", size 5 and a fresh time; a Clear passes
        // a null key.
        return new BridgeOperation(opCode, key, new CacheEntry("value"), 5, new HPTime());
    }

    private NEventStart Record(String name)
    {
        // Connect events go to _connects and all others to _events, as the name plus its first
        // argument if there is one; for example, role with Passive gives "role Passive".
        return args ->
        {
            (name.equals("initialized") || name.equals("reconnected") ? _connects : _events).add(args == null || args.length == 0 ? name : name + " " + args[0]);
            return null;
        };
    }

    private String Next() throws InterruptedException
    {
        return Next(_events);
    }

    private static String Next(BlockingQueue<String> events) throws InterruptedException
    {
        // A null from poll means 10 s passed with no event, which fails with the message.
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(event, "no event came");
        return event;
    }

    private static void AwaitEvent(BlockingQueue<String> events, String expected) throws InterruptedException
    {
        // Discards strings until the expected one comes; each Next waits up to 10 s, so this fails
        // only once the queue stays empty that long.
        while (!Next(events).equals(expected))
        {
        }
    }

    private static void Await(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 5 ms and fails after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(5);
        }
    }
}
