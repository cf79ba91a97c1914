/* Stand-in for the Parse SDK's Twitter log-in (Parse and Twitter are sign-in services). */
package com.parse;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Twitter log-in through Parse. There is no Twitter to ask: a log-in logs in (creating it on first
 * use) the local account "twitter-user" linked to the Twitter screen name "twitter-user".
 */
public final class ParseTwitterUtils {
    private static final String SERVICE = "twitter";
    private static final Twitter TWITTER = new Twitter();

    private ParseTwitterUtils() {
    }

    public static void logIn(Context context, LogInCallback callback) {
        // No Twitter dialog opens and the context goes unused, unlike the SDK, which asks Twitter
        // to authorize the log-in.
        ParseUser.answer(callback, ParseUser.logInLinked(SERVICE, "twitter-user"), null);
    }

    public static boolean isLinked(ParseUser user) {
        return user.isLinked(SERVICE);
    }

    public static Twitter getTwitter() {
        return TWITTER;
    }

    /** The Twitter account of the current user. */
    public static final class Twitter {
        public String getScreenName() {
            ParseUser user = ParseUser.getCurrentUser();
            return user == null ? null : user.linkedId(SERVICE);
        }

        /** Adds the OAuth header, with the current user's object id as its token. */
        public void signRequest(HttpUriRequest request) {
            ParseUser user = ParseUser.getCurrentUser();
            request.setHeader("Authorization", "OAuth oauth_token=\"" + (user == null ? "" : user.getObjectId()) + "\"");
        }
    }
}
