/*
 * Keeps, for each cluster name, the list of joined services in a static map shared by the whole
 * JVM and guarded by locking on that map. Join and Leave change the list and run the membership
 * callbacks while holding the lock; every query and send works on a snapshot taken by View, so it
 * runs outside the lock and sees a fixed list. A service must Join before it can send: until then,
 * and after Leave, its view is empty and every send fails.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Cluster.Util.Rsp;
import Quavora.NCache.Cluster.Util.RspList;
import Quavora.NCache.Common.Exceptions.SuspectedException;
import Quavora.NCache.Common.Net.Address;
import com.quavora.ncache.runtime.exceptions.CacheException;
import com.quavora.ncache.runtime.exceptions.OperationFailedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A plain stand-in for the cluster's network: the group lives inside this JVM. Members join by
 * cluster name and are kept oldest first; the oldest is the coordinator, and members with the
 * same subgroup in their identity form a sub-cluster. A function is delivered by calling the
 * member's HandleClusterMessage on the sender's thread, with the operand and the answer copied
 * through Java serialization as a network would. Joins and leaves reach every member as
 * OnMemberJoined / OnMemberLeft, then OnAfterMembershipChange.
 */
public class ClusterService
{
    /**
     * Lists are in join order, which is what makes index 0 the oldest member; an emptied list
     * stays in the map after its last member leaves.
     */
    private static final HashMap<String, ArrayList<ClusterService>> _groups = new HashMap<>();
    private static int _lastPort;

    private final String _clusterName;
    private final Address _localAddress;
    private final NodeIdentity _identity;
    private final ClusterCacheBase _member;

    public ClusterService(String clusterName, NodeIdentity identity, ClusterCacheBase member)
    {
        synchronized (_groups)
        {
            // Incremented under the lock, so each instance in the JVM gets its own port: the first
            // is localhost:1, the next localhost:2.
            _localAddress = new Address("localhost", ++_lastPort);
        }
        _clusterName = clusterName;
        _identity = identity;
        _member = member;
    }

