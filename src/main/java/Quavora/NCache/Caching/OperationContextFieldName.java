/*
 * The names of the values an operation context can hold.
 */
package Quavora.NCache.Caching;

public enum OperationContextFieldName
{
    OperationType
}
