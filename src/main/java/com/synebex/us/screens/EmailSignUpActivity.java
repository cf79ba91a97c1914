/*
 * Creates a Parse account whose username and email are both the entered address, after checking
 * the address, the password, and that the password was typed the same way twice. On success the
 * new user is logged out again and the screen closes, so the account is only used through the
 * separate login screen, which rejects unverified emails. On failure a taken username is reported
 * as a duplicate email, and other errors get a generic message. Invalid input clears the offending
 * fields and shows red hints instead of contacting Parse.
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
import com.parse.SignUpCallback;

import unnamed.AccountManager;
import unnamed.DaoProvider;
import unnamed.SessionDao;

/**
 * Email sign up.
 */
public class EmailSignUpActivity extends BaseMRFragmentActivity
{
    /**
     * Bound once in onCreate; signupClicked reads all three at the moment of the press.
     */
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_email_activity);
        setTitle(R.string.actionbar_title_sign_up);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        emailInput = (EditText)findViewById(R.id.inputEmail);
        passwordInput = (EditText)findViewById(R.id.inputPassword);
        confirmPasswordInput = (EditText)findViewById(R.id.inputConfirmPassword);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sign up button press handler.
     */
    public void signupClicked(View button)
    {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        String confirmedPassword = confirmPasswordInput.getText().toString();

        SessionDao sessionDao = DaoProvider.getInstance().getSessionDao();
        boolean isEmailValid = sessionDao.isEmailValid(email);
        boolean isPasswordValid = sessionDao.isPasswordValid(password);
        // Compared exactly, so a trailing space in only one field fails confirmation.
        boolean isPasswordConfirmed = password.equals(confirmedPassword);

        if (isEmailValid && isPasswordValid && isPasswordConfirmed)
        {
            ParseUser user = new ParseUser();
            user.setUsername(email);
            user.setPassword(password);
            user.setEmail(email);

            showProgressDialog(0, R.string.common_Signin);
            user.signUpInBackground(new SignUpCallback()
            {
                @Override
                public void done(ParseException ex)
                {
                    // Dismissed first so both the success and the error branches run with the
                    // dialog gone.
                    dismissProgressDialog();
                    if (ex == null)
                    {
                        // signUpInBackground leaves the new user as the current one; logging out
                        // forces a real login later, where the emailVerified check applies.
                        if (ParseUser.getCurrentUser() != null)
                        {
                            AccountManager.getInstance().logout();
                        }
                        showToast(R.string.signup_toast_success, Toast.LENGTH_SHORT);
                        finish();
                    }
                    else
                    {
                        // Sign up didn't succeed. Look at the ParseException
                        // to figure out what went wrong
                        logger.warn("EmailSignUpActivity", ex.getMessage());

                        // The username is the email, so a taken username means a duplicate email
                        if (ex.getCode() == ParseException.USERNAME_TAKEN)
                        {
                            showToast(R.string.cloud_error_duplicate_email, Toast.LENGTH_SHORT);
                        }
                        else
                        {
                            showToast(R.string.signup_toast_fail, Toast.LENGTH_SHORT);
                        }
                    }
                }
            });
        }
        else
        {
            // Each failing check is flagged on its own field, then one toast covers them all.
            if (!isEmailValid)
            {
                emailInput.setText("");
                emailInput.setHint(R.string.cloud_common_invalid_username);
                emailInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }

            // A bad password takes precedence over a mismatch: if the password fails
            // isPasswordValid and also differs from the confirmation, only the password hint is
            // shown. Both password fields are cleared in either case.
            if (!isPasswordValid)
            {
                passwordInput.setText("");
                confirmPasswordInput.setText("");
                passwordInput.setHint(R.string.cloud_common_invalid_password);
                passwordInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            else if (!isPasswordConfirmed)
            {
                passwordInput.setText("");
                confirmPasswordInput.setText("");
                confirmPasswordInput.setHint(R.string.cloud_common_invalid_confirm_password);
                confirmPasswordInput.setHintTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            showToast(R.string.cloud_common_toast_invalid_input, Toast.LENGTH_SHORT);
        }
    }
}
