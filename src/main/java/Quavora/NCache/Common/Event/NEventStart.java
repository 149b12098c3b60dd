/*
 * Defines the callback NEvent runs; NEvent ignores its return value.
 */
package Quavora.NCache.Common.Event;

/**
 * A listener of an NEvent; it receives the arguments the event is fired with.
 */
public interface NEventStart
{
    Object hanleEvent(Object... obj) throws Exception;
}
