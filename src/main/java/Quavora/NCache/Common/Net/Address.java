/*
 * Identifies a member by host and port; the same host and port make equal addresses, and hashCode
 * agrees with that.
 */
package Quavora.NCache.Common.Net;

import java.io.Serializable;

/**
 * A cluster member's address: host and port.
 */
public class Address implements Serializable
{
    private final String _host;
    private final int _port;

    public Address(String host, int port)
    {
        _host = host;
        _port = port;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Address && ((Address) obj)._port == _port && ((Address) obj)._host.equals(_host);
    }

    @Override
    public int hashCode()
    {
        // A null host throws NullPointerException.
        return _host.hashCode() * 31 + _port;
    }

    @Override
    public String toString()
    {
        // Example: host "a" and port 80 print as a:80.
        return _host + ":" + _port;
    }
}
