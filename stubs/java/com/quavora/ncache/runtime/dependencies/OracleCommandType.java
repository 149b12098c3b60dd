// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

public enum OracleCommandType
{
    Text(1),
    StoredProcedure(2);

    private final int _value;

    OracleCommandType(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public static OracleCommandType getOracleCommandType(int value)
    {
        for (OracleCommandType type : values())
        {
            if (type._value == value)
            {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown command type " + value);
    }
}
