/* Stand-in for the Parse SDK (a sign-in service): this device's installation record. */
package com.parse;

/** The installation of this app on this device, kept in this process. */
public class ParseInstallation extends ParseObject {
    private static final ParseInstallation CURRENT = new ParseInstallation();

    public static ParseInstallation getCurrentInstallation() {
        return CURRENT;
    }
}
