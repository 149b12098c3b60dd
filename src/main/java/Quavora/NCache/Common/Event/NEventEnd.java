package Quavora.NCache.Common.Event;

/**
 * The end listener that may be registered beside an NEventStart; every caller here passes null,
 * and NEvent calls none.
 */
public interface NEventEnd
{
}
