/*
 * The port and address on which a cache server takes its client connections.
 */
package Quavora.NCache.Caching;

import java.net.InetAddress;

/**
 * The endpoint on which the cache server takes its clients; the cache server implements it.
 */
public interface CacheRenderer
{
    int getPort();

    InetAddress getIPAddress();
}
