/*
 * Wraps an Audience Network NativeAd behind getters with other names, and passes taps on the drawn
 * ad to the view registered for interaction.
 */
package unnamed;

import android.graphics.Rect;
import android.view.View;

import com.facebook.ads.NativeAd;

/**
 * A loaded Facebook native ad under the names WrappedNativeAd uses. The ad is drawn into a
 * bitmap, so a tap on it is passed to the view registered with the SDK.
 */
public class FacebookNativeAd {
    private final NativeAd ad;
    private View view;

    public FacebookNativeAd(NativeAd ad) {
        this.ad = ad;
    }

    public NativeAd.Image getMainImage() {
        return ad.getAdCoverImage();
    }

    public NativeAd.Image getIconImage() {
        return ad.getAdIcon();
    }

    /** Null when the ad has no AdChoices icon. */
    public NativeAd.Image getAdChoicesImage() {
        return ad.getAdChoicesIcon();
    }

    public String getTitle() {
        return ad.getAdTitle();
    }

    public String getBody() {
        return ad.getAdBody();
    }

    public String getCallToAction() {
        return ad.getAdCallToAction();
    }

    /** Null when the ad has no rating. */
    public NativeAd.Rating getStarRating() {
        return ad.getAdStarRating();
    }

    /**
     * Returns the AdChoices link URL of the ad.
     */
    public String getLandingUrl() {
        return ad.getAdChoicesLinkUrl();
    }

    public void registerView(View view) {
        this.view = view;
        // The SDK tracks clicks and impressions on this view.
        ad.registerViewForInteraction(view);
    }

    /**
     * x, y and rect are not used: any tap clicks the whole registered view, and nothing happens
     * before registerView.
     */
    public void handleClick(float x, float y, Rect rect) {
        if (view != null) {
            view.performClick();
        }
    }

    /** The SDK counts the impressions of the registered view itself. */
    public void recordImpression() {
    }
}
