/*
 * Static string test that is true for null and for zero length, so blanks count as non-empty.
 */
package tangible;

public final class DotNetToJavaStringHelper
{
    private DotNetToJavaStringHelper()
    {
    }

    public static boolean isNullOrEmpty(String string)
    {
        return string == null || string.isEmpty();
    }
}
