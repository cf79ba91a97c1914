/* Stand-in for the MoPub SDK (an ad service): a native ad. The stand-in service delivers none. */
package com.mopub.nativeads;

import android.view.View;

/** A native ad's content and its click and impression reports. Nothing creates one: no ads come. */
public interface NativeResponse {
    String getTitle();

    String getText();

    String getMainImageUrl();

    String getIconImageUrl();

    String getCallToAction();

    Double getStarRating();

    String getClickDestinationUrl();

    void handleClick(View view);

    void recordImpression(View view);
}
