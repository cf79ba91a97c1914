/*
 * Runs the source DAO's getAllSources in the background and sends the outcome to the listener's
 * loaded or error callback, and to nothing when no listener is held.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.util.List;

/**
 * Loads every manga source off the UI thread (from memory, the database or, when forced or none
 * is stored, the catalogue server) and hands the result to its listener on the UI thread. Started
 * with {@code execute(Boolean, Boolean force)}.
 */
public class SourcesFetchTask extends AsyncTaskBase<SourcesFetchTask.SourcesFetchListener, List<MangaSource>> {

    /** Told on the UI thread how the load ended. */
    public interface SourcesFetchListener {
        void onSourcesLoaded(List<MangaSource> sources);

        void onSourcesError(Throwable error);
    }

    public SourcesFetchTask(SourcesFetchListener listener) {
        super(listener);
    }

    @Override
    public List<MangaSource> doInBackground(Object... params) throws Exception {
        // Only the second argument is read, as the force flag, and the first is ignored here, so
        // execute needs at least two arguments.
        return DaoProvider.getInstance().getSourceDao().getAllSources((Boolean) params[1]);
    }

    @Override
    public void onPostExecute(List<MangaSource> sources) {
        // When getFragment gives null no listener is held, and the result is dropped.
        SourcesFetchListener listener = getFragment();
        if (listener != null) {
            listener.onSourcesLoaded(sources);
        }
    }

    @Override
    public void onError(Throwable error) {
        SourcesFetchListener listener = getFragment();
        if (listener != null) {
            listener.onSourcesError(error);
        }
    }
}
