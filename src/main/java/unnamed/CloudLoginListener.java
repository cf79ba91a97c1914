/*
 * Callbacks a log-in screen implements; the tasks hold it weakly, so none arrive once it is
 * collected.
 */
package unnamed;

/**
 * Told, on the UI thread, how the sync on log-in (CloudSyncTask) or the unlink after a conflict
 * (UnlinkAccountTask) went; onTaskFinished comes last either way.
 */
public interface CloudLoginListener {
    void onLoginSuccess();

    void onLoginFailed();

    /** All the device slots of the account are taken by other devices. */
    void onAccountConflict(String account);

    void onTaskFinished();
}
