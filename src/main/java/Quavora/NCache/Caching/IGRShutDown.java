/*
 * The order of calls is WindUpTask first, then WaitForShutDown with a bound in seconds.
 */
package Quavora.NCache.Caching;

/**
 * A task that a graceful shutdown winds up and then waits for.
 */
public interface IGRShutDown
{
    void WindUpTask();

    /**
     * Waits at most interval seconds.
     */
    void WaitForShutDown(long interval);
}
