// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.bridge;

/**
 * One version of an item as a conflict resolver sees it; this replacement's callers read only its
 * version.
 */
public class ProviderBridgeItem
{
    private final String _key;
    private final Object _value;
    private final BridgeItemOpCodes _opCode;
    private final BridgeItemVersion _version;

    public ProviderBridgeItem(String key, Object value, BridgeItemOpCodes opCode, BridgeItemVersion version)
    {
        _key = key;
        _value = value;
        _opCode = opCode;
        _version = version;
    }

    public final BridgeItemVersion getBridgeItemVersion()
    {
        return _version;
    }
}
