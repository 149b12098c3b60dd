/*
 * Wraps a value that has callbacks; CacheEntry.getSize unwraps it once to reach the value.
 */
package Quavora.NCache.Caching;

import java.io.Serializable;

/**
 * Wraps a cached value that has callbacks registered with it.
 */
public class CallbackEntry implements Serializable
{
    private final Object _value;

    public CallbackEntry(Object value)
    {
        _value = value;
    }

    public final Object getValue()
    {
        return _value;
    }
}
