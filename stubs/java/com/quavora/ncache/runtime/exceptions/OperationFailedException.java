// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.exceptions;

public class OperationFailedException extends CacheException
{
    public OperationFailedException(String message)
    {
        super(message);
    }

    public OperationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public OperationFailedException(Throwable cause)
    {
        super(cause);
    }
}
