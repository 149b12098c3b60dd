/*
 * Turns a map of per-node settings into an array of Mapping values, one per entry, in the
 * iteration order of the given map.
 */
package Quavora.NCache.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The "server-ip-mapping" setting: each value is a map with "public-ip" and "public-port", taken in
 * the map's order.
 */
public class ServerMapping
{
    private final Mapping[] _mappingServers;

    public ServerMapping(HashMap properties)
    {
        // The array is sized to the map before filling, and the getter hands out this same array,
        // not a copy.
        _mappingServers = new Mapping[properties.size()];
        int i = 0;
        for (Object value : properties.values())
        {
            Map mapping = (Map) value;
            // A missing or non-numeric "public-port" makes parseInt throw NumberFormatException.
            _mappingServers[i++] = new Mapping((String) mapping.get("public-ip"), Integer.parseInt((String) mapping.get("public-port")));
        }
    }

    public final Mapping[] getMappingServers()
    {
        return _mappingServers;
    }
}
