/*
 * Merges per-node cache statistics of a partitioned, replicated cluster into one total. Nodes are
 * grouped by sub-cluster so replicated items count once, while hits and misses sum over all nodes.
 */
package Quavora.NCache.Caching.Util;

import Quavora.NCache.Caching.Statistics.CacheStatistics;
import Quavora.NCache.Caching.Statistics.ClusterCacheStatistics;
import Quavora.NCache.Caching.Statistics.NodeInfo;

import java.util.ArrayList;
import java.util.HashMap;

public final class ClusterHelper
{
    /**
     * The members of a sub-cluster hold replicas of the same part, so the part's items count once:
     * items and the item limit are the largest of each subgroup, summed over the subgroups. Every
     * node's own hits and misses add up. Nodes without statistics are left out.
     */
    public static CacheStatistics CombinePartitionReplicasStatistics(ClusterCacheStatistics clusterStats)
    {
        HashMap<String, CacheStatistics> parts = new HashMap<>();
        CacheStatistics combined = new CacheStatistics();
        // Iterates over a copy of the node list, so the loop works on a fixed snapshot even if the
        // list changes meanwhile.
        for (Object node : new ArrayList(clusterStats.getNodes()))
        {
            CacheStatistics stats = ((NodeInfo) node).getStatistics();
            if (stats == null)
            {
                continue;
            }
            combined.setHitCount(combined.getHitCount() + stats.getHitCount());
            combined.setMissCount(combined.getMissCount() + stats.getMissCount());
            // A node with no subgroup name falls under the key "null", so all such nodes form one
            // group.
            CacheStatistics part = parts.computeIfAbsent(String.valueOf(((NodeInfo) node).getSubgroupName()), k -> new CacheStatistics());
            part.UpdateCount(Math.max(part.getCount(), stats.getCount()));
            part.setMaxCount(Math.max(part.getMaxCount(), stats.getMaxCount()));
        }
        for (CacheStatistics part : parts.values())
        {
            // Example: subgroup A has nodes counting 100 and 98, and subgroup B has one node with
            // 50; A contributes 100, B contributes 50, and the total count is 150.
            combined.UpdateCount(combined.getCount() + part.getCount());
            combined.setMaxCount(combined.getMaxCount() + part.getMaxCount());
        }
        return combined;
    }
}
