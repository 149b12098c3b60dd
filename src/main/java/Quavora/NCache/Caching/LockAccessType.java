/*
 * How a read treats locks; only ignoring them is defined.
 */
package Quavora.NCache.Caching;

public enum LockAccessType
{
    IGNORE_LOCK
}
