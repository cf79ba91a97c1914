/*
 * Logs a user in with email and password through Parse, then starts a cloud sync and reacts to its
 * outcome through the CloudLoginListener callbacks. loginClicked checks both fields with the
 * SessionDao, shows a progress dialog and calls ParseUser.logInInBackground. Unverified accounts
 * are logged straight back out, and verified ones start a CloudSyncTask built with this activity.
 * onLoginSuccess, onLoginFailed, onTaskFinished and onAccountConflict handle the sync's results,
 * the last offering to unlink the account behind a confirmation dialog. Links open the sign-up and
 * forgot-password screens.
 */
package com.synebex.us.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.synebex.us.R;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.CloudLoginListener;
import unnamed.CloudSyncTask;
import unnamed.CrashlyticsLogger;
import unnamed.DaoProvider;
import unnamed.Logger2;
import unnamed.SessionDao;
import unnamed.StorageUtils;
import unnamed.UnlinkAccountTask;

/**
 * Email log in.
 * @see com.synebex.us.screens.EmailSignUpActivity
 */
public class EmailLoginActivity extends BaseMRFragmentActivity implements CloudLoginListener
{
	/**
	 * Static, so all instances write to the same logger; it records the Parse error message of
	 * each failed login.
	 */
	static final Logger2 log	= CrashlyticsLogger.getInstance();
	
	/**
	 * Bound once in onCreate and read only when a button is pressed, so they hold whatever the
	 * user typed at that moment.
	 */
	EditText emailInput;
	EditText passwordInput;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_email_activity);
		setTitle(R.string.actionbar_title_log_in);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		emailInput = (EditText) findViewById(R.id.inputEmail);
		passwordInput = (EditText) findViewById(R.id.inputPassword);
	}
	
	/**
	 * Log in button press handler.
	 */
	public void loginClicked(View button)
	{
		final String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		
		SessionDao sessionDao = DaoProvider.getInstance().getSessionDao();
		// Both checks run before branching so that, on bad input, each invalid field can be
		// flagged in the same pass rather than one at a time.
		final boolean isEmailValid = sessionDao.isEmailValid(email);
		final boolean isPasswordValid = sessionDao.isPasswordValid(password);
		
		if (isEmailValid && isPasswordValid)
		{
			// The unverified and failed paths below dismiss this dialog. On the verified path
			// onTaskFinished closes it once the sync is done.
			showProgressDialog(0, R.string.common_Signin);
			ParseUser.logInInBackground(email, password, new LogInCallback()
			{	
				@Override
				public void done(ParseUser user, ParseException ex)
				{
					// A null user means the login failed, and ex carries the reason.
					if (user != null) 
					{
						// Check if email is verified
						if (!user.getBoolean("emailVerified"))
						{
							// logInInBackground has already made this user the current one, so an
							// unverified account is logged out again rather than left signed in.
							AccountManager.getInstance().logout();
							Toast.makeText(getApplicationContext(), getString(R.string.login_email_verification_need), Toast.LENGTH_SHORT).show();
							dismissProgressDialog(); 
						}
						else
						{
							// The sync task is started before AccountManager hears of the login;
							// it is given this activity, whose callbacks below handle its outcome.
							syncUserData();
							AccountManager.getInstance().onUserLoggedIn(user);
						}
					}
					else
					{
						log.warn("EmailLoginActivity", ex.getMessage());
						// Failed. Inform the user why
						dismissProgressDialog(); 
						showToast(R.string.login_email_toast_fail, Toast.LENGTH_SHORT);
					}
				}
			});
		}
		else
		{
			if (!isEmailValid)
			{
				// Clearing the text makes the red hint visible in place of the rejected value; for
				// example, a bad email with a good password clears only the email field while the
				// password stays filled.
				emailInput.setText("");
				emailInput.setHint(R.string.cloud_common_invalid_username);
				emailInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
			}
			
			if (!isPasswordValid)
			{
				passwordInput.setText("");
				passwordInput.setHint(R.string.cloud_common_invalid_password);
				passwordInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
			}
			showToast(R.string.cloud_common_toast_invalid_input, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Forgot password link handler.
	 */
	public void forgotPasswordClicked(View link)
	{
		startActivityWithExtras(ForgotPasswordActivity.class);
	}
	
	/**
	 * Sign up link handler.
	 */
	public void signupClicked(View link)
	{
		startActivityWithExtras(EmailSignUpActivity.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    switch (item.getItemId()) {
    case android.R.id.home:
    	finish();
    break;
    }
    // After finishing on Up, the item is still passed to the base class and its result returned.
    return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Sync user data using this device's id.
	 */
	private void syncUserData()
	{
		String deviceId = StorageUtils.getDeviceId2(this);
		CloudSyncTask syncTask = new CloudSyncTask(this);
		syncTask.execute(deviceId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoginSuccess()
	{
		showToast(R.string.login_email_toast_success, Toast.LENGTH_SHORT);
		// Cleared here and in onLoginFailed alike, so either outcome of the sync resets the
		// premium identity.
		AppSettings.clearPremiumIdentity();
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoginFailed()
	{
		showToast(R.string.login_email_toast_fail, Toast.LENGTH_SHORT);
		AppSettings.clearPremiumIdentity();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTaskFinished()
	{
		dismissProgressDialog();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAccountConflict(final String email)
	{
		ParseUser currentUser = ParseUser.getCurrentUser();
		// With no current user, nothing is shown and the conflict is dropped.
		if (currentUser != null)
		{
			IOSAlertDialog.IOSAlertBuilder alertBuilder = new IOSAlertDialog.IOSAlertBuilder(this);
			alertBuilder.setMessageRes(R.string.cloud_unlink_alert).setTitleRes(R.string.common_Log_in);
			alertBuilder.setPositiveButtonRes(R.string.cloud_unlink, new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					unlinkAccount(email);
				}
			});
			alertBuilder.setNegativeButtonRes(R.string.common_Cancel, new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Cancelling logs the user out, so the conflicting login is not kept.
					AccountManager.getInstance().logout();
				}
			});
			alertBuilder.build(IOSAlertDialog.DialogSize.DYNAMIC).show(this);
		}
	}
	
	/**
	 * Unlinks the given account while showing a progress dialog.
	 * @param email Account to unlink.
	 */
	private void unlinkAccount(String email)
	{
		// Reuses the shared progress dialog with a wait message while UnlinkAccountTask,
		// constructed with this activity, runs in the background.
		showProgressDialog(0, R.string.common_Please_Wait);
		UnlinkAccountTask unlinkTask = new UnlinkAccountTask(this);
		unlinkTask.execute(email);
	}
}
