/*
 * Shows the signed-in cloud account (user ID, name, avatar, last server backup time and
 * linked-device count) and offers backup, restore, device unlink and logout. onActivityCreated
 * picks a profile source from the current ParseUser. Facebook or Twitter profiles are fetched
 * again when AccountManager says a refresh is needed; otherwise cached PrefsStore values are used,
 * and other accounts show their own username. Button clicks start static AsyncTaskBase subclasses
 * that run AccountManager calls in the background and report back through getFragment(), first
 * checking that the fragment and a non-finishing activity still exist. Logging out, unlinking, or
 * resuming with no current user replaces this screen with the login fragment built with the same
 * mode.
 */
package com.synebex.us.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.synebex.us.R;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.synebex.us.dialogs.IOSAlertDialog.DialogSize;
import com.synebex.us.dialogs.IOSAlertDialog.IOSAlertBuilder;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;

import java.io.BufferedInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.AppUtils;
import unnamed.AsyncTaskBase;
import unnamed.ImageLoader;
import unnamed.Logger;
import unnamed.CrashlyticsLogger;
import unnamed.PrefsStore;
import unnamed.SyncConflictException;

/**
 * Cloud main screen.
 */
public class MRCloudMainFragment extends BaseMRFragment {

    /**
     * Mode 1 shows the Start button wired to startListener and any other value hides it. The same
     * mode is later handed to the login fragment in navigateToLogin.
     */
    public static MRCloudMainFragment newInstance(int mode) {
        MRCloudMainFragment f = new MRCloudMainFragment();
        // Kept in the arguments, which the system gives back to a fragment it makes again.
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        f.setArguments(args);
        return f;
    }

    /**
     * Uses mode 0, so the Start button is hidden.
     */
    public static MRCloudMainFragment newInstance() {
        return newInstance(0);
    }

    /**
     * Static so that the static nested tasks below can log without holding a fragment reference.
     */
    final static Logger logger = CrashlyticsLogger.getInstance();

    TextView usernameView;

    TextView parseIdView;

    TextView backupTimeView;

    ImageView avatarView;

    TextView linkDeviceView;

    Button startButton;

    /**
     * Built once in setupDialogs during onCreateView and reused on every show, unlike the unlink
     * dialog, which is rebuilt per click.
     */
    IOSAlertDialog logoutDialog;

    IOSAlertDialog backupConfirmDialog;

    /**
     * Read from the arguments in onCreateView and passed on when navigating to login, so the login
     * screen keeps the same Start-button behaviour.
     */
    int mode;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mr_cloud_main_fragment, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called and the
        // logout item never appears.
        setHasOptionsMenu(true);
        usernameView = (TextView) v.findViewById(R.id.username);
        parseIdView = (TextView) v.findViewById(R.id.parseId);
        backupTimeView = (TextView) v.findViewById(R.id.backupTime);
        avatarView = (ImageView) v.findViewById(R.id.avatar);
        linkDeviceView = (TextView) v.findViewById(R.id.linkDevice);

        startButton = (Button) v.findViewById(R.id.btnStart);
        // Assumes the fragment was created through newInstance, because the arguments bundle is
        // read here without a null check.
        mode = getArguments().getInt("mode");
        if (mode == 1) {
            startButton.setOnClickListener(startListener);
        } else {
            startButton.setVisibility(View.GONE);
        }
        v.findViewById(R.id.btnBackup).setOnClickListener(backupListener);
        v.findViewById(R.id.btnRestore).setOnClickListener(restoreListener);
        linkDeviceView.setOnClickListener(unlinkListener);
        // Needs getActivity() for the dialog builder, so it runs here while the fragment is
        // attached.
        setupDialogs();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no signed-in user the profile views are left empty. onResume then sends the screen
        // to login.
        ParseUser user = ParseUser.getCurrentUser();

