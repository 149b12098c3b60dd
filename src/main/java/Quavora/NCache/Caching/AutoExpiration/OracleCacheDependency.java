/*
 * A hint that carries what an Oracle command needs: the connection string, the query text, the
 * command type and the parameters by name. It checks none of them and stays routable like the base
 * hint.
 */
package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.ncache.runtime.dependencies.OracleCommandType;

import java.util.Map;

/**
 * Expires its item when the result of an Oracle command changes. The parameters keep the order of
 * the given map.
 */
public class OracleCacheDependency extends ExpirationHint
{
    private final String _connectionString;
    private final String _queryString;
    private final OracleCommandType _commandType;
    /**
     * Maps a parameter name to its parameter.
     */
    private final Map<String, OracleCommandParams> _commandParams;

    public OracleCacheDependency(String connectionString, String queryString, OracleCommandType commandType, Map<String, OracleCommandParams> commandParams)
    {
        _connectionString = connectionString;
        _queryString = queryString;
        _commandType = commandType;
        // Keeps the caller's map itself, so its iteration order and any later change to it are
        // what getCommandParams returns.
        _commandParams = commandParams;
    }

    public String getConnectionString()
    {
        return _connectionString;
    }

    public String getQueryString()
    {
        return _queryString;
    }

    public OracleCommandType getCommandType()
    {
        return _commandType;
    }

    public Map<String, OracleCommandParams> getCommandParams()
    {
        return _commandParams;
    }
}
