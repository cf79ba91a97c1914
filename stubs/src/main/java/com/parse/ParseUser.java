/* Stand-in for the Parse SDK (a sign-in service): users and the account store. */
package com.parse;

import com.facebook.Session;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A Parse user. The accounts live in this process (username to the stored copy), so a user
 * fetched or logged in again sees what an earlier copy saved. The verification mail counts as
 * followed at once.
 */
public class ParseUser extends ParseObject {
    private static final Map<String, ParseUser> ACCOUNTS = new HashMap<String, ParseUser>();
    private static volatile ParseUser current;

    private String username;
    private String password;
    private String email;
    private boolean isNew;
    /** Linked services ("facebook", "twitter") to the user's id there. */
    private final Map<String, String> authData = new HashMap<String, String>();

    public static ParseUser getCurrentUser() {
        return current;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /** True for the user just created by sign-up or a first linked log-in. */
    public boolean isNew() {
        return isNew;
    }

    public void signUpInBackground(final SignUpCallback callback) {
        ParseException error = null;
        // There is no check for a missing username or password here, unlike the SDK, which refuses
        // sign-up without them.
        synchronized (ACCOUNTS) {
            if (ACCOUNTS.containsKey(username)) {
                error = new ParseException(ParseException.USERNAME_TAKEN, "username " + username + " already taken");
            } else if (email != null && byEmail(email) != null) {
                error = new ParseException(ParseException.EMAIL_TAKEN, "the email address " + email + " has already been taken");
            } else {
                objectId = newObjectId();
                isNew = true;
                if (email != null) data.put("emailVerified", true);
                ParseUser stored = new ParseUser();
                stored.objectId = objectId;
                stored.username = username;
                ACCOUNTS.put(username, stored);
                storeInto(stored);
                current = this;
            }
        }
        final ParseException result = error;
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }

    public static void logInInBackground(String username, String password, LogInCallback callback) {
        ParseUser user = null;
        synchronized (ACCOUNTS) {
            ParseUser stored = ACCOUNTS.get(username);
            if (stored != null && stored.password != null && stored.password.equals(password)) {
                user = logInAs(stored, false);
            }
        }
        answer(callback, user, user == null ? new ParseException(ParseException.OBJECT_NOT_FOUND, "invalid login parameters") : null);
    }

    public static void requestPasswordResetInBackground(String email, final RequestPasswordResetCallback callback) {
        final boolean known;
        synchronized (ACCOUNTS) {
            known = byEmail(email) != null;
        }
        // No mail is sent: the answer depends only on whether a stored account has this e-mail.
        final ParseException error = known ? null : new ParseException(ParseException.EMAIL_NOT_FOUND, "no user found with email " + email);
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(error);
            }
        });
    }

    /** Forgets the current user and closes its Facebook session. */
    public static void logOut() {
        current = null;
        Session session = Session.getActiveSession();
        if (session != null) session.closeAndClearTokenInformation();
    }

    /** Writes the e-mail, a new password and the fields to the stored account. */
    @Override
    public void save() throws ParseException {
        synchronized (ACCOUNTS) {
            storeInto(stored());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ParseObject> T fetch() throws ParseException {
        synchronized (ACCOUNTS) {
            ParseUser stored = stored();
            email = stored.email;
            data.clear();
            data.putAll(stored.data);
            authData.clear();
            authData.putAll(stored.authData);
        }
        return (T) this;
    }

    private void storeInto(ParseUser stored) {
        stored.email = email;
        if (password != null) stored.password = password;
        stored.data.clear();
        stored.data.putAll(data);
        stored.authData.putAll(authData);
    }

    private ParseUser stored() throws ParseException {
        for (ParseUser stored : ACCOUNTS.values()) {
            if (objectId != null && objectId.equals(stored.objectId)) return stored;
        }
        throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no stored account for this user");
    }

    private static String newObjectId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    private static ParseUser byEmail(String email) {
        for (ParseUser stored : ACCOUNTS.values()) {
            if (email.equals(stored.email)) return stored;
        }
        return null;
    }

    /** A fresh copy of the stored account, made the current user. */
    private static ParseUser logInAs(ParseUser stored, boolean isNew) {
        ParseUser user = new ParseUser();
        user.objectId = stored.objectId;
        user.username = stored.username;
        user.email = stored.email;
        user.data.putAll(stored.data);
        user.authData.putAll(stored.authData);
        user.isNew = isNew;
        current = user;
        return user;
    }

    /** Logs in the local account "service-user" linked to the service, creating it on first use. */
    static ParseUser logInLinked(String service, String serviceId) {
        synchronized (ACCOUNTS) {
            String name = service + "-user";
            ParseUser stored = ACCOUNTS.get(name);
            boolean created = stored == null;
            if (created) {
                stored = new ParseUser();
                stored.objectId = newObjectId();
                stored.username = name;
                stored.authData.put(service, serviceId);
                ACCOUNTS.put(name, stored);
            }
            return logInAs(stored, created);
        }
    }

    /** Links this signed-up user to the service. */
    void link(String service, String serviceId) throws ParseException {
        synchronized (ACCOUNTS) {
            stored().authData.put(service, serviceId);
            authData.put(service, serviceId);
        }
    }

    boolean isLinked(String service) {
        return authData.containsKey(service);
    }

    /** The user's id at the linked service, or null. */
    String linkedId(String service) {
        return authData.get(service);
    }

    static void answer(final LogInCallback callback, final ParseUser user, final ParseException error) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.done(user, error);
            }
        });
    }
}
