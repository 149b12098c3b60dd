/*
 * Adapts a runtime ExtensibleDependency into a cache-side DependencyHint by holding it and
 * forwarding initialization and change checks to it. Reset runs the base reset before initialize,
 * whose result becomes the return value. Serialization writes the base state and then the wrapped
 * object, and deserialization reads them back in that same order.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.ncache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.io.Serializable;

public class ExtensibleDependency extends DependencyHint implements ICompactSerializable, Serializable
{

    private com.quavora.ncache.runtime.dependencies.ExtensibleDependency _extDependency;

    /**
     * The wrapped dependency stays null until deserialize fills it.
     */
    public ExtensibleDependency()
    {
        _hintType = ExpirationHintType.ExtensibleDependency;
    }

    public ExtensibleDependency(com.quavora.ncache.runtime.dependencies.ExtensibleDependency extDependency)
    {
        _hintType = ExpirationHintType.ExtensibleDependency;
        _extDependency = extDependency;
    }

    @Override
    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException
    {
        super.Reset(context);
        return _extDependency.initialize();
    }

    @Override
    public boolean getHasChanged()
    {
        return _extDependency.hasChanged();
    }

    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException
    {
        super.deserialize(reader);
        Object value = reader.readObject();
        // An object of any other type is stored as null instead of failing the cast.
        _extDependency = (com.quavora.ncache.runtime.dependencies.ExtensibleDependency) (value instanceof com.quavora.ncache.runtime.dependencies.ExtensibleDependency ? value : null);
    }

    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException
    {
        super.serialize(writer);
        writer.writeObject(_extDependency);
    }
}
