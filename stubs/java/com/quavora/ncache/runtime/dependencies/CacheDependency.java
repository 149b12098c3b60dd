// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A cache item's dependency. A plain CacheDependency is a container of other dependencies.
 */
public class CacheDependency implements Serializable
{
    private final ArrayList<CacheDependency> _dependencies = new ArrayList<CacheDependency>();

    public CacheDependency()
    {
    }

    /**
     * Holds a file dependency on fileNames and a key dependency on cacheKeys, each starting now,
     * and dependency; null arguments are left out.
     */
    public CacheDependency(String[] fileNames, String[] cacheKeys, CacheDependency dependency)
    {
        if (fileNames != null)
        {
            _dependencies.add(new FileDependency(fileNames, new Date()));
        }
        if (cacheKeys != null)
        {
            _dependencies.add(new KeyDependency(cacheKeys, new Date()));
        }
        if (dependency != null)
        {
            _dependencies.add(dependency);
        }
    }

    public List<CacheDependency> getDependencies()
    {
        return _dependencies;
    }
}
