/* Stand-in for the Facebook SDK 3 (a sign-in service): the answer to a request. */
package com.facebook;

/** A request's answer; the error is null on success. */
public class Response {
    private final FacebookRequestError error;

    Response(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
