/*
 * The kinds of operation an operation context can name.
 */
package Quavora.NCache.Caching;

public enum OperationContextOperationType
{
    CacheOperation
}
