/* Stand-in for the Parse SDK (a sign-in service): fetch callback. */
package com.parse;

/** Called on the main thread with the fetched object, or null and the error. */
public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
