package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.CacheRuntimeContext;

import java.util.HashMap;

/**
 * The root of the cache hierarchy.
 */
public abstract class CacheBase
{
    private String _name = "";
    protected CacheRuntimeContext _context;

    protected CacheBase(CacheRuntimeContext context)
    {
        _context = context;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String value)
    {
        _name = value;
    }

    public CacheRuntimeContext getContext()
    {
        return _context;
    }

    /**
     * The type registry handed to the serializer; this cache keeps no registered types.
     */
    public HashMap GetTypeInfoMap()
    {
        return null;
    }

    public void dispose()
    {
    }
}
