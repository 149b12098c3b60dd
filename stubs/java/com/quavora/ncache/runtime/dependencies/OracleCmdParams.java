// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

import java.io.Serializable;

/**
 * One parameter of an Oracle command: its database type, value and direction.
 */
public class OracleCmdParams implements Serializable
{
    private Object _type;
    private Object _value;
    private OracleParameterDirection _direction;

    public Object getType()
    {
        return _type;
    }

    public void setType(Object value)
    {
        _type = value;
    }

    public Object getValue()
    {
        return _value;
    }

    public void setValue(Object value)
    {
        _value = value;
    }

    public OracleParameterDirection getDirection()
    {
        return _direction;
    }

    public void setDirection(OracleParameterDirection value)
    {
        _direction = value;
    }
}
