// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.exceptions;

public class GeneralFailureException extends CacheException
{
    public GeneralFailureException(String message)
    {
        super(message);
    }
}
