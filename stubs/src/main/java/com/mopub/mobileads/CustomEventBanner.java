/* Stand-in for the MoPub SDK (an ad service): a custom banner event. */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

/** A banner from another ad network, loaded for MoPub and reported to its listener. */
public abstract class CustomEventBanner {
    protected abstract void loadBanner(Context context, CustomEventBannerListener listener,
            Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();

    /** Told how the banner load ended and when the banner is clicked. */
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerClicked();
    }
}
