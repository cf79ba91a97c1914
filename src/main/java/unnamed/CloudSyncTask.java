/*
 * The listener is the task's weakly held owner, so every callback checks for it and is skipped
 * once it is gone.
 */
package unnamed;

/**
 * The sync on log-in: links this device (execute's argument, its id) to the signed-in user, or
 * reports the account as in conflict when its other devices hold every slot.
 */
public class CloudSyncTask extends AsyncTaskBase<CloudLoginListener, String> {

    public CloudSyncTask(CloudLoginListener listener) {
        super(listener);
    }

    @Override
    public String doInBackground(Object... params) throws Exception {
        // A missing or non-string argument throws here and, like any failure of linkDevice, ends
        // in onLoginFailed.
        return AccountManager.getInstance().linkDevice((String) params[0]);
    }

    @Override
    public void onPostExecute(String account) {
        CloudLoginListener listener = getFragment();
        if (listener == null) return;
        // null from linkDevice means the device was linked; any other value is the conflicting
        // account, passed on as is.
        if (account == null) {
            listener.onLoginSuccess();
        } else {
            listener.onAccountConflict(account);
        }
    }

    @Override
    public void onError(Throwable error) {
        CloudLoginListener listener = getFragment();
        if (listener != null) listener.onLoginFailed();
    }

    @Override
    public void onAfterExecute() {
        CloudLoginListener listener = getFragment();
        if (listener != null) listener.onTaskFinished();
    }
}
