/*
 * Checks that a user-written extensible dependency, wrapped as an expiration hint, is initialized
 * by Reset and reports its changes, and that a changed state survives a compact binary round trip.
 * The test sets Flag's two booleans to steer its initialize and hasChanged answers.
 */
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
        boolean _initialized, _changed;

        public boolean initialize()
        {
            _initialized = true;
            // Returns false once a change is flagged, which is the answer Reset on the
            // deserialized copy gives.
            return !_changed;
        }

        public boolean hasChanged()
        {
            return _changed;
        }
    }

    @Test
    void ResetInitializesTheWrappedDependencyAndAChangeSurvivesSerialization() throws Exception
    {
        Flag dep = new Flag();
        ExtensibleDependency hint = (ExtensibleDependency) DependencyHelper.GetExpirationHint(new CacheDependency(null, null, dep));
        assertTrue(hint.Reset(new CacheRuntimeContext()));
        assertTrue(dep._initialized);
        assertFalse(hint.getHasChanged());

        // Only the wrapped object is changed here, and the hint reflects the change with no call
        // made on it.
        dep._changed = true;
        assertTrue(hint.getHasChanged());
        ExtensibleDependency copy = (ExtensibleDependency) CompactBinaryFormatter.fromByteBuffer(CompactBinaryFormatter.toByteBuffer(hint, ""), null);
        assertTrue(copy.getHasChanged());
        // Reset answers with the wrapped dependency's initialize, not with the base's result.
        assertFalse(copy.Reset(new CacheRuntimeContext()));
    }
}
