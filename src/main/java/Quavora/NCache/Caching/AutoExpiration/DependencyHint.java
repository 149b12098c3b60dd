/*
 * Base for hints that expire their item on an outside change: a subclass reports the change
 * through getHasChanged, and Reset runs when the item is placed. The hint type is the only state
 * that serialize writes and deserialize reads.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;

/**
 * A hint that expires its item when something it depends on changes.
 */
public abstract class DependencyHint extends ExpirationHint
{
    /**
     * Null until set or read back; ExtensibleDependency is the enum's only value.
     */
    protected ExpirationHintType _hintType;

    /**
     * Called when the item is placed in the cache; the base hint has nothing to prepare.
     */
    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException
    {
        return true;
    }

    public abstract boolean getHasChanged();

    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException
    {
        // Must read exactly the one object that serialize writes, or a subclass that reads further
        // falls out of step with the stream.
        _hintType = (ExpirationHintType) reader.readObject();
    }

    public void serialize(NCacheObjectOutput writer) throws IOException
    {
        writer.writeObject(_hintType);
    }
}
