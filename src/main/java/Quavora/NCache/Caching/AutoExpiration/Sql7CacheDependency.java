/*
 * A hint that carries a connection string and the primary key of the row it watches; it checks
 * neither and stays routable.
 */
package Quavora.NCache.Caching.AutoExpiration;

/**
 * Expires its item when a SQL Server row, given by its primary key, changes.
 */
public class Sql7CacheDependency extends ExpirationHint
{
    private final String _connectionString;
    private final String _primaryKey;

    public Sql7CacheDependency(String connectionString, String primaryKey)
    {
        _connectionString = connectionString;
        _primaryKey = primaryKey;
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
