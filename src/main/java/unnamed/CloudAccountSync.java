/*
 * Answers session questions from two places. The Parse SDK's current user decides isLoggedIn,
 * while the private "session" preferences hold the flags and values this class writes.
 * isSessionValid needs both to agree, so refresh should follow any sign-in or sign-out to copy the
 * user's state into the preferences. clearSession and clearUser empty the whole store; resetState
 * drops only the login flag and token.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;

import com.parse.ParseUser;

import org.json.JSONArray;

/**
 * The cloud account session over the signed-in ParseUser, with the local session state (logged-in
 * and remember flags, token, e-mail, user id) in the "session" preferences. The e-mail screens use
 * isEmailValid(email) and isPasswordValid(password) as their input checks: true means well formed.
 */
public class CloudAccountSync implements SessionDao {
    private static final int MIN_PASSWORD_LENGTH = 6;

    private final SharedPreferences prefs;

    public CloudAccountSync(Context context) {
        prefs = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    @Override
    public void clearSession() {
        // Parse is signed out before the local store is emptied, so isLoggedIn is already false
        // when the preferences are cleared.
        ParseUser.logOut();
        clearUser();
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        prefs.edit().putBoolean("logged_in", loggedIn).commit();
    }

    @Override
    public void setRemember(boolean rememberMe) {
        prefs.edit().putBoolean("remember", rememberMe).commit();
    }

    @Override
    public boolean isLoggedIn() {
        // Only the Parse user is consulted; the stored logged_in flag is not read here.
        return getCurrentUser() != null;
    }

    @Override
    public void saveToken(String token) {
        prefs.edit().putString("token", token).commit();
    }

    @Override
    public boolean isSessionValid() {
        // Needs both a Parse user and a stored true flag, e.g. after setLoggedIn(false) with a
        // user still present this is false.
        return isLoggedIn() && prefs.getBoolean("logged_in", false);
    }

    @Override
    public void saveEmail(String email) {
        prefs.edit().putString("email", email).commit();
    }

    /**
     * Brings the local session state in line with the signed-in user.
     */
    @Override
    public void refresh() {
        ParseUser user = getCurrentUser();
        setLoggedIn(user != null);
        if (user != null) {
            // With no user only the flag changes, and a previously stored e-mail stays.
            saveEmail(user.getEmail());
        }
    }

    @Override
    public void clearUser() {
        // clear drops every key in the session store, including remember, token, e-mail and user
        // id.
        prefs.edit().clear().commit();
    }

    @Override
    public void resetState() {
        // Leaves remember, e-mail and user id in place.
        prefs.edit().remove("logged_in").remove("token").commit();
    }

    @Override
    public void saveUserId(long userId) {
        prefs.edit().putLong("user_id", userId).commit();
    }

    /**
     * 0 no user, 1 an e-mail account, 2 an account signed in through another service.
     */
    @Override
    public int getUserType(ParseUser user) {
        if (user == null) {
            return 0;
        }
        // A user without an e-mail, as with an account from another service, gets 2.
        return user.getEmail() != null ? 1 : 2;
    }

    /**
     * Stores the user's e-mail and saves the user to the cloud; without a user nothing happens.
     */
    @Override
    public void saveUser(ParseUser user) {
        if (user != null) {
            saveEmail(user.getEmail());
            // saveInBackground returns at once and the cloud save finishes later, so the e-mail is
            // stored locally before the save is known to succeed.
            user.saveInBackground();
        }
    }

    /**
     * 1 with an active premium version, else 0.
     */
    @Override
    public int getUserLevel() {
        return AppSettings.isPremiumActive() ? 1 : 0;
    }

    @Override
    public ParseUser getCurrentUser() {
        return ParseUser.getCurrentUser();
    }

    /**
     * Whether the signed-in user, as stored in the cloud, has the device among its linked ones.
     */
    @Override
    public boolean hasDevice(String deviceId) throws Exception {
        ParseUser user = getCurrentUser();
        // fetch is a blocking network call that reloads the user from the cloud, so this must run
        // off the UI thread, and its failure propagates as the declared Exception. No user or no
        // array gives null and so false.
        JSONArray devices = user == null ? null : user.<ParseUser>fetch().getJSONArray("androidDeviceID");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            // Exact string match, e.g. "abc" does not match "ABC".
            if (devices.getString(i).equals(deviceId)) return true;
        }
        return false;
    }

    @Override
    public boolean isPasswordValid(String password) {
        // Counts chars: six or more passes, e.g. "abcdef" is valid and "abcde" is not.
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    @Override
    public boolean isVerified() {
        ParseUser user = getCurrentUser();
        return user != null && user.getBoolean("emailVerified");
    }

    @Override
    public boolean isEmailValid(String email) {
        // Patterns.EMAIL_ADDRESS must match the whole string, so surrounding spaces make it
        // invalid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
