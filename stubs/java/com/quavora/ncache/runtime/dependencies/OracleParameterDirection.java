// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

/**
 * A parameter's direction; it travels as its ordinal.
 */
public enum OracleParameterDirection
{
    Input,
    Output,
    InputOutput,
    ReturnValue;

    public static OracleParameterDirection getOracleParameterDirection(int ordinal)
    {
        return values()[ordinal];
    }
}
