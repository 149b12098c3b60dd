// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.bridge;

/**
 * The operation that brought a bridge item; the files name none, so only Update is kept.
 */
public enum BridgeItemOpCodes
{
    Update
}
