/*
 * Tests the client side of a partition-of-replicas cluster. The client joins a cluster of server
 * nodes, holds only a small internal cache itself, and sends reads, writes and group queries to
 * the servers. Server builds a node in a subgroup with optional key-value pairs, and Client builds
 * a cache from a scheme map that names its internal cache type. Every node and client is recorded
 * in _open and disposed in reverse order after each test. The _stats object follows membership and
 * presence announcements, and _statusLatch bit 2 is set while servers are present.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.DataGrouping.DataAffinity;
import Quavora.NCache.Caching.DataGrouping.GroupInfo;
import Quavora.NCache.Caching.DataSourceUpdateOptions;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.Local.OverflowCache;
import Quavora.NCache.Common.Logger.StreamLogger;
import Quavora.NCache.Common.ResetableIterator;
import com.quavora.ncache.runtime.exceptions.ConfigurationException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.ServerNodeStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PartitionOfReplicasClientCacheTest
{
    /**
     * A static counter gives each test instance its own cluster name, so nodes from one test do
     * not join another test's cluster.
     */
    private static int _seq;
    private final String _name = "porc-test-" + (++_seq);
    /**
     * Every node and client is recorded in creation order; disposal runs backwards, so the ones
     * created later leave first.
     */
    private final ArrayList<ClusterCacheBase> _open = new ArrayList<>();

    static class Recorder implements ICacheEventsListener
    {
        /**
         * A synchronized list with one line per event in arrival order, compared whole against the
         * expected sequence.
         */
        final List<String> _events = Collections.synchronizedList(new ArrayList<>());

        public void OnItemAdded(Object key, OperationContext oc) { _events.add("added " + key); }

        public void OnItemUpdated(Object key, OperationContext oc) { _events.add("updated " + key); }

        public void OnItemRemoved(Object key, Object value, ItemRemoveReason reason, OperationContext oc) { _events.add("removed " + key + " " + value + " " + reason); }

        public void OnCacheCleared(OperationContext oc) { _events.add("cleared"); }

        public void OnBridgeReplicatorOperation(ArrayList operations) { }

        public void OnContinueReplicationToBridge(boolean go) { }
    }

    /**
     * LocalHint reports itself as not routable, while RoutableHint keeps the base class answer,
     * which the Add test treats as routable.
     */
    static class LocalHint extends ExpirationHint
    {
        @Override
        public boolean getIsRoutable() { return false; }
    }

    static class RoutableHint extends ExpirationHint
    {
    }

    @AfterEach
    void DisposeAll()
    {
        for (int i = _open.size() - 1; i >= 0; i--)
        {
            _open.get(i).dispose();
        }
    }

    private ServerNodeStandIn Server(String subGroup, Object... keyValues) throws Exception
    {
        ServerNodeStandIn server = new ServerNodeStandIn(_name, subGroup, 600000);
        _open.add(server);
        // keyValues is read in pairs, a key followed by its value.
        for (int i = 0; i < keyValues.length; i += 2)
        {
            server.Put(keyValues[i], new CacheEntry(keyValues[i + 1]));
        }
        return server;
    }

    private PartitionOfReplicasClientCache Client(ICacheEventsListener listener, String type) throws ConfigurationException
    {
        // The scheme names one class, "front", whose type chooses the internal cache. The
        // properties give the cluster id shared with the servers and point the internal cache at
        // that class.
        Map classes = Map.of("front", Map.of("type", type));
        Map props = Map.of("id", _name, "internal-cache", Map.of("class", "front"));
        CacheRuntimeContext context = new CacheRuntimeContext();
        context.setNCacheLog(new StreamLogger(System.err, false, false));
        PartitionOfReplicasClientCache cache = new PartitionOfReplicasClientCache(classes, props, listener, context);
        _open.add(cache);
        return cache;
    }

    private PartitionOfReplicasClientCache Client() throws ConfigurationException
    {
        return Client(null, "local-cache");
    }

    private static CacheEntry Grouped(Object value, String group, String subGroup)
    {
        CacheEntry entry = new CacheEntry(value);
        entry.setGroupInfo(new GroupInfo(group, subGroup));
        return entry;
    }

    private static DataAffinity Affinity(boolean strict, List groups, List bound)
    {
        return new DataAffinity(new ArrayList(groups), new ArrayList(bound), strict);
    }

    @Test
    void CreateJoinsClusterAndTakesServersStatus() throws Exception
    {
        // Subgroup a holds two items and b holds one, so the cluster count is 3 and the first
        // server's node count is 2.
        Server("a", "k1", "v1", "k2", "v2");
        Server("b", "k3", "v3");
        PartitionOfReplicasClientCache cache = Client();

        assertEquals(2, cache.getServers().size());
        assertEquals(2, cache._stats.getNodes().size());
        assertEquals(2, cache._stats.GetNode((Quavora.NCache.Common.Net.Address) cache.getServers().get(0)).getStatistics().getCount());
        assertEquals(3, cache._stats.getCount());
        assertTrue(cache._statusLatch.IsAnyBitsSet((byte) 2));
        assertTrue(cache.getContext().getIsClusteredImpl());
        // The bridge source id is the cluster id with ".pr20" appended.
        assertEquals(_name + ".pr20", cache.getBridgeSourceCacheId());
    }

    @Test
    void InternalCacheComesFromTheScheme() throws Exception
    {
        assertInstanceOf(OverflowCache.class, Client(null, "overflow-cache").getInternalCache());
        // An unknown type is refused with a message that starts "Configuration Error", and a
        // scheme with no internal cache section is refused too.
        ConfigurationException unknownType = assertThrows(ConfigurationException.class, () -> Client(null, "mirror-cache"));
        assertTrue(unknownType.getMessage().startsWith("Configuration Error"));
        Map props = Map.of("id", _name);
        assertThrows(ConfigurationException.class, () -> new PartitionOfReplicasClientCache(Map.of(), props, null, new CacheRuntimeContext()));
    }

    @Test
    void StorageMembersJoinTheNodeListAndTheLastServerLeavingPutsTheCacheBackToWaiting() throws Exception
    {
        ServerNodeStandIn first = Server("a");
        PartitionOfReplicasClientCache cache = Client();
        // A second client joins as well. The members list counts all three, but the servers and
        // stats nodes list only the server, so clients are not storage members.
        Client();
        assertEquals(3, cache.getMembers().size());
        assertEquals(1, cache.getServers().size());
        assertEquals(1, cache._stats.getNodes().size());

        ServerNodeStandIn second = Server("b");
        assertEquals(2, cache._stats.getNodes().size());
        // Losing one of two servers keeps bit 2 set.
        first.dispose();
        assertEquals(1, cache._stats.getNodes().size());
        assertTrue(cache._statusLatch.IsAnyBitsSet((byte) 2));

        // After the last server leaves, bit 1 replaces bit 2.
        second.dispose();
        assertEquals(0, cache.getServers().size());
        assertTrue(cache._statusLatch.IsAnyBitsSet((byte) 1));
        assertFalse(cache._statusLatch.IsAnyBitsSet((byte) 2));

        // A new server brings the cache back into service, which is checked by a Clear that must
        // finish within five seconds.
        Server("c");
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> cache.Clear(null, DataSourceUpdateOptions.None, null));
    }

    @Test
    void PresenceUpdatesNodesAndTheClusterDataAffinity() throws Exception
    {
        ServerNodeStandIn one = Server("a");
        ServerNodeStandIn two = Server("b");
        PartitionOfReplicasClientCache cache = Client();
        // Node one lists g1 loosely and binds g2, and node two is strict with g1 and g3. The
        // cluster affinity lists g1, g2 and g3 once each, with the bound group included.
        one.SetDataAffinity(Affinity(false, List.of("g1"), List.of("g2")));
        two.SetDataAffinity(Affinity(true, List.of("g1", "g3"), List.of("g2")));
        one.AnnouncePresence();
        two.AnnouncePresence();

        assertEquals(List.of("g1", "g2", "g3"), cache._stats.getClusterDataAffinity());
        // Server index 1 is node two, and its strict flag arrives through its announcement.
        assertTrue(cache._stats.GetNode((Quavora.NCache.Common.Net.Address) cache.getServers().get(1)).getDataAffinity().getStrict());
    }

    @Test
    void StatisticsCountReplicasOnceAndAddEveryNodesHitsAndMisses() throws Exception
    {
        // a1 and a2 are replicas in subgroup a holding the same two items, and b holds one. The
        // count is 3, not 5, because each subgroup is counted once.
        ServerNodeStandIn a1 = Server("a", "k1", "v1", "k2", "v2");
        ServerNodeStandIn a2 = Server("a", "k1", "v1", "k2", "v2");
        ServerNodeStandIn b = Server("b", "k3", "v3");
        PartitionOfReplicasClientCache cache = Client();
        assertEquals(3, cache._stats.getCount());

        // After every node has announced, the single Get for k3 shows as one hit and one miss
        // summed over the nodes.
        assertNotNull(cache.Get("k3", null));
        for (ServerNodeStandIn server : List.of(a1, a2, b))
        {
            server.AnnouncePresence();
        }
        assertEquals(1, cache._stats.getHitCount());
        assertEquals(1, cache._stats.getMissCount());
    }

    @Test
    void ReadsTakeTheInternalCacheThenTheSubClusterCoordinatorsAndCount() throws Exception
    {
        Server("a", "k1", "v1");
        Server("b", "k2", "v2");
        PartitionOfReplicasClientCache cache = Client();
        // k0 exists only in the internal cache, because it is inserted there directly rather than
        // through the servers.
        cache.getInternalCache().Insert("k0", new CacheEntry("v0"), false, null, 0, LockAccessType.IGNORE_LOCK, null);

        // k0 is a hit from the internal cache, k2 a hit from subgroup b, and "nope" a miss, which
        // gives 2 hits and 1 miss.
        assertEquals("v0", cache.Get("k0", null).getValue());
        assertEquals("v2", cache.Get("k2", null).getValue());
        assertNull(cache.Get("nope", null));
        assertEquals(2, cache._stats.getHitCount());
        assertEquals(1, cache._stats.getMissCount());

        // A bulk read returns one entry per requested key, with null for a missing key. It adds
        // two hits and one miss, bringing the totals to 4 and 2.
        HashMap table = cache.Get(new Object[]{"k0", "k1", "nope"}, null);
        assertEquals(3, table.size());
        assertEquals("v1", ((CacheEntry) table.get("k1")).getValue());
        assertNull(table.get("nope"));
        assertEquals(4, cache._stats.getHitCount());
        assertEquals(2, cache._stats.getMissCount());

        assertTrue(cache.Contains("k0", null));
        assertFalse(cache.Contains("nope", null));
        // Local_Count counts the internal cache's one item, while getCount reports 0 here.
        assertEquals(1, cache.Local_Count());
        assertEquals(0, cache.getCount());
    }

    @Test
    void GroupReadsJoinEveryServersAnswer() throws Exception
    {
        ServerNodeStandIn one = Server("a");
        ServerNodeStandIn two = Server("b");
        // k1 and k2 are in group g on one server, k3 is in g on the other, and k4 is in h.
        // Subgroup s holds k2 and k3.
        one.Put("k1", Grouped("v1", "g", null));
        one.Put("k2", Grouped("v2", "g", "s"));
        two.Put("k3", Grouped("v3", "g", "s"));
        two.Put("k4", Grouped("v4", "h", null));
        PartitionOfReplicasClientCache cache = Client();

        assertEquals(Set.of("k1", "k2", "k3"), new HashSet(cache.GetGroupKeys("g", null, null)));
        assertEquals(Set.of("k2", "k3"), cache.GetGroupData("g", "s", null).keySet());
    }

    @Test
    void EnumeratorReadsTheServersItems() throws Exception
    {
        Server("a", "k1", "v1");
        PartitionOfReplicasClientCache cache = Client();
        cache.getInternalCache().Insert("k0", new CacheEntry("v0"), false, null, 0, LockAccessType.IGNORE_LOCK, null);
        // k0 lives only in the internal cache and is not enumerated; only server items are.
        assertEquals(Set.of("k1"), Keys(cache.GetEnumerator()));

        // A server that joins later shows up in the next enumerator.
        Server("b", "k2", "v2");
        assertEquals(Set.of("k1", "k2"), Keys(cache.GetEnumerator()));
    }

    private static Set Keys(ResetableIterator it)
    {
        HashSet keys = new HashSet();
        while (it.hasNext())
        {
            keys.add(((Map.Entry) it.next()).getKey());
        }
        return keys;
    }

    @Test
    void ClearEmptiesTheInternalCacheAndEveryServer() throws Exception
    {
        ServerNodeStandIn one = Server("a", "k1", "v1");
        ServerNodeStandIn two = Server("a", "k2", "v2");
        PartitionOfReplicasClientCache cache = Client();
        cache.getInternalCache().Insert("k0", new CacheEntry("v0"), false, null, 0, LockAccessType.IGNORE_LOCK, null);

        // Clear empties the internal cache and both replicas, but the server counts reach the
        // statistics only after their announcements.
        cache.Clear(null, DataSourceUpdateOptions.None, null);
        assertEquals(0, cache.Local_Count());
        one.AnnouncePresence();
        two.AnnouncePresence();
        assertEquals(0, cache._stats.getCount());
    }

    @Test
    void OnlyRoutableDependenciesAreAdded() throws Exception
    {
        Server("a", "k1", "v1");
        PartitionOfReplicasClientCache cache = Client();
        // A non-routable hint is refused with this message, and a null hint is refused too. A
        // routable hint for a key no server holds gives false.
        OperationFailedException refused = assertThrows(OperationFailedException.class, () -> cache.Add("k1", new LocalHint(), null));
        assertTrue(refused.getMessage().contains("Specified dependency is non routable"));
        assertThrows(OperationFailedException.class, () -> cache.Add("k1", null, null));
        assertFalse(cache.Add("unknown", new RoutableHint(), null));
    }

    @Test
    void NoServersRefusesWritesButReadsJustMiss() throws Exception
    {
        PartitionOfReplicasClientCache cache = Client();
        // With no server, writes throw UnsupportedOperationException with this message, while Get
        // returns null and counts a miss.
        UnsupportedOperationException clear = assertThrows(UnsupportedOperationException.class, () -> cache.Clear(null, DataSourceUpdateOptions.None, null));
        assertEquals("No servers available to process request", clear.getMessage());
        UnsupportedOperationException add = assertThrows(UnsupportedOperationException.class, () -> cache.Add("k", new RoutableHint(), null));
        assertEquals("No servers available to process request", add.getMessage());
        assertNull(cache.Get("k", null));
        assertEquals(1, cache._stats.getMissCount());
    }

    @Test
    void DataGroupCompatibility() throws Exception
    {
        ServerNodeStandIn strict = Server("a");
        ServerNodeStandIn open = Server("b");
        PartitionOfReplicasClientCache cache = Client();
        // Only the strict node announces an affinity: g1 is listed and nothing is bound.
        strict.SetDataAffinity(Affinity(true, List.of("g1"), List.of()));
        strict.AnnouncePresence();
        Quavora.NCache.Common.Net.Address strictNode = (Quavora.NCache.Common.Net.Address) cache.getServers().get(0);
        Quavora.NCache.Common.Net.Address openNode = (Quavora.NCache.Common.Net.Address) cache.getServers().get(1);

        // g1 is bound by the strict node: only a node listing it accepts it.
        assertTrue(cache.IsCompatibleDataGroupNode(strictNode, Grouped("v", "g1", null)));
        assertFalse(cache.IsCompatibleDataGroupNode(openNode, Grouped("v", "g1", null)));
        // Other groups and plain entries go to nodes without strict affinity.
        assertFalse(cache.IsCompatibleDataGroupNode(strictNode, Grouped("v", "g9", null)));
        assertTrue(cache.IsCompatibleDataGroupNode(openNode, Grouped("v", "g9", null)));
        assertTrue(cache.IsCompatibleDataGroupNode(openNode, new CacheEntry("v")));
    }

    @Test
    void ServerNoticesAndPresenceReachTheCacheAndItsListener() throws Exception
    {
        ServerNodeStandIn server = Server("a");
        Recorder listener = new Recorder();
        PartitionOfReplicasClientCache cache = Client(listener, "local-cache");

        // Two puts and two removes on one key. The first put is an add and the second an update,
        // and only the first remove raises an event, carrying the last value and the reason
        // Removed.
        server.Put("k", new CacheEntry("v1"));
        server.Put("k", new CacheEntry("v2"));
        server.Remove("k");
        server.Remove("k");
        assertEquals(List.of("added k", "updated k", "removed k v2 Removed"), listener._events);

        server.Put("j", new CacheEntry("v"));
        server.AnnouncePresence();
        // The server's count reaches the stats only through its announcement.
        assertEquals(1, cache._stats.getCount());

        // Disposing the client leaves the server as the only member.
        cache.dispose();
        assertEquals(1, server.getMembers().size());
    }
}
