/*
 * Wraps a Facebook banner as a MoPub custom event banner. loadBanner builds a 320x50 AdView from
 * the placement_id server extra and stores the MoPub listener. It then attaches callbacks that
 * forward load, click and selected errors to that listener, and only then starts the load.
 * onInvalidate detaches the callbacks and destroys the view. It depends on loadBanner having run
 * first, because adView is assigned only there.
 */
package com.zalsavel.mangarock.android.viewer.app.ads;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.Map;

import unnamed.CrashlyticsLogger;
import unnamed.Logger2;

public class MopubFacebookBannerListener extends CustomEventBanner {
    /**
     * Static, so every instance of this adapter shares one logger.
     */
    protected static final Logger2 logger = CrashlyticsLogger.getInstance();
    private AdView adView;
    private CustomEventBannerListener bannerListener;

    @Override
    protected void loadBanner(Context context, CustomEventBannerListener listener, Map<String, Object> localExtras, Map<String, String> extras) {
        logger.debug2("MopubFacebookBannerListener", "MopubFacebookBannerListener loadBanner");
        // If placement_id is missing from the server extras, Map.get returns null and that null is
        // passed straight to the AdView constructor.
        this.adView = new AdView(context, extras.get("placement_id"), AdSize.BANNER_320_50);
        // Kept in a field because the anonymous callbacks below read it after this method returns.
        this.bannerListener = listener;
        this.adView.setAdListener(new AdListener() {

            // Maps Facebook ad errors to MoPub error codes; other codes are ignored
            @Override
            public void onError(Ad ad, AdError error) {
                // For example, a Facebook LOAD_TOO_FREQUENTLY error reaches MoPub as
                // NETWORK_NO_FILL.
                if (error.getErrorCode() == AdError.INTERNAL_ERROR.getErrorCode())
                    MopubFacebookBannerListener.this.bannerListener.onBannerFailed(MoPubErrorCode.INTERNAL_ERROR);
                else if (error.getErrorCode() == AdError.LOAD_TOO_FREQUENTLY.getErrorCode())
                    MopubFacebookBannerListener.this.bannerListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
                else if (error.getErrorCode() == AdError.MISSING_PROPERTIES.getErrorCode())
                    MopubFacebookBannerListener.this.bannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
                else if (error.getErrorCode() == AdError.NO_FILL.getErrorCode())
                    MopubFacebookBannerListener.this.bannerListener.onBannerFailed(MoPubErrorCode.NO_FILL);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Hands the Facebook AdView itself to MoPub as the view to display.
                MopubFacebookBannerListener.this.bannerListener.onBannerLoaded(adView);
            }

            @Override
            public void onAdClicked(Ad ad) {
                MopubFacebookBannerListener.this.bannerListener.onBannerClicked();
            }
        });
        // Called after setAdListener so that no load, error or click callback fires before the
        // forwarding is in place.
        this.adView.loadAd();
    }

    @Override
    protected void onInvalidate() {
        // The listener is cleared before destroy, so no further Facebook callbacks reach the MoPub
        // listener during teardown.
        this.adView.setAdListener(null);
        this.adView.destroy();
    }
}
