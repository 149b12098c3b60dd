/*
 * Wraps a ReentrantReadWriteLock and exposes only its writer side, which the same thread may take
 * again. Each AcquireWriterLock needs one matching ReleaseWriterLock on the same thread, or
 * unlocking throws IllegalMonitorStateException.
 */
package Quavora.NCache.Common.Util;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A reentrant reader/writer lock: the thread that holds the writer lock may take it again.
 */
public class ReaderWriterLock
{
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    public final void AcquireWriterLock()
    {
        _lock.writeLock().lock();
    }

    public final void ReleaseWriterLock()
    {
        _lock.writeLock().unlock();
    }
}
