/*
 * Checks how ClientConfiguration builds its server list. Plain addresses share the given port and
 * are handed out round robin. AddServer skips an address and port already held. A server mapping
 * replaces the plain list.
 */
package Quavora.NCache.BridgeClient.Configuration;

import Quavora.NCache.Config.ServerMapping;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ClientConfigurationTest
{
    @Test
    void ServersShareThePortAndComeRoundRobinWithoutDuplicates()
    {
        ClientConfiguration config = new ClientConfiguration("bridge1", new String[] { "127.0.0.1", "127.0.0.2" }, 9900, null);
        RemoteServer first = config.getNextServer();
        RemoteServer second = config.getNextServer();
        assertEquals("127.0.0.1:9900", Address(first));
        assertEquals("127.0.0.2:9900", Address(second));
        // With two servers, the third call wraps back to the first.
        assertSame(first, config.getNextServer());

        // The loopback address on 9900 is expected to match the first server, so the count stays
        // at 2; port 9901 makes it new.
        config.AddServer(new RemoteServer(InetAddress.getLoopbackAddress(), 9900));
        assertEquals(2, config.getServerCount());
        config.AddServer(new RemoteServer(InetAddress.getLoopbackAddress(), 9901));
        assertEquals(3, config.getServerCount());
    }

    @Test
    void BothMappedServersAreTakenFromTheirPublicAddresses()
    {
        HashMap mappings = new LinkedHashMap();
        mappings.put("node1", Map.of("public-ip", "127.0.0.1", "public-port", "9901"));
        mappings.put("node2", Map.of("public-ip", "127.0.0.2", "public-port", "9902"));
        mappings.put("node3", Map.of("public-ip", "127.0.0.3", "public-port", "9903"));
        // Three mappings are given but two servers are expected, and the listed address "ignored"
        // is not used.
        ClientConfiguration config = new ClientConfiguration("bridge1", new String[] { "ignored" }, 9900, new ServerMapping(mappings));
        assertEquals(2, config.getServerCount());
        assertEquals("127.0.0.1:9901", Address(config.getNextServer()));
        assertEquals("127.0.0.2:9902", Address(config.getNextServer()));
        // The third call wraps back to the first mapped server.
        assertEquals("127.0.0.1:9901", Address(config.getNextServer()));
    }

    private static String Address(RemoteServer server)
    {
        // Formats a server as address:port for comparison.
        return server.getIP().getHostAddress() + ":" + server.getPort();
    }
}
