// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

import java.util.Map;

/**
 * Depends on the result of an Oracle command. The parameters keep the order of the given map.
 */
public class OracleCacheDependency extends CacheDependency
{
    private final String _connectionString;
    private final String _commandText;
    private final OracleCommandType _commandType;
    private final Map<String, OracleCmdParams> _commandParams;

    public OracleCacheDependency(String connectionString, String commandText, OracleCommandType commandType, Map<String, OracleCmdParams> commandParams)
    {
        _connectionString = connectionString;
        _commandText = commandText;
        _commandType = commandType;
        _commandParams = commandParams;
    }

    public String getConnectionString()
    {
        return _connectionString;
    }

    public String getCommandText()
    {
        return _commandText;
    }

    public OracleCommandType getCommandType()
    {
        return _commandType;
    }

    public Map<String, OracleCmdParams> getCommandParams()
    {
        return _commandParams;
    }
}
