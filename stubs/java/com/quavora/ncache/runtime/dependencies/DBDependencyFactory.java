// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

public class DBDependencyFactory
{
    public static CacheDependency CreateOleDbCacheDependency(String connectionString, String dbCacheKey)
    {
        return new DBCacheDependency(DBCacheDependency.DBDependencyType.OleDbCacheDependency, connectionString, dbCacheKey);
    }
}
