/*
 * Handles the AsyncTaskLoader cursor lifecycle. The last delivered cursor is cached, delivered
 * again on start, and closed on reset or when a newer one replaces it. Loads run on the loader's
 * background thread, and a cancelled result is closed rather than delivered.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a cursor with {@link #loadCursor} off the UI thread. What it throws goes to
 * {@link #onError} on the UI thread and the load delivers null. A delivered cursor replaces and
 * closes the previous one.
 */
public abstract class FragmentCursorLoader extends AsyncTaskLoader<Cursor> {

    /**
     * Bound to the main looper so onError runs on the UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private Cursor cursor;

    public FragmentCursorLoader(Context context) {
        super(context);
    }

    public abstract Cursor loadCursor() throws Exception;

    /**
     * Does nothing by default, so errors are dropped unless a subclass overrides it.
     */
    public void onError(Throwable error) {
    }

    @Override
    public Cursor loadInBackground() {
        try {
            Cursor result = loadCursor();
            if (result != null) {
                // getCount makes the cursor run its query here in the background instead of on
                // first access on the UI thread.
                result.getCount();
            }
            return result;
        } catch (final Throwable t) {
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    onError(t);
                }
            });
            return null;
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        // A reset loader keeps nothing, so the new cursor is closed at once.
        if (isReset()) {
            if (data != null) {
                data.close();
            }
            return;
        }
        Cursor old = cursor;
        cursor = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The old cursor is closed only after the new one is delivered, so the UI never holds a
        // closed cursor; the same cursor delivered again stays open.
        if (old != null && old != data && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            deliverResult(cursor);
        }
        // Reloads when content changed while stopped or when nothing is cached yet; the cached
        // cursor is shown in the meantime.
        if (takeContentChanged() || cursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor data) {
        if (data != null && !data.isClosed()) {
            data.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = null;
    }
}
