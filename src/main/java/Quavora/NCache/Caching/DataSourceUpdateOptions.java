/*
 * How a data source is updated; only None is defined.
 */
package Quavora.NCache.Caching;

public enum DataSourceUpdateOptions
{
    None
}
