package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;
import com.quavora.ncache.runtime.dependencies.CacheDependency;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ExtensibleDependencyTest
{
    static class Flag extends com.quavora.ncache.runtime.dependencies.ExtensibleDependency
    {
        boolean initialized, changed;

        public boolean initialize()
        {
            initialized = true;
            return !changed;
        }

        public boolean hasChanged()
        {
            return changed;
        }
    }

    @Test
    void resetInitializesTheWrappedDependencyAndAChangeSurvivesSerialization() throws Exception
    {
        Flag dep = new Flag();
        ExtensibleDependency hint = (ExtensibleDependency) DependencyHelper.GetExpirationHint(new CacheDependency(null, null, dep));
        assertTrue(hint.Reset(new CacheRuntimeContext()));
        assertTrue(dep.initialized);
        assertFalse(hint.getHasChanged());

        dep.changed = true;
        assertTrue(hint.getHasChanged());
        ExtensibleDependency copy = (ExtensibleDependency) CompactBinaryFormatter.fromByteBuffer(CompactBinaryFormatter.toByteBuffer(hint, ""), null);
        assertTrue(copy.getHasChanged());
        // Reset answers with the wrapped dependency's initialize, not with the base's result.
        assertFalse(copy.Reset(new CacheRuntimeContext()));
    }
}
