/*
 * Runs each added task on one shared daemon thread after its interval, then schedules it again
 * once Run returns, so each gap runs from the end of one run to the start of the next. Cancel
 * stops further runs; dispose stops the thread and drops pending runs.
 */
package Quavora.NCache.Common.Threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on one background thread, each again after its own interval until it is cancelled.
 */
public class TimeScheduler
{
    /**
     * A task the scheduler runs every interval until it is cancelled.
     */
    public abstract static class Task
    {
        private final long _interval;
        private volatile boolean _cancelled;

        protected Task(long intervalMs)
        {
            _interval = intervalMs;
        }

        public final void Cancel()
        {
            _cancelled = true;
        }

        public final boolean IsCancelled()
        {
            return _cancelled;
        }

        public final long GetNextInterval()
        {
            return _interval;
        }

        public abstract void Run();
    }

    private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor(r ->
    {
        Thread thread = new Thread(r, "TimeScheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void AddTask(Task task)
    {
        // The first run comes one interval after the task is added, not at once.
        Schedule(task);
    }

    private void Schedule(Task task)
    {
        if (task.IsCancelled() || _executor.isShutdown())
        {
            return;
        }
        _executor.schedule(() ->
        {
            // A task cancelled while waiting is skipped and not rescheduled.
            if (!task.IsCancelled())
            {
                try
                {
                    task.Run();
                }
                finally
                {
                    // Rescheduling sits in finally, so a Run that throws is still scheduled again;
                    // its exception ends in the discarded future.
                    Schedule(task);
                }
            }
        }, task.GetNextInterval(), TimeUnit.MILLISECONDS);
    }

    public void dispose()
    {
        _executor.shutdownNow();
    }
}
