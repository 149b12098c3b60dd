// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.exceptions;

public class CacheException extends Exception
{
    public CacheException()
    {
    }

    public CacheException(String message)
    {
        super(message);
    }

    public CacheException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CacheException(Throwable cause)
    {
        super(cause);
    }
}
