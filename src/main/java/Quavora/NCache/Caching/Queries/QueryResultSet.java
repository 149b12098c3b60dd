package Quavora.NCache.Caching.Queries;

/**
 * The result of a search; no cache here answers searches yet.
 */
public class QueryResultSet
{
}
