/* Stand-in for the Parse SDK (a sign-in service): sign-up callback. */
package com.parse;

/** Called on the main thread; the error is null when the account was created. */
public interface SignUpCallback {
    void done(ParseException e);
}
