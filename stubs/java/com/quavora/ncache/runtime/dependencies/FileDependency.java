// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

import java.util.Date;

/**
 * Depends on files, from startAfter on. Ticks are epoch milliseconds (UTC).
 */
public class FileDependency extends CacheDependency
{
    private final String[] _fileNames;
    private final long _startAfterTicks;

    public FileDependency(String[] fileNames, Date startAfter)
    {
        _fileNames = fileNames;
        _startAfterTicks = startAfter.getTime();
    }

    public String[] getFileNames()
    {
        return _fileNames;
    }

    public long getStartAfterTicks()
    {
        return _startAfterTicks;
    }
}
