/*
 * Calls deauthorizeDevices on the shared AccountManager in the background and returns null as its
 * result.
 */
package unnamed;

/**
 * Ends an account conflict (execute's argument, the account) by unlinking the account's other
 * devices, which links this one, and so completes the login.
 */
public class UnlinkAccountTask extends CloudSyncTask {

    public UnlinkAccountTask(CloudLoginListener listener) {
        super(listener);
    }

    @Override
    public String doInBackground(Object... params) throws Exception {
        AccountManager.getInstance().deauthorizeDevices(null);
        return null;
    }
}
