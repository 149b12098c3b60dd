/*
 * The group and sub group of one item, fixed at construction; nothing checks them, so either may
 * be null.
 */
package Quavora.NCache.Caching.DataGrouping;

import java.io.Serializable;

/**
 * The data group and sub group an item belongs to.
 */
public class GroupInfo implements Serializable
{
    private final String _group;
    private final String _subGroup;

    public GroupInfo(String group, String subGroup)
    {
        _group = group;
        _subGroup = subGroup;
    }

    public final String getGroup()
    {
        return _group;
    }

    public final String getSubGroup()
    {
        return _subGroup;
    }
}
