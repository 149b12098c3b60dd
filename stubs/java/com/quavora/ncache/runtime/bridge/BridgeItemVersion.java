// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.bridge;

/**
 * How an item's bridge time stamp compares with that of the item it is judged against.
 */
public enum BridgeItemVersion
{
    OLD,
    LATEST,
    SAME
}
