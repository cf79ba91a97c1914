/* Stand-in for the Parse SDK (a sign-in service): save callback. */
package com.parse;

/** Called on the main thread; the error is null when the save succeeded. */
public interface SaveCallback {
    void done(ParseException e);
}
