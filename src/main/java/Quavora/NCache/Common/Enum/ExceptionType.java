/*
 * forValue maps by declaration position, so the constant order must match the protocol; an unknown
 * number throws ArrayIndexOutOfBoundsException.
 */
package Quavora.NCache.Common.Enum;

/**
 * The kinds of failure a bridge reports; the numbers are those of the protocol's exception type.
 */
public enum ExceptionType
{
    OPERATIONFAILED,
    AGGREGATE,
    CONFIGURATION,
    GENERALFAILURE,
    NOTSUPPORTED,
    SECURITY;

    public static ExceptionType forValue(int value)
    {
        return values()[value];
    }
}
