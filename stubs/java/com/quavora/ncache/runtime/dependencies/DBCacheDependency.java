// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

/**
 * Depends on a database row, reached by a connection string and a primary key.
 */
public class DBCacheDependency extends CacheDependency
{
    public enum DBDependencyType
    {
        OleDbCacheDependency,
        SqlCacheDependency
    }

    private final DBDependencyType _type;
    private final String _connectionString;
    private final String _primaryKey;

    public DBCacheDependency(DBDependencyType type, String connectionString, String primaryKey)
    {
        _type = type;
        _connectionString = connectionString;
        _primaryKey = primaryKey;
    }

    public DBDependencyType getDBDependencyType()
    {
        return _type;
    }

    public String getConnectionString()
    {
        return _connectionString;
    }

    public String getPrimaryKey()
    {
        return _primaryKey;
    }
}
