/*
 * Collects Rsp replies in an ArrayList in the order they are added and gives them back by
 * position.
 */
package Quavora.NCache.Cluster.Util;

import java.util.ArrayList;

/**
 * The replies to one broadcast, in the order the members were asked.
 */
public class RspList
{
    private final ArrayList<Rsp> _rsps = new ArrayList<>();

    public final void addRsp(Rsp rsp)
    {
        _rsps.add(rsp);
    }

    public final int size()
    {
        return _rsps.size();
    }

    public final Object elementAt(int index)
    {
        // An index outside 0 to size()-1 throws IndexOutOfBoundsException.
        return _rsps.get(index);
    }
}
