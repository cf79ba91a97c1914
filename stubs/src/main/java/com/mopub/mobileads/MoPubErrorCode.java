/* Stand-in for the MoPub SDK (an ad service): why an ad failed. */
package com.mopub.mobileads;

/** Why MoPub got no ad. */
public enum MoPubErrorCode {
    NO_FILL, NETWORK_NO_FILL, INTERNAL_ERROR, ADAPTER_CONFIGURATION_ERROR
}
