/*
 * Runs a job on a shared thread pool and delivers its outcome to the main thread in a fixed order.
 * It holds its owner only through a weak reference, so a pending job does not keep that owner
 * alive. The callbacks still run after the owner is collected, so each should check getFragment
 * for null.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background job held by its owner (a fragment, an activity or a page), which it keeps only
 * weakly. {@link #doInBackground} runs off the UI thread; then, on the UI thread,
 * {@link #onSyncDone}, then {@link #onPostExecute} with the result or {@link #onError} with what
 * it threw, and last {@link #onAfterExecute}.
 *
 * @param <T> the owner's type, as {@link #getFragment} returns it
 * @param <R> the result's type
 */
public abstract class AsyncTaskBase<T, R> {

    /**
     * A cached pool: each job takes an idle thread or a new one, so jobs run in parallel, with no
     * queue limit and in no set order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every callback runs on the UI thread whatever thread called
     * execute.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final WeakReference<Object> owner;

    public AsyncTaskBase(Object owner) {
        this.owner = new WeakReference<Object>(owner);
    }

    /** The owner, or null once it is gone. */
    @SuppressWarnings("unchecked")
    public T getFragment() {
        return (T) owner.get();
    }

    public abstract R doInBackground(Object... params) throws Exception;

    public void onSyncDone() {
    }

    public void onPostExecute(R result) {
    }

    public void onError(Throwable error) {
    }

    public void onAfterExecute() {
    }

    public void execute(final Object... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                R result = null;
                Throwable failure = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    failure = t;
                }
                final R finalResult = result;
                final Throwable finalFailure = failure;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // onSyncDone runs first on every outcome, success or failure.
                            onSyncDone();
                            if (finalFailure == null) {
                                onPostExecute(finalResult);
                            } else {
                                onError(finalFailure);
                            }
                        } finally {
                            // In finally, so onAfterExecute runs even when onPostExecute or
                            // onError throws; that exception still propagates after it.
                            onAfterExecute();
                        }
                    }
                });
            }
        });
    }
}
