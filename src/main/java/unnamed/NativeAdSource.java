/*
 * Each request round asks MoPub and Facebook at once, and whichever load callback runs last
 * replaces latestAd; a failure leaves it as it was. getAd starts a new round while there is no ad
 * or the current one has been shown. Meanwhile it returns the old ad or the in-house one.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.NativeResponse;

/**
 * Ads for the reader's ad page. Asks MoPub and Facebook for native ads and keeps the latest one
 * that loaded; until one has, the in-house PhotoViewerNativeAd stands in. After stop no more ads
 * are asked for.
 */
public class NativeAdSource {
    private static final String MOPUB_AD_UNIT_ID = "YOUR_MOPUB_NATIVE_AD_UNIT_ID";
    private static final String FACEBOOK_PLACEMENT_ID = "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID";

    private final Context context;
    private final NativeAdBase inHouseAd = new PhotoViewerNativeAd();
    private volatile NativeAdBase latestAd;
    private volatile boolean stopped;

    public NativeAdSource(Context context) {
        this.context = context;
        // Asks for ads right away so that one may be ready by the first getAd.
        requestAds();
    }

    /**
     * The latest network ad, else the in-house ad; never null. Once the latest ad has been shown,
     * new ones are asked for.
     */
    public NativeAdBase getAd() {
        // Read once so that the check and the return see the same ad, even if a callback swaps it
        // in between.
        NativeAdBase ad = latestAd;
        if (ad == null || ad.isImpressed()) {
            // Every such call starts another round until a fresh ad loads.
            requestAds();
        }
        return ad != null ? ad : inHouseAd;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }

    private void requestAds() {
        // stop only blocks new rounds; callbacks from rounds already started can still set
        // latestAd.
        if (stopped) {
            return;
        }
        new MoPubNative(context, MOPUB_AD_UNIT_ID, new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeResponse nativeResponse) {
                latestAd = new MopubNativeAd(context, nativeResponse, new View(context));
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
            }
        }).makeRequest();

        // Final so that the listener can wrap this same NativeAd when it loads.
        final NativeAd facebookAd = new NativeAd(context, FACEBOOK_PLACEMENT_ID);
        facebookAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
                latestAd = new WrappedNativeAd(new FacebookNativeAd(facebookAd));
            }

            @Override
            public void onAdClicked(Ad ad) {
            }
        });
        facebookAd.loadAd();
    }
}
