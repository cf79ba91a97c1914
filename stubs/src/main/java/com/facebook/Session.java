/* Stand-in for the Facebook SDK 3 (a sign-in service): the log-in session. */
package com.facebook;

import java.util.Map;

/** A Facebook session of the stand-in Facebook user, opened by the Parse Facebook log-in. */
public class Session {
    private static volatile Session active;

    private final Map<String, Object> user;
    private boolean opened = true;

    /** user: the Facebook user's fields (id, first_name, last_name, email). */
    public Session(Map<String, Object> user) {
        this.user = user;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Only marks the session closed and clears it as active; unlike the SDK, no cached token is
     * cleared.
     */
    public void closeAndClearTokenInformation() {
        opened = false;
        if (active == this) active = null;
    }

    Map<String, Object> getUser() {
        return user;
    }
}
