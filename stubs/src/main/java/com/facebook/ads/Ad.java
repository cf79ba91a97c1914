/* Stand-in for the Facebook Audience Network SDK (an ad service): an ad. */
package com.facebook.ads;

/** An ad that listeners are told about. */
public interface Ad {
}
