/*
 * A hint that carries only a connection string and a database cache key; it checks neither and
 * stays routable like the base hint.
 */
package Quavora.NCache.Caching.AutoExpiration;

/**
 * Expires its item when a database row, reached through OleDb, changes.
 */
public class OleDbCacheDependency extends ExpirationHint
{
    private final String _connectionString;
    private final String _dbCacheKey;

    public OleDbCacheDependency(String connectionString, String dbCacheKey)
    {
        _connectionString = connectionString;
        _dbCacheKey = dbCacheKey;
    }

    public String getConnectionString()
    {
        return _connectionString;
    }

    public String getDbCacheKey()
    {
        return _dbCacheKey;
    }
}
