/*
 * Guards a BitSet with the latch's own lock; every status change wakes all waiters, which recheck
 * the bits in a loop. getStatus hands out the BitSet itself, so changes made through it take no
 * lock and wake no waiter.
 */
package Quavora.NCache.Common.Threading;

import Quavora.NCache.Common.DataStructures.BitSet;

/**
 * A status byte whose bits are set and cleared together; callers can wait until any of a set of
 * bits is set.
 */
public class Latch
{
    private final BitSet _status = new BitSet();

    public Latch()
    {
    }

    public Latch(byte initialStatus)
    {
        _status.setData(initialStatus);
    }

    public final BitSet getStatus()
    {
        return _status;
    }

    /**
     * Sets the first bits, clears the second, and wakes every waiter.
     */
    public final synchronized void SetStatusBit(byte bitsToSet, byte bitsToUnset)
    {
        _status.Set(bitsToSet, bitsToUnset);
        notifyAll();
    }

    public final synchronized boolean IsAnyBitsSet(byte mask)
    {
        return _status.IsAnyBitSet(mask);
    }

    public final synchronized boolean AreAllBitsSet(byte mask)
    {
        return _status.IsBitSet(mask);
    }

    public final void WaitForAny(byte mask)
    {
        WaitForAny(mask, 0);
    }

    /**
     * Returns whether one of the bits was set; with a timeout above 0 it gives up after that many
     * milliseconds. An interrupt ends the wait and is kept on the thread.
     */
    public final synchronized boolean WaitForAny(byte mask, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        try
        {
            while (!_status.IsAnyBitSet(mask))
            {
                // Example: with a 100 ms timeout and a wake after 40 ms with no bit set, 60 ms
                // remain and the loop waits again.
                long left = end - System.currentTimeMillis();
                // A timeout of 0 or less never breaks here and waits with no limit.
                if (timeoutMs > 0 && left <= 0)
                {
                    break;
                }
                wait(timeoutMs > 0 ? left : 0);
            }
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        // The final check reports the state at exit, so a timed-out or interrupted wait still
        // returns true if the bit was set meanwhile.
        return _status.IsAnyBitSet(mask);
    }
}
