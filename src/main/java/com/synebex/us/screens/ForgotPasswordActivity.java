/*
 * Sends a Parse password-reset email for an entered address. The address is first checked with the
 * SessionDao; a bad one is cleared and flagged with a red hint without any network call. A good
 * one starts requestPasswordResetInBackground behind a progress dialog. The callback either closes
 * the screen on success or stays open with an error toast, telling an unknown address apart from
 * other failures.
 */
package com.synebex.us.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.synebex.us.R;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import unnamed.CrashlyticsLogger;
import unnamed.DaoProvider;
import unnamed.Logger2;
import unnamed.SessionDao;

/**
 * Forgot password activity. User is required to provide his/her email before proceeding activity.
 */
public class ForgotPasswordActivity extends BaseMRFragmentActivity
{
	static final Logger2 log	= CrashlyticsLogger.getInstance();
	
	EditText emailInput;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password_activity);
		setTitle(R.string.actionbar_title_forgot_password);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		emailInput = (EditText) findViewById(R.id.inputEmail);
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
    return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Submit button handler.
	 */
	public void submitClicked(View link)
	{
		String email = emailInput.getText().toString();
		SessionDao sessionDao = DaoProvider.getInstance().getSessionDao();
		boolean isEmailValid = sessionDao.isEmailValid(email);
		if (!isEmailValid)
		{
			// Alert user
			emailInput.setText("");
			// The text is cleared just before this so the red hint shows in place of the rejected
			// address.
			emailInput.setHint(R.string.cloud_common_invalid_username);
			emailInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
			showToast(R.string.cloud_common_toast_invalid_input, Toast.LENGTH_SHORT);
		}
		else
		{
			showProgressDialog(0, R.string.common_Please_Wait);
			ParseUser.requestPasswordResetInBackground(email, new RequestPasswordResetCallback()
			{
				@Override
				public void done(ParseException ex)
				{
					// Dismissed before either branch so the dialog is gone whatever the result.
					dismissProgressDialog();
					if (ex != null)
					{
						// Inform the user what went wrong
						log.warn("ForgotPasswordActivity", ex.getMessage());
						// EMAIL_NOT_FOUND gets its own message. Any other error code falls back to
						// the generic failure toast, and the screen stays open for another try.
						if (ex.getCode() == ParseException.EMAIL_NOT_FOUND)
						{
							showToast(R.string.cloud_error_email_not_found, Toast.LENGTH_SHORT);
						}
						else
						{
							showToast(R.string.forgot_password_submit_fail, Toast.LENGTH_SHORT);
						}
					}
					else
					{
						// Acknowledge that password reset email was sent to the user.
						showToast(R.string.forgot_password_submit_success, Toast.LENGTH_SHORT);
						finish();
					}
				}
			});
		}
	}
}