        if (user != null) {
            parseIdView.setText("(User ID: " + user.getObjectId() + ")");

            if (ParseFacebookUtils.isLinked(user)) {
                if (AccountManager.getInstance().isProfileRefreshNeeded()) {
                    // The profile views are filled asynchronously when the Graph request
                    // completes, behind a loading dialog.
                    fetchFacebookUser(ParseFacebookUtils.getSession());
                } else {
                    // use the cached profile info
                    String username = PrefsStore.getString("facebook-username", user.getUsername());
                    String avatar = PrefsStore.getString("facebook-avatar", null);
                    showProfile(username, null, avatar);
                }
            } else if (ParseTwitterUtils.isLinked(user)) {
                if (AccountManager.getInstance().isProfileRefreshNeeded()) {
                    // Fills the views when TwitterAvatarTask finishes, which also caches the
                    // avatar URL read on the non-refresh path.
                    fetchTwitterUser();
                } else {
                    // use the cached profile info
                    String avatar = PrefsStore.getString("twitter-avatar", null);
                    showProfile(ParseTwitterUtils.getTwitter().getScreenName(), null, avatar);
                }
            } else {
                // set the username
                showProfile(user.getUsername(), user.getEmail(), null);
            }
        }
        // Runs even without a user, in which case the time is 0 and the no-backup hint is shown.
        updateBackupTime();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().setTitle(R.string.actionbar_title_manga_rock_cloud);

