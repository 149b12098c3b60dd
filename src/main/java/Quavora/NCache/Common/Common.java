/*
 * Provides casting that returns null instead of throwing: a value of the wrong type, or null,
 * yields null.
 */
package Quavora.NCache.Common;

/**
 * Casts for values read back from the compact serializer.
 */
public class Common
{
    /**
     * A read value as the given type, or null when it is not one.
     */
    public static <T> T readAs(Object value, Class<T> type)
    {
        return as(value, type);
    }

    /**
     * Like C#'s "as": the object as the given type, or null when it is not one.
     */
    public static <T> T as(Object value, Class<T> type)
    {
        // Example: as(5, String.class) returns null; as("a", Object.class) returns "a".
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
