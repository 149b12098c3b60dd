/*
 * Base of every expiration hint; a hint is routable unless its subclass overrides getIsRoutable to
 * answer false.
 */
package Quavora.NCache.Caching.AutoExpiration;

import java.io.Serializable;

/**
 * The root of the expiration hints and dependencies.
 */
public abstract class ExpirationHint implements Serializable
{
    /**
     * Whether the hint can be handed to another node; a hint that depends on the local node is not.
     */
    public boolean getIsRoutable()
    {
        return true;
    }
}