        // Drops items added earlier by the host activity or other fragments, so only the cloud
        // menu's items are shown.
        menu.clear();
        inflater.inflate(R.menu.cloud_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.action_logout: {
                // The activity hash code is logged to tell activity instances apart when tracing
                // logout.
                logger.debug2("mrcloud", "logout clicked. activity code = " + getActivity().hashCode());
                showLogoutConfirm();
                ret = true;
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * One builder serves both dialogs: the second chain overwrites the title, message and both
     * buttons before the second build.
     */
    void setupDialogs() {
        // log out dialog
        IOSAlertBuilder builder = new IOSAlertBuilder(getActivity());

        builder
                .setTitleRes(R.string.common_Log_out)
                .setMessage(getString(R.string.cloud_logout_confirm))
                .setPositiveButtonRes(R.string.common_Log_out, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AccountManager.getInstance().logout();
                        // Logging out first means the login screen, and any later onResume, see no
                        // current user.
                        navigateToLogin();
                    }
                })
                .setNegativeButtonRes(R.string.common_Cancel,
                        null);
        logoutDialog = builder.build(DialogSize.DYNAMIC);

        // backup confirm dialog
        builder
                .setTitleRes(R.string.cloud_backup_button)
                .setMessage(getString(R.string.cloud_confirm_restore_first))
                .setPositiveButtonRes(R.string.common_proceed_anyway, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Goes through startBackup, so the running-flag guard still applies after
                        // the user chooses to proceed.
                        startBackup();
                    }
                })
                .setNegativeButtonRes(R.string.common_Cancel,
                        null);
        backupConfirmDialog = builder.build(DialogSize.DYNAMIC);
    }

    void showLogoutConfirm() {
        logoutDialog.show(getActivity());
    }

    /**
     * Requires the host to be a BaseMRFragmentActivity because of the cast. When the host is
     * MangaRockMainActivity, it is also told about the logout after the fragment swap.
     */
    void navigateToLogin() {
        MRCloudLoginFragment loginFragment = MRCloudLoginFragment.newInstance(mode);

        BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
        logger.debug2("mrcloud", "logged out. activity code = " + activity.hashCode());
        activity.replaceFragment(loginFragment, R.anim.fade_in, R.anim.fade_out);

        if (activity instanceof MangaRockMainActivity) {
            ((MangaRockMainActivity) activity).onCloudLoggedOut();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Handles a user who was logged out while this screen was paused, so it never shows a
        // stale account.
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            navigateToLogin();
        }
    }

    /**
     * The server stores lastBackup in seconds, and it is scaled to milliseconds for Date. For
     * example, 1500000000 becomes 1500000000000 ms. A missing value reads as 0 and selects the
     * no-backup hint.
     */
    private void updateBackupTime() {
        ParseUser user = ParseUser.getCurrentUser();
        long time = 0;
        if (user != null) {
            time = user.getLong("lastBackup") * 1000;
        }
        if (time == 0) {
            backupTimeView.setText(R.string.cloud_restore_hint_no_backup);
        } else {
            Date d = new Date(time);
            // Formats the date in the device locale's default date-time style and puts it into the
            // cloud_restore_hint format string.
            backupTimeView.setText(String.format(getString(R.string.cloud_restore_hint),
                    SimpleDateFormat.getDateTimeInstance().format(d)));
        }
    }

    /**
     * Set when a backup task starts and cleared in BackupTask.onAfterExecute, so repeated taps
     * cannot start overlapping backups.
     */
    private AtomicBoolean backupRunning = new AtomicBoolean(false);

    private AtomicBoolean unusedFlag = new AtomicBoolean(false);
    
    View.OnClickListener backupListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The stored local timestamp is in milliseconds and defaults to 0, so the first backup
            // always passes the 30-second check.
            long lastLocalBackup = PrefsStore.getLong("last-backup-user-data-timestamp", 0L);
            long timeDiff = System.currentTimeMillis() - lastLocalBackup;
                
            // Rejects backups started within 30000 ms of the last local one. For example, a 20000
            // ms gap shows the "too close" toast with 30 seconds filled in and starts nothing.
            if ( timeDiff < 30000) {
                logger.debug2("MRCloudMainFragment", "Two consecutive backups are too close. Ignore this backup.");
                showToast(String.format(getString(R.string.cloud_backup_too_close), 30L), Toast.LENGTH_SHORT);
            } else {                
                ParseUser user = ParseUser.getCurrentUser();
                if (user != null) {
                    long lastServerBackup = user.getLong("lastBackup") * 1000;
                    logger.debug2("Last local backup: " + lastLocalBackup);
                    logger.debug2("Last server backup: " + lastServerBackup);

                    // A server backup newer than the local timestamp means the cloud holds data
                    // not yet restored here. For example, local 1000000 ms against server 1005000
                    // ms asks for confirmation. With no current user nothing happens.
                    if (lastLocalBackup < lastServerBackup) {
                        // prompt trying to backup without restoring first
                        backupConfirmDialog.show(getActivity());
                    } else {
                        startBackup();
                    }
                }
            }
        }
    };

    /**
     * Do the backup action
     */
    private void startBackup() {
        // Called only from click handlers on the UI thread, so the separate get and set cannot
        // interleave with another start.
        if ( !backupRunning.get() ) {
            backupRunning.set(true);
            showProgressDialog(0, R.string.common_Please_Wait);
            new BackupTask(this).execute();
        }
    }

    OnClickListener startListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // goto the main activity.
            BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
            // Finishing the current activity after starting the main one keeps Back from returning
            // to this screen.
            activity.startActivityWithExtras(MangaRockMainActivity.class);
            getActivity().finish();
        }
    };

    OnClickListener restoreListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                // The progress dialog is dismissed in RestoreTask.onAfterExecute, whether the
                // restore succeeds or fails.
                showProgressDialog(0, R.string.common_Please_Wait);
                new RestoreTask(MRCloudMainFragment.this).execute();
            }
        }
    };

    OnClickListener unlinkListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Asks for confirmation first; the unlink itself runs only from the dialog's positive
            // button.
            showUnlinkConfirm();
        }
    };

    // background tasks are static nested classes
    // NOTE: DO NOT make anything un-static
    static class BackupTask extends AsyncTaskBase {

        /**
         * The fragment is handed to AsyncTaskBase, and each callback gets it back through
         * getFragment() and checks it for null before touching the UI.
         */
        public BackupTask(MRCloudMainFragment fragment) {
            super(fragment);
        }

        @Override
        public Void doInBackground(Object... params) throws Exception {
            // Declared to throw, so a failed backup is handled by the base class and reported
            // through onError instead of being caught here.
            AccountManager.getInstance().backup(true);
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                // Reads lastBackup from the current user again, so the new server time replaces
                // the old hint.
                fragment.updateBackupTime();
                fragment.showToastResource(R.string.cloud_backup_success, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.showToastResource(R.string.cloud_backup_fail, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onAfterExecute() {
            // Clears both the progress dialog and the running flag after success or failure,
            // letting a later tap start a new backup.
            super.onAfterExecute();

            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.dismissProgressDialog();
                fragment.backupRunning.set(false);
            }
        };
    }

    static class RestoreTask extends AsyncTaskBase {

        /**
         * Unlike backups, restores have no running flag, so only the progress dialog marks the
         * task as busy.
         */
        public RestoreTask(MRCloudMainFragment fragment) {
            super(fragment);
        }

        @Override
        public Void doInBackground(Object... params) throws Exception {
            AccountManager.getInstance().restore(true);
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.showToastResource(R.string.cloud_restore_success, Toast.LENGTH_SHORT);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                // A SyncConflictException gets its own message about licensed manga, and every
                // other failure gets the generic restore-failed toast.
                if (e instanceof SyncConflictException) {
                    fragment.showToastResource(R.string.cloud_restore_contains_licensed_manga, Toast.LENGTH_SHORT);
                } else {
                    fragment.showToastResource(R.string.cloud_restore_fail, Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        public void onAfterExecute() {
            super.onAfterExecute();

            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.dismissProgressDialog();
            }
        };
    }

    static class UnlinkTask extends AsyncTaskBase {

        public UnlinkTask(MRCloudMainFragment fragment) {
            super(fragment);
        }

        @Override
        public Void doInBackground(Object... params) throws Exception {
            // Runs off the UI thread; only after it succeeds is the user logged out in
            // onPostExecute.
            AccountManager.getInstance().deauthorizeDevices(null);
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.dismissProgressDialog();
                logger.debug2("MRCloudMainFragment", "Deauthorize and login successfully!");
                // then, log-out the user
                if (ParseUser.getCurrentUser() != null) {
                    AccountManager.getInstance().logout();
                }
                fragment.navigateToLogin();
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                // On failure the user stays signed in and on this screen; only the dialog is
                // closed and a toast shown.
                fragment.dismissProgressDialog();
                fragment.showToastResource(R.string.cloud_unlink_fail, Toast.LENGTH_SHORT);
            }
        }
    }

    static class TwitterAvatarTask extends AsyncTaskBase {

        /**
         * Set in doInBackground and read in onPostExecute, which runs after it, so showProfile
         * gets the same name that was requested.
         */
        private String screenName;

        public TwitterAvatarTask(MRCloudMainFragment fragment) {
            super(fragment);
        }

        @Override
        public String doInBackground(Object... params) throws Exception {

            // The caller passes the current Twitter screen name as the only parameter.
            screenName = (String) params[0];
            HttpClient client = new DefaultHttpClient();
            HttpGet verifyGet = new HttpGet("https://api.twitter.com/1.1/users/show.json?screen_name=" + screenName);
            // Signs the request with the linked account's credentials before it is sent.
            ParseTwitterUtils.getTwitter().signRequest(verifyGet);
            HttpResponse verifyGetStatus = client.execute(verifyGet);

            // The whole body is returned regardless of HTTP status. A body without
            // profile_image_url makes getString throw JSONException in onPostExecute, which is
            // only logged and leaves the views as they were.
            String jsonStr = AppUtils.readStreamToString(new BufferedInputStream(verifyGetStatus.getEntity()
                    .getContent()));
            logger.debug2("RequestTwitterAsyncTask result " + jsonStr);

            return jsonStr;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            
            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.dismissProgressDialog();

                try {
                    JSONObject jsonObject = new JSONObject((String) result);
                    String url = jsonObject.getString("profile_image_url");
                    logger.debug2("Twitter avatar URL: " + url);
                    // Caches the URL that onActivityCreated reads back on the next visit, when no
                    // refresh is needed.
                    PrefsStore.putString("twitter-avatar", url);
                    // remember when the profile was fetched; an answer without it is fetched again
                    AccountManager.getInstance().setProfileFetchTime(System.currentTimeMillis());
                    // An empty email is passed because this lookup supplies only the screen name
                    // and avatar.
                    fragment.showProfile(screenName, "", url);
                } catch (JSONException e) {
                    logger.warn("Failed to get Twitter avatar ");
                }

            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
            MRCloudMainFragment fragment = (MRCloudMainFragment) getFragment();
            if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
                fragment.dismissProgressDialog();
            }
        }
    }

    private void fetchFacebookUser(final Session session) {
        // Dismissed in the callback on every completion, including errors.
        showProgressDialog(0, R.string.common_Loading);
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                dismissProgressDialog();
                // Drops replies for a session that is no longer active, and those with no user, so
                // the views are not updated for a stale login.
                if (session == Session.getActiveSession() && user != null) {
                    AccountManager.getInstance().setProfileFetchTime(System.currentTimeMillis());
                    final String userId = user.getId();
                    // The display name joins first and last name with a single space.
                    final String usrName = user.getFirstName() + " " + user.getLastName();
                    final String email = (String) user.asMap().get("email");
                    // The avatar URL is built from the Graph user ID and asks for a 200-by-200
                    // picture.
                    final String avatar = "https://graph.facebook.com/" + userId
                            + "/picture?width=200&height=200";
                    // save two keys to remember the username and avatar URL
                    PrefsStore.putString("facebook-username", usrName);
                    PrefsStore.putString("facebook-avatar", avatar);
                    showProfile(usrName, email, avatar);
                }
                if (response.getError() != null) {
                    // errors are ignored
                }
            }
        });
        request.executeAsync();
    }

    private void fetchTwitterUser() {
        showProgressDialog(0, R.string.common_Loading);
        TwitterAvatarTask task = new TwitterAvatarTask(this);
        // The screen name goes to the task as params[0] and is kept there for showProfile.
        task.execute(ParseTwitterUtils.getTwitter().getScreenName());
    }

    private void showProfile(String usrName, String email, String avatar) {
        // The total is fixed at 5 devices for the "linked of total" hint.
        int totalDevices = 5;
        // showing total device count
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            JSONArray arr = user.getJSONArray("androidDeviceID");
            // A missing or empty device array still counts as 1, for the current device. Three
            // stored IDs give 3 of 5; none gives 1 of 5.
            int linkedDevices = (arr != null && arr.length() > 0) ? arr.length() : 1;
            usernameView.setText(usrName);

            // showing avatar
            logger.debug2("MRCloudMainFragment", "avatar url: " + avatar);
            // A null URL keeps whatever image the view already shows.
            if (avatar != null) {
                ImageLoader.with(getActivity()).load(avatar).placeholder(R.drawable.ic_cloud_user)
                        .into(avatarView);
            }

            showLinkedDevices(linkedDevices, totalDevices);
            // showing linked devices
        }
    }

    private void showLinkedDevices(int linkedDevices, int totalDevices) {
        String hint = String.format(getString(R.string.cloud_linked_devices), linkedDevices, totalDevices);
        SpannableString content = new SpannableString(hint);
        // Underlines the whole hint so it reads as a link. Tapping it opens the unlink
        // confirmation through unlinkListener.
        content.setSpan(new UnderlineSpan(), 0, hint.length(), 0);
        linkDeviceView.setText(content);
    }

    private void showUnlinkConfirm() {
        IOSAlertBuilder builder = new IOSAlertBuilder(getActivity());
        // A new dialog is built for each click rather than reusing a field.
        builder.setMessageRes(R.string.cloud_unlink_dialog_message).setTitleRes(R.string.cloud_unlink_dialog_title);
        builder.setPositiveButtonRes(R.string.cloud_unlink, new OnClickListener() {

            @Override
            public void onClick(View v) {
                unlinkDevices();
            }
        });
        builder.setNegativeButtonRes(R.string.common_Cancel, null);
        IOSAlertDialog dialog = builder.build(DialogSize.DYNAMIC);
        dialog.show(getActivity());
    }

    private void unlinkDevices() {
        // UnlinkTask dismisses this dialog on both success and failure.
        showProgressDialog(0, R.string.common_Please_Wait);
        new UnlinkTask(this).execute();
    }
}
