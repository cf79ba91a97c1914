/* Stand-in for the Facebook SDK 3 (a sign-in service): a Facebook user as the Graph API gives it. */
package com.facebook.model;

import java.util.Map;

/** A Facebook user: id, names, and all fields (e.g. "email") in asMap(). */
public interface GraphUser {
    String getId();

    String getFirstName();

    String getLastName();

    Map<String, Object> asMap();
}
