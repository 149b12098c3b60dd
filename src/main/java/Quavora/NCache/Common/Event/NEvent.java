/*
 * Keeps a set of listeners for one named event and calls each with the same arguments, either on
 * the caller's thread or on a single daemon thread created on first use. Notify logs failures and
 * hands them back as unchecked exceptions, which only the synchronous path throws.
 */
package Quavora.NCache.Common.Event;

import Quavora.NCache.Common.Logger.ILogger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named event with many listeners. Fired asynchronously, the listeners run one event after the
 * other on the event's own thread, so a listener may wait on the thread that fired it.
 */
public class NEvent
{
    private final String _name;
    private final ILogger _ncacheLog;
    /**
     * Because the set is concurrent, adding the same listener twice keeps one copy, and firing
     * iterates without ConcurrentModificationException while listeners change.
     */
    private final Set<NEventStart> _listeners = ConcurrentHashMap.newKeySet();
    private ExecutorService _executor;

    public NEvent(String name, ILogger log)
    {
        _name = name;
        _ncacheLog = log;
    }

    public final void addNEventListners(NEventStart start, NEventEnd end)
    {
        // end is accepted but not stored.
        _listeners.add(start);
    }

    /**
     * A null listener is ignored.
     */
    public final void removeNEventListners(NEventStart start)
    {
        if (start != null)
        {
            _listeners.remove(start);
        }
    }

    /**
     * Each listener's hanleEvent receives args. A listener that throws is logged; fired
     * synchronously, its failure is also rethrown unchecked.
     */
    public final void fireEvents(boolean async, Object[] args)
    {
        for (NEventStart listener : _listeners)
        {
            if (async)
            {
                // Each listener becomes its own task on the single thread, so tasks run one at a
                // time in submission order; the failure Notify returns is dropped here.
                getExecutor().execute(() -> Notify(listener, args));
            }
            else
            {
                RuntimeException failure = Notify(listener, args);
                if (failure != null)
                {
                    // The first failing listener ends the loop, so listeners not yet reached are
                    // not called for this event.
                    throw failure;
                }
            }
        }
    }

    private RuntimeException Notify(NEventStart listener, Object[] args)
    {
        try
        {
            listener.hanleEvent(args);
            return null;
        }
        catch (Exception e)
        {
            if (_ncacheLog != null && _ncacheLog.getIsErrorEnabled())
            {
                _ncacheLog.Error("NEvent." + _name, e.toString());
            }
            return new RuntimeException(e);
        }
    }

    private synchronized ExecutorService getExecutor()
    {
        if (_executor == null)
        {
            // The thread is a daemon, so pending events do not keep the JVM running.
            _executor = Executors.newSingleThreadExecutor(r ->
            {
                Thread thread = new Thread(r, _name);
                thread.setDaemon(true);
                return thread;
            });
        }
        return _executor;
    }
}
