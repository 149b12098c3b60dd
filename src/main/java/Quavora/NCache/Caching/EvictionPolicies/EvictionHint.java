package Quavora.NCache.Caching.EvictionPolicies;

import java.io.Serializable;

/**
 * What an eviction policy keeps about an item; it travels with the item.
 */
public class EvictionHint implements Serializable
{
}
