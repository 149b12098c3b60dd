/*
 * Pairs a reply value with the address of the member that sent it; both are fixed at construction
 * and read back as plain objects.
 */
package Quavora.NCache.Cluster.Util;

import Quavora.NCache.Common.Net.Address;

/**
 * One member's reply: its answer, or the exception it failed with.
 */
public class Rsp
{
    private final Address _sender;
    private final Object _value;

    public Rsp(Address sender, Object value)
    {
        _sender = sender;
        _value = value;
    }

    public final Object getSender()
    {
        return _sender;
    }

    public final Object getValue()
    {
        return _value;
    }
}
