/* Stand-in for the Parse SDK's Facebook log-in (Parse and Facebook are sign-in services). */
package com.parse;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

import java.util.HashMap;
import java.util.Map;

/**
 * Facebook log-in through Parse. There is no Facebook to ask: a log-in logs in (creating it on
 * first use) the local account "facebook-user" linked to the stand-in Facebook user, a link links
 * the given user, and both open a Facebook session for that Facebook user.
 */
public final class ParseFacebookUtils {
    private static final String SERVICE = "facebook";

    private ParseFacebookUtils() {
    }

    public static void logIn(Activity activity, int requestCode, LogInCallback callback) {
        // Ignores the activity and request code and opens no Facebook log-in, unlike the SDK; the
        // linked id is the current time in milliseconds.
        ParseUser user = ParseUser.logInLinked(SERVICE, String.valueOf(System.currentTimeMillis()));
        openSession(user);
        ParseUser.answer(callback, user, null);
    }

    public static void link(ParseUser user, Activity activity, int requestCode, final SaveCallback callback) {
        ParseException error = null;
        try {
            // Links at once without asking Facebook; the callback is posted rather than called
            // inline.
            user.link(SERVICE, String.valueOf(System.currentTimeMillis()));
            openSession(user);
        } catch (ParseException e) {
            error = e;
        }
        final ParseException result = error;
        ParseObject.post(new Runnable() {
            @Override
            public void run() {
                callback.done(result);
            }
        });
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(SERVICE);
    }

    public static Session getSession() {
        return Session.getActiveSession();
    }

    /** The stand-in log-in has already answered; no activity result is awaited. */
    public static void finishAuthentication(int requestCode, int resultCode, Intent data) {
    }

    private static void openSession(ParseUser user) {
        Map<String, Object> me = new HashMap<String, Object>();
        me.put("id", user.linkedId(SERVICE));
        me.put("first_name", "Facebook");
        me.put("last_name", "User");
        me.put("email", "facebook-user@example.com");
        Session.setActiveSession(new Session(me));
    }
}
