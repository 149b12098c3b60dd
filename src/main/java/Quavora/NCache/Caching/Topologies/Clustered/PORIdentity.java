/*
 * Adds nothing to NodeIdentity; it only gives partition-of-replicas members their own identity
 * type.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import java.net.InetAddress;

/**
 * The identity of a partition-of-replicas member.
 */
public class PORIdentity extends NodeIdentity
{
    public PORIdentity(boolean hasStorage, int rendererPort, InetAddress rendererAddress)
    {
        super(hasStorage, rendererPort, rendererAddress);
    }
}
