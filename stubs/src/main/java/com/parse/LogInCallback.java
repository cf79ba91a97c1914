/* Stand-in for the Parse SDK (a sign-in service): log-in callback. */
package com.parse;

/** Called on the main thread with the logged-in user, or null and the error. */
public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
