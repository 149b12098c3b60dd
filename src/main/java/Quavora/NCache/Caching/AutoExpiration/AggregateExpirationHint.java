/*
 * Groups several expiration hints for one item and reports the item routable only while every
 * grouped hint is.
 */
package Quavora.NCache.Caching.AutoExpiration;

import java.util.ArrayList;

/**
 * Several hints for one item, kept in the order they were added.
 */
public class AggregateExpirationHint extends ExpirationHint
{
    private final ArrayList<ExpirationHint> _hints = new ArrayList<ExpirationHint>();

    public AggregateExpirationHint()
    {
    }

    public void Add(ExpirationHint hint)
    {
        _hints.add(hint);
    }

    public ExpirationHint[] getHints()
    {
        // Builds a new array on each call, so changing it does not touch the list of hints.
        return _hints.toArray(new ExpirationHint[0]);
    }

    /**
     * The aggregate depends on the local node as soon as one of its hints does.
     */
    @Override
    public boolean getIsRoutable()
    {
        // An empty aggregate has nothing that says no, so it is routable; a single FileDependency
        // among three hints makes the whole aggregate not routable.
        for (ExpirationHint hint : _hints)
        {
            if (!hint.getIsRoutable())
            {
                return false;
            }
        }
        return true;
    }
}
