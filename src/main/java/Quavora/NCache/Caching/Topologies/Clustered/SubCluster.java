/*
 * Wraps the member list it is given without copying, so its coordinator is index 0 of that list.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Common.Net.Address;

import java.util.List;

/**
 * The members of one subgroup, oldest first; the oldest is its coordinator.
 */
public class SubCluster
{
    private final List<Address> _members;

    public SubCluster(List<Address> members)
    {
        _members = members;
    }

    public final Address getCoordinator()
    {
        // An empty list gives null.
        return _members.isEmpty() ? null : _members.get(0);
    }
}