    /**
     * Enters the group. The new member hears of every member, itself included, and the others hear
     * of it. Only the new member's own failures reach the caller.
     */
    public void Join() throws Exception
    {
        synchronized (_groups)
        {
            ArrayList<ClusterService> view = _groups.computeIfAbsent(_clusterName, k -> new ArrayList<>());
            view.add(this);
            // The loop walks a copy with the new member last, so it hears of each older member and
            // then of itself: with [A, B] and C joining, C hears A, A hears C, C hears B, B hears
            // C, then C hears C.
            for (ClusterService other : new ArrayList<>(view))
            {
                _member.OnMemberJoined(other._localAddress, other._identity);
                if (other != this)
                {
                    try
                    {
                        other._member.OnMemberJoined(_localAddress, _identity);
                        other._member.OnAfterMembershipChange();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            // The new member gets its single after-change call only once every join notice is
            // done.
            _member.OnAfterMembershipChange();
        }
    }

    public void Leave()
    {
        synchronized (_groups)
        {
            ArrayList<ClusterService> view = _groups.get(_clusterName);
            // A second Leave, or a Leave before Join, finds nothing to remove and returns without
            // callbacks; the leaving member never hears of its own leave.
            if (view == null || !view.remove(this))
            {
                return;
            }
            for (ClusterService other : new ArrayList<>(view))
            {
                try
                {
                    other._member.OnMemberLeft(_localAddress, _identity);
                    other._member.OnAfterMembershipChange();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    private ArrayList<ClusterService> View()
    {
        synchronized (_groups)
        {
            ArrayList<ClusterService> view = _groups.get(_clusterName);
            // A service not in the group gets an empty list, so it reports no members and its
            // sends fail.
            return view == null || !view.contains(this) ? new ArrayList<>() : new ArrayList<>(view);
        }
    }

    public final String getClusterName()
    {
        return _clusterName;
    }

    public final Address getLocalAddress()
    {
        return _localAddress;
    }

    public final boolean getIsCoordinator()
    {
        List<Address> members = getMembers();
        // False before Join and after Leave, when the list is empty.
        return !members.isEmpty() && members.get(0).equals(_localAddress);
    }

    /**
     * The addresses in the group, oldest first.
     */
    public final List<Address> getMembers()
    {
        ArrayList<Address> members = new ArrayList<>();
        for (ClusterService member : View())
        {
            members.add(member._localAddress);
        }
        return members;
    }

    private LinkedHashMap<String, List<Address>> SubGroups()
    {
        // Insertion order makes subgroups appear in order of their oldest member: A in s1, B in
        // s2, C in s1 give {s1: [A, C], s2: [B]}; members without a subgroup are left out.
        LinkedHashMap<String, List<Address>> groups = new LinkedHashMap<>();
        for (ClusterService member : View())
        {
            // The identity is the object passed at construction, so a subgroup name set on it
            // later takes effect on the next call.
            if (member._identity.getSubGroupName() != null)
            {
                groups.computeIfAbsent(member._identity.getSubGroupName(), k -> new ArrayList<>()).add(member._localAddress);
            }
        }
        return groups;
    }

    /**
     * The sub-cluster of that member; null when it is not in the group or has no subgroup.
     */
    public final SubCluster GetSubCluster(Address address)
    {
        for (List<Address> group : SubGroups().values())
        {
            if (group.contains(address))
            {
                // Built from a snapshot, so it does not follow later joins or leaves.
                return new SubCluster(group);
            }
        }
        return null;
    }

    public final SubCluster getCurrentSubCluster()
    {
        return GetSubCluster(_localAddress);
    }

    /**
     * The coordinator of every sub-cluster, oldest sub-cluster first.
     */
    public final List<Address> getSubCoordinators()
    {
        ArrayList<Address> coordinators = new ArrayList<>();
        for (List<Address> members : SubGroups().values())
        {
            // Each list holds at least the member that created it; with the view above the result
            // is [A, B].
            coordinators.add(members.get(0));
        }
        return coordinators;
    }

    /**
     * Delivers the function to one member and returns its answer; an exception it throws reaches
     * the sender.
     */
    public Object SendMessage(Address dest, Function func) throws CacheException
    {
        ClusterService target = null;
        // The destination is looked up in the sender's view; the local address reaches this
        // service's own cache.
        for (ClusterService member : View())
        {
            if (member._localAddress.equals(dest))
            {
                target = member;
            }
        }
        if (target == null)
        {
            throw new SuspectedException("Member " + dest + " is not in the cluster");
        }
        try
        {
            // The function is copied before delivery and the answer after, so neither side can
            // change the other's objects; the handler runs on the caller's thread, outside the
            // group lock, and a value that cannot be serialized fails here.
            return Copy(target._member.HandleClusterMessage(_localAddress, (Function) Copy(func)));
        }
        catch (CacheException e)
        {
            // Cache failures, including those the handler throws, pass unchanged; any other
            // exception becomes OperationFailedException.
            throw e;
        }
        catch (Exception e)
        {
            throw new OperationFailedException(e.getMessage(), e);
        }
    }

    /**
     * Delivers the function to each destination in turn; a member that fails answers with its
     * exception.
     */
    public RspList Broadcast(List dests, Function func)
    {
        RspList rsps = new RspList();
        // Destinations are served one after another in list order; a failure does not stop the
        // rest, and no CacheException leaves this method.
        for (Object dest : dests)
        {
            Object value;
            try
            {
                value = SendMessage((Address) dest, func);
            }
            catch (CacheException e)
            {
                value = e;
            }
            rsps.addRsp(new Rsp((Address) dest, value));
        }
        return rsps;
    }

    /**
     * Delivers the function to every member that stores data. The mode tells how many replies to
     * wait for; every member answers before this returns, so all replies are there.
     */
    public RspList BroadcastToServers(Function func, byte mode)
    {
        ArrayList<Address> servers = new ArrayList<>();
        for (ClusterService member : View())
        {
            // Storage is read from each member's identity at call time.
            if (member._identity.getHasStorage())
            {
                servers.add(member._localAddress);
            }
        }
        return Broadcast(servers, func);
    }

    private static Object Copy(Object value) throws Exception
    {
        // A deep copy through Java serialization: null comes back as null, and every object
        // reached must be Serializable or writeObject throws.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            return in.readObject();
        }
    }
}
