/*
 * The value is the declaration position, so inserting or reordering constants changes what
 * travels; forValue outside 0 to 3 throws ArrayIndexOutOfBoundsException.
 */
package Quavora.NCache.Common.Enum;

/**
 * The role a bridge gives a replicator. A replicator status event carries getValue(): Active 0,
 * Passive 1, Disconnected 2, Connected 3.
 */
public enum BridgeReplicatorRole
{
    Active,
    Passive,
    Disconnected,
    Connected;

    public int getValue()
    {
        return ordinal();
    }

    public static BridgeReplicatorRole forValue(int value)
    {
        return values()[value];
    }
}
