/*
 * Resolves a named cache section to its scheme in two lookups. The section's "class" value is read
 * first, and that value is then used as a key into the cache classes.
 */
package Quavora.NCache.Config;

import com.quavora.ncache.runtime.exceptions.ConfigurationException;

import java.util.Map;

public final class ConfigHelper
{
    /**
     * The scheme of the cache that the named section of the properties refers to by its "class"
     * key, taken from the cache classes: for example properties {"internal-cache": {"class":
     * "front"}} and classes {"front": {"type": "local-cache"}} give {"type": "local-cache"}.
     */
    public static Map GetCacheScheme(Map cacheClasses, Map properties, String name) throws ConfigurationException
    {
        Object section = properties.get(name);
        // A section that is not a map, a null class table, or a class that is missing or not a map
        // all leave scheme null and end at the exception.
        Object scheme = section instanceof Map && cacheClasses != null ? cacheClasses.get(((Map) section).get("class")) : null;
        if (!(scheme instanceof Map))
        {
            throw new ConfigurationException("Cannot find cache class for '" + name + "'");
        }
        return (Map) scheme;
    }
}
