/*
 * Maps stream modes to fixed numbers kept in each constant, so reordering is harmless; forValue
 * searches the constants and rejects unknown numbers with IllegalArgumentException.
 */
package Quavora.NCache.Common.Enum;

/**
 * How a stream is opened; it travels as its value.
 */
public enum StreamModes
{
    Read(0),
    Write(1);

    private final int _value;

    StreamModes(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    public static StreamModes forValue(int value)
    {
        for (StreamModes mode : values())
        {
            if (mode._value == value)
            {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown stream mode " + value);
    }
}
