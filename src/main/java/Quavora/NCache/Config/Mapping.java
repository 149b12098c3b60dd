/*
 * Immutable pair of a public address string and a port, set once in the constructor and read back
 * through two getters.
 */
package Quavora.NCache.Config;

/**
 * The public address and port at which a bridge server is reached.
 */
public class Mapping
{
    private final String _publicIP;
    private final int _publicPort;

    public Mapping(String publicIP, int publicPort)
    {
        _publicIP = publicIP;
        _publicPort = publicPort;
    }

    public final String getPublicIP()
    {
        return _publicIP;
    }

    public final int getPublicPort()
    {
        return _publicPort;
    }
}
