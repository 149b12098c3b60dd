// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.exceptions;

public class AggregateException extends CacheException
{
    /**
     * The inner exceptions are not kept: the bridge sends only the message.
     */
    public AggregateException(String message, Throwable[] innerExceptions)
    {
        super(message);
    }
}
