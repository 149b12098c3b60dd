/*
 * One serializable parameter of an Oracle command: an untyped type and value and an int direction,
 * all fixed at construction.
 */
package Quavora.NCache.Caching.AutoExpiration;

import java.io.Serializable;

/**
 * One parameter of an Oracle dependency's command. The direction is the ordinal of the runtime
 * OracleParameterDirection.
 */
public class OracleCommandParams implements Serializable
{
    private final Object _type;
    private final Object _value;
    /**
     * Stored as an ordinal, so reordering that enum's constants changes what a stored number
     * means.
     */
    private final int _direction;

    public OracleCommandParams(Object type, Object value, int direction)
    {
        _type = type;
        _value = value;
        _direction = direction;
    }

    public Object getType()
    {
        return _type;
    }

    public Object getValue()
    {
        return _value;
    }

    public int getDirection()
    {
        return _direction;
    }
}
