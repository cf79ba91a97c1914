/* Stand-in for the Facebook Audience Network SDK (an ad service): ad events. */
package com.facebook.ads;

/** Told when an ad fails, loads or is clicked. */
public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
