/*
 * A cache exception for state transfer failures that carries only a message.
 */
package Quavora.NCache.Caching.Exceptions;

import com.quavora.ncache.runtime.exceptions.CacheException;

public class StateTransferException extends CacheException
{
    public StateTransferException(String message)
    {
        super(message);
    }
}
