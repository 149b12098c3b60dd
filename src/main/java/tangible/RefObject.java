/*
 * Mutable generic holder whose public field carries a value into a call and back out.
 */
package tangible;

/**
 * Stands in for a by-reference argument: the callee reads and replaces argvalue.
 */
public final class RefObject<T>
{
    public T argvalue;

    public RefObject(T refarg)
    {
        argvalue = refarg;
    }
}
