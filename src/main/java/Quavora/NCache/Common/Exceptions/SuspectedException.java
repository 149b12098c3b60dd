/*
 * Signals a departed cluster target as a CacheException carrying only a message.
 */
package Quavora.NCache.Common.Exceptions;

import com.quavora.ncache.runtime.exceptions.CacheException;

/**
 * The cluster member a message was meant for is gone.
 */
public class SuspectedException extends CacheException
{
    public SuspectedException(String message)
    {
        super(message);
    }
}
