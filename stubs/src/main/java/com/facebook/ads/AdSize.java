/* Stand-in for the Facebook Audience Network SDK (an ad service): a banner size. */
package com.facebook.ads;

/** A banner size in dp. */
public class AdSize {
    public static final AdSize BANNER_320_50 = new AdSize(320, 50);

    public final int width;
    public final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
