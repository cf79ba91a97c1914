/* Stand-in for the Facebook Audience Network SDK (an ad service): a banner view that gets no ad. */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A banner view. The stand-in service delivers no ad: loadAd reports NO_FILL on the main thread. */
public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Always reports NO_FILL on the main looper and never fetches a banner, unlike the SDK.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
