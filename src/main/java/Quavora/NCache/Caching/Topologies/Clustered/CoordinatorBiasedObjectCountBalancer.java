/*
 * Chooses the node for new data by scanning NodeInfo objects once and keeping the one with the
 * smallest item count.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.Statistics.NodeInfo;
import Quavora.NCache.Common.Net.Address;

import java.util.List;

/**
 * Picks the node holding the fewest items; on a tie the earlier node, so the oldest (the
 * coordinator) is preferred.
 */
public class CoordinatorBiasedObjectCountBalancer
{
    private final CacheRuntimeContext _context;

    public CoordinatorBiasedObjectCountBalancer(CacheRuntimeContext context)
    {
        _context = context;
    }

    /**
     * The address of the chosen node, or null for an empty list.
     */
    public Address GetNextNode(List nodes)
    {
        NodeInfo chosen = null;
        for (Object node : nodes)
        {
            // Strict less-than keeps the earlier node on a tie: counts [5, 3, 3] choose the second
            // node.
            if (chosen == null || Count((NodeInfo) node) < Count(chosen))
            {
                chosen = (NodeInfo) node;
            }
        }
        return chosen != null ? chosen.getAddress() : null;
    }

    private static long Count(NodeInfo node)
    {
        // A node without statistics counts as empty, so it wins against any node holding items.
        return node.getStatistics() != null ? node.getStatistics().getCount() : 0;
    }
}
