/*
 * A hint that keeps file names and a start time, and is never routable, since the files belong to
 * this node.
 */
package Quavora.NCache.Caching.AutoExpiration;

import java.util.Date;

/**
 * Expires its item when one of the files changes, from startAfter on (ticks: epoch milliseconds).
 */
public class FileDependency extends ExpirationHint
{
    private final String[] _fileNames;
    private final long _startAfterTicks;

    public FileDependency(String[] fileNames, Date startAfter)
    {
        _fileNames = fileNames;
        // Keeps only the epoch milliseconds of startAfter; a null date throws NullPointerException
        // here.
        _startAfterTicks = startAfter.getTime();
    }

    public String[] getfileNames()
    {
        // Returns the caller's own array, not a copy.
        return _fileNames;
    }

    public long getStartAfterTicks()
    {
        return _startAfterTicks;
    }

    /**
     * The files are those of the local node.
     */
    @Override
    public boolean getIsRoutable()
    {
        return false;
    }
}
