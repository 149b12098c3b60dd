/*
 * Checks that a remote server looks up the host name or literal address it is built from, that
 * equality depends on both the address and the port, and that sorting servers orders them by their
 * set priority, lowest first.
 */
package Quavora.NCache.BridgeClient.Configuration;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RemoteServerTest
{
    @Test
    void NamesResolveAndServersCompareByAddressPortAndPriority() throws Exception
    {
        // The name is not kept as typed; the cache is expected to report the local host's resolved
        // name instead.
        assertEquals(InetAddress.getLocalHost().getHostName(), new RemoteServer("LocalHost", 9900).getName());
        RemoteServer byName = new RemoteServer("127.0.0.1", 9900);
        assertEquals(InetAddress.getLoopbackAddress(), byName.getIP());
        assertEquals(byName, new RemoteServer(InetAddress.getLoopbackAddress(), 9900));
        assertNotEquals(byName, new RemoteServer(InetAddress.getLoopbackAddress(), 9901));
        assertNotEquals(byName, new RemoteServer("127.0.0.2", 9900));

        List<RemoteServer> servers = new ArrayList<>();
        // Priorities 3, 1 and 2 give ports 9903, 9901 and 9902, so the sorted ports read 9901,
        // 9902, 9903 only if sorting follows priority.
        for (short priority : new short[] { 3, 1, 2 })
        {
            RemoteServer server = new RemoteServer("127.0.0.1", 9900 + priority);
            server.setPriority(priority);
            servers.add(server);
        }
        Collections.sort(servers);
        assertEquals(List.of(9901, 9902, 9903), servers.stream().map(RemoteServer::getPort).toList());
    }
}
