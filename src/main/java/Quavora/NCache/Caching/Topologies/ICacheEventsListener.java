/*
 * Receives a cache's events: clustered caches call the item notices when a server's NotifyAdd or
 * NotifyUpdate arrives, and the bridge calls when another member sends a bridge function.
 */
package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;

import java.util.ArrayList;

/**
 * Implemented by the owner of a cache, which hands it to the cache to hear of its events.
 */
public interface ICacheEventsListener
{
    /**
     * Gets the key and context unpacked from a server's notice, not the entry itself.
     */
    void OnItemAdded(Object key, OperationContext operationContext);

    void OnItemUpdated(Object key, OperationContext operationContext);

    void OnItemRemoved(Object key, Object value, ItemRemoveReason reason, OperationContext operationContext);

    void OnCacheCleared(OperationContext operationContext);

    /**
     * Bridge operations that another node could not send before it left; this node sends them.
     */
    void OnBridgeReplicatorOperation(ArrayList operations);

    /**
     * Another node sent a Clear to the bridge, so replication to the bridge goes on.
     */
    void OnContinueReplicationToBridge(boolean continueReplication);
}
