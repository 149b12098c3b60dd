/*
 * Kinds of dependency hint, stored and read back by DependencyHint serialization.
 */
package Quavora.NCache.Caching.AutoExpiration;

/**
 * The kind of a dependency hint; only the extensible dependency sets one.
 */
public enum ExpirationHintType
{
    ExtensibleDependency
}
