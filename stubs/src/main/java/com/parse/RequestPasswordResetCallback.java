/* Stand-in for the Parse SDK (a sign-in service): password-reset callback. */
package com.parse;

/** Called on the main thread; the error is null when the reset mail went out. */
public interface RequestPasswordResetCallback {
    void done(ParseException e);
}
