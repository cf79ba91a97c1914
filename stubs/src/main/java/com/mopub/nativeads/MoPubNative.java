/* Stand-in for the MoPub SDK (an ad service): native ad requests. The stand-in service delivers none. */
package com.mopub.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Asks for a native ad for an ad unit. No ad comes: makeRequest reports a failure on the main thread. */
public class MoPubNative {
    private final MoPubNativeNetworkListener listener;

    public MoPubNative(Context context, String adUnitId, MoPubNativeNetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Makes no request and always fails with NETWORK_NO_FILL, unlike the SDK.
     */
    public void makeRequest() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL);
            }
        });
    }

    /** Told whether a request brought an ad. */
    public interface MoPubNativeNetworkListener {
        void onNativeLoad(NativeResponse nativeResponse);

        void onNativeFail(NativeErrorCode errorCode);
    }
}
