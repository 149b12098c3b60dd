/*
 * Wraps Object wait and notifyAll for code that holds obj's lock; without the lock these calls
 * throw IllegalMonitorStateException.
 */
package Quavora.NCache.Common.Threading;

/**
 * Monitor operations on an object whose lock the caller already holds (synchronized(obj)).
 */
public final class Monitor
{
    private Monitor()
    {
    }

    /**
     * Wakes the threads waiting on obj.
     */
    public static void pulse(Object obj)
    {
        obj.notifyAll();
    }

    /**
     * Gives up obj's lock until pulsed.
     */
    public static void wait(Object obj) throws InterruptedException
    {
        obj.wait();
    }

    /**
     * Returns false when the timeout passed with no pulse.
     */
    public static boolean wait(Object obj, long timeoutMs) throws InterruptedException
    {
        long start = System.nanoTime();
        obj.wait(timeoutMs);
        // Infers a pulse from elapsed time: with 200 ms, a wake after 50 ms gives true, and one at
        // 200 ms gives false.
        return System.nanoTime() - start < timeoutMs * 1000000L;
    }
}
