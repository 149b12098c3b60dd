// Replacement for the maker's runtime library, which cannot be had: a small stand-in written from its callers.
package com.quavora.ncache.runtime.dependencies;

/**
 * A dependency the user writes: the cache initializes it when the item is added and asks it
 * whether it has changed. Subclasses travel through Java serialization.
 */
public abstract class ExtensibleDependency extends CacheDependency
{
    public abstract boolean initialize();

    public abstract boolean hasChanged();
}
