/* Stand-in for the Facebook Audience Network SDK (an ad service): a native ad that gets no ad. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * A native ad: its texts, images and rating once loaded. The stand-in service delivers no ad:
 * loadAd reports NO_FILL on the main thread and the getters give null.
 */
public class NativeAd implements Ad {
    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports NO_FILL on the main looper; the SDK fetches an ad.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(NativeAd.this, AdError.NO_FILL);
            }
        });
    }

    /**
     * Null even after loadAd, as every getter here is; the SDK returns the loaded ad's fields.
     */
    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public Image getAdChoicesIcon() {
        return null;
    }

    public String getAdChoicesLinkUrl() {
        return null;
    }

    public Rating getAdStarRating() {
        return null;
    }

    /** Clicks on the view then go to the ad. */
    public void registerViewForInteraction(View view) {
    }

    /** An image of the ad. */
    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    /** The ad's rating. */
    public static class Rating {
        private final double value;

        public Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
