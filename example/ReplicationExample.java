/*
 * Builds a clustered client cache and two server nodes of the same cache name, each holding one
 * item. It then starts a bridge replicator over the client cache, waits for it to connect, queues
 * three updates and shuts everything down. One runtime context and one logger serve every part.
 * The replicator is initialized and started before operations are queued, and it is wound up and
 * waited for before anything is disposed.
 */
import Quavora.NCache.BridgeClient.BridgeReplicator;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Caching.Topologies.Clustered.PartitionOfReplicasClientCache;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.Logger.StreamLogger;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.ServerNodeStandIn;

/**
 * Does the cache server's part: a partition-of-replicas client cache with two server node
 * stand-ins in one cluster, and a bridge replicator over that cache that sends a few operations to
 * the bridge at the address and port given. Arguments: address port [bridge-id].
 */
public final class ReplicationExample
{
    public static void main(String[] args) throws Exception
    {
        // Handed to the context and, further down, to the replicator, so all of their output goes
        // to standard output.
        StreamLogger log = new StreamLogger(System.out, true, false);
        CacheRuntimeContext context = new CacheRuntimeContext();
        context.setNCacheLog(log);

        // The client cache joins first, so it is the cluster's coordinator and runs the state
        // transfer of the servers' items.
        Map cacheClasses = Map.of("front", Map.of("type", "local-cache"));
        // Names the cache and points its internal cache at the front class, which the map above
        // declares as a local cache.
        Map properties = Map.of("id", "example-cache", "internal-cache", Map.of("class", "front"));
        PartitionOfReplicasClientCache cache = new PartitionOfReplicasClientCache(cacheClasses, properties, null, context);
        ServerNodeStandIn serverA = new ServerNodeStandIn("example-cache", "a", 60000);
        ServerNodeStandIn serverB = new ServerNodeStandIn("example-cache", "b", 60000);
        serverA.Put("stored-1", new CacheEntry(Bytes("held by server a")));
        serverB.Put("stored-2", new CacheEntry(Bytes("held by server b")));

        // At least two arguments are needed; with fewer, args[0] or args[1] throws
        // ArrayIndexOutOfBoundsException before any connection is tried.
        HashMap bridgeProperties = new HashMap();
        bridgeProperties.put("servers", args[0]);
        bridgeProperties.put("port", args[1]);
        bridgeProperties.put("id", args.length > 2 ? args[2] : "bridge");
        BridgeReplicator replicator = new BridgeReplicator(log, cache);
        replicator.Initialize(bridgeProperties);
        replicator.Start();
        // Polls at most 50 times 100 ms, that is 5 s; if the bridge never answers, the run goes on
        // and prints false.
        for (int i = 0; i < 50 && !replicator.getIsInitialized(); i++)
        {
            Thread.sleep(100);
        }
        System.out.println("Initialized with the bridge: " + replicator.getIsInitialized());

        for (int i = 1; i <= 3; i++)
        {
            CacheEntry entry = new CacheEntry(Bytes("value " + i));
            // Each update carries the entry, its size from getSize and a time taken from the
            // replicator's synchronized clock when it is queued, for keys key-1 to key-3.
            replicator.EnqueueOperation(new BridgeOperation(BridgeOpCodes.Update, "key-" + i, entry, entry.getSize(), replicator.getSynchronizedHPClock().GetCurrentTime()));
        }
        // Longer than the replicator's 3 s batching delay, so the batch goes to the bridge before
        // the wind-up.
        Thread.sleep(4000);

        // Winds up first and then waits at most 10 seconds; only after that are the replicator,
        // the servers and the cache it was built on disposed.
        replicator.WindUpTask();
        replicator.WaitForShutDown(10);
        replicator.dispose();
        serverB.dispose();
        serverA.dispose();
        cache.dispose();
        System.out.println("Done; type 'list' in the bridge stand-in to see what it holds.");
    }

    private static UserBinaryObject Bytes(String text)
    {
        return new UserBinaryObject(text.getBytes(StandardCharsets.UTF_8));
    }
}
