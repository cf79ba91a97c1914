/*
 * Adapts a NativeResponse to NativeAdBase, forwarding clicks and impressions with the view given
 * at construction and loading images through ImageLoader from the response's URLs. With a null
 * response the text getters return fixed demo strings, the icon comes from a fixed URL, and the
 * main image, its URL and the image key are null. The impressed flag is local and is set by
 * recordImpression whether or not a response exists.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

import com.mopub.nativeads.NativeResponse;

import java.io.IOException;

public class MopubNativeAd extends NativeAdBase {
	public NativeResponse nativeResponse;

	private boolean impressed = false;

	private Context context;
	private View view;
	
	public MopubNativeAd(Context context, NativeResponse nativeAd, View view) {
		nativeResponse = nativeAd;
		this.context = context;
		this.view = view;
	}

	@Override
	public void handleClick(Context activity, float dpiX, float dpiY, Rect rect) {
		// The tap coordinates, rect and context are ignored; the response receives only the stored
		// view.
		if (nativeResponse != null) {
			nativeResponse.handleClick(view);
		}
	}

	@Override
	public Bitmap getMainImage() {
		Bitmap bmp = null;
		if (nativeResponse != null) {
			try {
				bmp = ImageLoader.with(context).load(nativeResponse.getMainImageUrl()).getBitmap();
			} catch (IOException e) {
				// A failed load is only printed, so the getter returns null.
				e.printStackTrace();
			}
		}
		return bmp;
	}

	@Override
	public Bitmap getIconImage() {
		Bitmap bmp = null;
		if (nativeResponse != null) {
			try {
				bmp = ImageLoader.with(context).load(nativeResponse.getIconImageUrl()).getBitmap();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				bmp = ImageLoader.with(context).load("https://app.mopub.com/public/images/mopub-logo2.png").getBitmap();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmp;
	}

	@Override
	public String getTitle() {
		return nativeResponse != null ? nativeResponse.getTitle() : "Demo Item";
	}

	@Override
	public String getBody() {
		return nativeResponse != null ? nativeResponse.getText() : "Mopub subtitle";
	}

	@Override
	public String getSponsoredLabel() {
		return "Ad";
	}

	@Override
	public String getCallToAction() {
		return nativeResponse != null ? nativeResponse.getCallToAction() : "Install";
	}
	
	@Override
	public float getStarRating() {
		// The rating is converted through its string form; a missing response or rating gives 0.
		return nativeResponse == null || nativeResponse.getStarRating() == null ? 0 : Float.parseFloat(nativeResponse.getStarRating().toString());
	}

	@Override
	public void recordImpression() {
		if (nativeResponse != null) {
			nativeResponse.recordImpression(view);
		}
		// Set even when there is no response, so isImpressed becomes true after any call.
		impressed = true;
	}
	
	@Override
	public boolean isImpressed() {
		return impressed;
	}

	@Override
	public String getMainImageUrl() {
		return nativeResponse != null ? nativeResponse.getMainImageUrl() : null;
	}

	@Override
	public String getImageKey() {
		// Joining the main image URL with the click destination keeps two ads that share an image
		// on different keys.
		return nativeResponse != null ? nativeResponse.getMainImageUrl() + nativeResponse.getClickDestinationUrl() : null;
	}
}
