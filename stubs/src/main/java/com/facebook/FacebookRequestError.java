/* Stand-in for the Facebook SDK 3 (a sign-in service): a failed request's error. */
package com.facebook;

/** Why a request failed. */
public class FacebookRequestError {
    private final String message;

    FacebookRequestError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
