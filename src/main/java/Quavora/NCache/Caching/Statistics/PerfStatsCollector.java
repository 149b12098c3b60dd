package Quavora.NCache.Caching.Statistics;

/**
 * The performance counters of a cache. The bridge replicator only declares a field of this type and
 * records nothing in it.
 */
public class PerfStatsCollector
{
}
