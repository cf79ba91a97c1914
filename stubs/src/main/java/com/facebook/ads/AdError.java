/* Stand-in for the Facebook Audience Network SDK (an ad service): why an ad did not load. */
package com.facebook.ads;

/** An ad error, told apart by its code. */
public class AdError {
    public static final AdError NO_FILL = new AdError(1001);
    public static final AdError LOAD_TOO_FREQUENTLY = new AdError(1002);
    public static final AdError INTERNAL_ERROR = new AdError(2001);
    public static final AdError MISSING_PROPERTIES = new AdError(2002);

    private final int errorCode;

    public AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
