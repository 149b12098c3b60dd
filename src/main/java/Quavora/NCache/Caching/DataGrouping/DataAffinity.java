/*
 * Holds a server's own data groups, every group bound anywhere in the cluster and the strict flag,
 * all fixed at construction. The lists are the caller's own, not copies, so changes made to them
 * show here.
 */
package Quavora.NCache.Caching.DataGrouping;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The data groups a server keeps, the groups bound to servers anywhere in the cluster, and
 * whether the server keeps only its own groups (strict).
 */
public class DataAffinity implements Serializable
{
    private final ArrayList _groups;
    private final ArrayList _allBindedGroups;
    private final boolean _strict;

    public DataAffinity(ArrayList groups, ArrayList allBindedGroups, boolean strict)
    {
        _groups = groups;
        _allBindedGroups = allBindedGroups;
        _strict = strict;
    }

    public final ArrayList getGroups()
    {
        return _groups;
    }

    public final ArrayList getAllBindedGroups()
    {
        return _allBindedGroups;
    }

    public final boolean getStrict()
    {
        return _strict;
    }
}
