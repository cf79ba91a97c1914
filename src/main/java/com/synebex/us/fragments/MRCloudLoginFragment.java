/*
 * Login screen offering Facebook, Twitter and email sign-in, with a skip link shown only in login
 * mode 1. The Facebook and Twitter buttons log in through the Parse SDK, and a successful login
 * starts a cloud sync task and informs AccountManager. The sync and unlink tasks are given this
 * fragment, which implements the listener methods onAccountConflict, onTaskFinished,
 * onLoginSuccess and onLoginFailed. onLoginSuccess replaces this fragment with the cloud main
 * fragment in the same mode, and onResume does so at once when a user is already logged in.
 */
package com.synebex.us.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.EmailLoginActivity;
import com.synebex.us.screens.MangaRockMainActivity;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.CloudLoginListener;
import unnamed.CloudSyncTask;
import unnamed.CrashlyticsLogger;
import unnamed.Logger2;
import unnamed.StorageUtils;
import unnamed.UnlinkAccountTask;

public class MRCloudLoginFragment extends BaseMRFragment implements CloudLoginListener {
    static final Logger2 logger = CrashlyticsLogger.getInstance();
    TextView skipView;
    /**
     * Read from the arguments in onCreateView and carried over to the next fragment in
     * onLoginSuccess.
     */
    int loginMode;
    /**
     * Opens the main screen through startActivityClearTop, then finishes this activity.
     */
    View.OnClickListener skipListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ((BaseMRFragmentActivity) getActivity()).startActivityClearTop(MangaRockMainActivity.class);
            getActivity().finish();
        }

    };
    View.OnClickListener facebookListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no user, this starts a new Facebook login. With a user who is not yet linked to
            // Facebook, it links that account instead. For an already linked user, the click does
            // nothing.
            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser == null) {
                showProgressDialog(0, R.string.common_Signin);
                ParseFacebookUtils.logIn(getActivity(), 8805, new LogInCallback() {

                    @Override
                    public void done(ParseUser user, ParseException err) {
                        dismissProgressDialog();
                        if (user == null) {
                            if (err != null) logger.error(err.getMessage());
                            logger.debug2("MRCloudLoginFragment", "Uh oh. The user cancelled the Facebook login.");
                            onLoginFailed();
                        } else if (user.isNew()) {
                            logger.debug2("MRCloudLoginFragment", "Signed up and logged in through Facebook!");
                            syncWithCloud();
                            AccountManager.getInstance().onUserLoggedIn(user);
                        } else {
                            logger.debug2("MRCloudLoginFragment", "Logged in through Facebook!");
                            syncWithCloud();
                            AccountManager.getInstance().onUserLoggedIn(user);
                        }
                    }
                });
            } else if (!ParseFacebookUtils.isLinked(currentUser)) {
                showProgressDialog("", "Linking with Facebook...");
                ParseFacebookUtils.link(currentUser, getActivity(), 8805, new SaveCallback() {

                    @Override
                    public void done(ParseException ex) {
                        dismissProgressDialog();
                        // Success is judged by checking the link again rather than by looking at
                        // the exception. Either way only a debug log follows.
                        if (ParseFacebookUtils.isLinked(currentUser)) {
                            logger.debug2("MRCloudLoginFragment", "Woohoo, user linked with Facebook!");
                        }
                    }
                });
            }
        }

    };
    View.OnClickListener twitterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Acts only when no user is logged in; otherwise the click does nothing.
            ParseUser user = ParseUser.getCurrentUser();
            if (user == null) ParseTwitterUtils.logIn(getActivity(), new LogInCallback() {

                @Override
                public void done(ParseUser user, ParseException err) {
                    dismissProgressDialog();
                    if (user == null) {
                        logger.debug2("MRCloudLoginFragment", "Uh oh. The user cancelled the Twitter login.");
                        onLoginFailed();
                    } else if (user.isNew()) {
                        logger.debug2("MRCloudLoginFragment", "User signed up and logged in through Twitter!");
                        syncWithCloud();
                        AccountManager.getInstance().onUserLoggedIn(user);
                    } else {
                        logger.debug2("MRCloudLoginFragment", "User logged in through Twitter!");
                        syncWithCloud();
                        AccountManager.getInstance().onUserLoggedIn(user);
                    }
                }
            });
        }

    };
    View.OnClickListener emailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            launchActivity(EmailLoginActivity.class);
        }

    };

    /**
     * Mode 0 hides both skip views in onCreateView.
     */
    public static MRCloudLoginFragment newInstance() {
        return newInstance(0);
    }

    public static MRCloudLoginFragment newInstance(int optLoginMode) {
        MRCloudLoginFragment instance = new MRCloudLoginFragment();
        // Kept in the arguments, which the system gives back to a fragment it makes again.
        Bundle args = new Bundle();
        args.putInt("login_mode", optLoginMode);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.mr_cloud_login_fragment, parent, false);
        // Needed so that onCreateOptionsMenu is called and sets the title.
        setHasOptionsMenu(true);
        view.findViewById(R.id.btn_facebook).setOnClickListener(facebookListener);
        view.findViewById(R.id.btn_twitter).setOnClickListener(twitterListener);
        view.findViewById(R.id.btn_email).setOnClickListener(emailListener);
        skipView = (TextView) view.findViewById(R.id.skip);
        // Relies on newInstance having set the arguments.
        loginMode = getArguments().getInt("login_mode");
        // Mode 1 wires up the skip link, and any other mode hides both skip views.
        if (loginMode == 1) {
            skipView.setOnClickListener(skipListener);
        } else {
            skipView.setVisibility(View.GONE);
            view.findViewById(R.id.skip2).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().setTitle(R.string.actionbar_title_manga_rock_cloud);
        // Removes items added earlier, so this screen shows only its title.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any resume with a user already logged in, such as a return from the email login screen,
        // moves on at once.
        if (ParseUser.getCurrentUser() != null) onLoginSuccess();
    }

    @Override
    public void onLoginSuccess() {
        showToastResource(R.string.login_email_toast_success, Toast.LENGTH_SHORT);
        AppSettings.clearPremiumIdentity();
        final BaseMRFragmentActivity activity = (BaseMRFragmentActivity) getActivity();
        if (activity != null && activity.isFinishing() == false) activity.replaceFragment(MRCloudMainFragment.newInstance(loginMode), R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onLoginFailed() {
        final Activity activity = getActivity();
        AppSettings.clearPremiumIdentity();
        if (activity != null && activity.isFinishing() == false) {
            showToastResource(R.string.login_email_toast_fail, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The dialog is shown only for a live activity, but the sync task starts either way with the
     * device id.
     */
    private void syncWithCloud() {
        String deviceId = StorageUtils.getDeviceId2(App.getAppContext());
        final Activity activity = getActivity();
        if (activity != null && activity.isFinishing() == false) showProgressDialog(0, R.string.common_Please_Wait);
        new CloudSyncTask(this).execute(deviceId);
    }

    @Override
    public void onAccountConflict(final String account) {
        if (ParseUser.getCurrentUser() != null) {
            IOSAlertDialog.IOSAlertBuilder alertBuilder = new IOSAlertDialog.IOSAlertBuilder(getActivity());
            alertBuilder.setMessageRes(R.string.cloud_unlink_alert).setTitleRes(R.string.common_Log_in);
            alertBuilder.setPositiveButtonRes(R.string.cloud_unlink, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    unlinkAccount(account);
                }
            });
            alertBuilder.setNegativeButtonRes(R.string.common_Cancel, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AccountManager.getInstance().logout();
                }
            });
            alertBuilder.build(IOSAlertDialog.DialogSize.DYNAMIC).show(getActivity());
        }
    }

    private void unlinkAccount(String account) {
        showProgressDialog(0, R.string.common_Please_Wait);
        new UnlinkAccountTask(this).execute(account);
    }

    @Override
    public void onTaskFinished() {
        // Closes the progress dialog that syncWithCloud and unlinkAccount open before they start
        // their tasks.
        dismissProgressDialog();
    }

}
