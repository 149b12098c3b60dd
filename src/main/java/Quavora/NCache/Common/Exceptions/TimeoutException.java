/*
 * Signals an unanswered cluster request as a CacheException with a message.
 */
package Quavora.NCache.Common.Exceptions;

import com.quavora.ncache.runtime.exceptions.CacheException;

/**
 * A cluster member did not answer in time.
 */
public class TimeoutException extends CacheException
{
    public TimeoutException(String message)
    {
        super(message);
    }
}
