/*
 * A single-thread executor runs jobs in submission order, and a main-looper Handler delivers each
 * result. One volatile flag, which jobs read through the shared JobContext, is checked before a
 * job starts and again on the UI thread before delivery.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the reader's page jobs one at a time off the UI thread and hands each result to its
 * listener on the UI thread. After shutdown no result is delivered: the queued jobs with a
 * listener are dropped, those run for their side effects still run and see isCancelled() true.
 */
public class JobPool {

    public interface Job<T> {
        T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
    }

    public interface JobListener<T> {
        void onJobDone(T result);
    }

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private final JobContext context = new JobContext() {
        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    };

    /**
     * A null listener runs the job for its side effects only.
     */
    public <T> void submit(final Job<T> job, final JobListener<T> listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The check happens when the job reaches the worker, not at submit, so a job
                // queued before shutdown is dropped here.
                if (cancelled && listener != null) {
                    return;
                }
                final T result = job.run(context);
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because shutdown can happen while the job runs or
                            // while the post waits in the queue.
                            if (!cancelled) {
                                listener.onJobDone(result);
                            }
                        }
                    });
                }
            }
        });
    }

    public void shutdown() {
        cancelled = true;
        // The executor finishes what is queued but refuses new work, so a submit after this throws
        // RejectedExecutionException.
        executor.shutdown();
    }
}
