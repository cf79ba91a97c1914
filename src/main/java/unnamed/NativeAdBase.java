/*
 * Abstract ad model that the reader's ad page draws and drives. Subclasses supply images, texts
 * and rating, record impressions and handle taps. They may also override the defaults for ad type,
 * view registration, AdChoices and landing page.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * A native ad as the reader's ad page draws it: images, texts, rating, click and impression.
 * The members with bodies are optional parts an ad may leave out.
 */
public abstract class NativeAdBase {

    /** A tap at (x, y) in the drawn ad, whose bounds are rect. */
    public abstract void handleClick(Context context, float x, float y, Rect rect);

    public abstract Bitmap getMainImage();

    public abstract Bitmap getIconImage();

    public abstract String getTitle();

    public abstract String getCallToAction();

    public abstract String getSponsoredLabel();

    public abstract String getBody();

    /** 0 to 5; 0 shows no stars. */
    public abstract float getStarRating();

    public abstract void recordImpression();

    /** True once the ad has been shown, so the page asks for a new one. */
    public abstract boolean isImpressed();

    public abstract String getMainImageUrl();

    /** Tells the drawn image of one ad from another's. */
    public abstract String getImageKey();

    /**
     * 0 unless a subclass returns something else.
     */
    public int getAdType() {
        return 0;
    }

    /**
     * Does nothing here; subclasses that track their own views override it.
     */
    public void registerView(View view) {
    }

    /**
     * null means the ad has no AdChoices image to draw, and likewise for the text below.
     */
    public Bitmap getAdChoicesImage() {
        return null;
    }

    public String getAdChoicesText() {
        return null;
    }

    /** Returns false when the ad has no landing page to open. */
    public boolean openLandingPage(Context context) {
        return false;
    }
}
