/*
 * A built-in house ad that fills the NativeAdBase slots from app resources: bundled drawables for
 * the images, string resources for the text, and a fixed five-star rating. Impressions are not
 * recorded and isImpressed always returns false. A click either shows an explanatory dialog or
 * opens the offers screen through AppSettings, depending on the connection state AdPolicy reports.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.synebex.us.App;
import com.synebex.us.R;

import java.io.IOException;

public class PhotoViewerNativeAd extends NativeAdBase {

	@Override
	public void handleClick(Context activity, float dpiX, float dpiY, Rect rect) {
		// Status 2 shows the learn-more dialog instead of the offers
		if (AdPolicy.getConnectionState(true, true) == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getResources().getString(R.string.tapjoy_learn_more));
			builder.setTitle(activity.getResources().getString(R.string.tapjoy_learn_more_title));
			// A positive button with a null listener just dismisses the dialog.
			builder.setPositiveButton(R.string.common_Ok, null);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		else {
			// Every state other than 2 opens the offers using the context passed with the click.
			AppSettings.showTapjoyOffers(activity);
		}
	}

	@Override
	public Bitmap getMainImage() {
		Bitmap bmp = null;
		try {
			// Images load through the application context, not the clicked activity; an
			// IOException is printed and yields null.
			bmp = ImageLoader.with(App.getAppContext()).load(R.drawable.photoviewer_native_ad).getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	@Override
	public Bitmap getIconImage() {
		Bitmap bmp = null;
		try {
			bmp = ImageLoader.with(App.getAppContext()).load(R.drawable.ic_app).getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

	@Override
	public String getTitle() {
		return App.getAppContext().getResources().getString(R.string.photoviewer_native_ad_title);
	}

	@Override
	public String getCallToAction() {
		return App.getAppContext().getResources().getString(R.string.photoviewer_native_ad_action);
	}
	
	@Override
	public String getSponsoredLabel() {
		return App.getAppContext().getResources().getString(R.string.photoviewer_native_ad_headtext);
	}

	@Override
	public String getBody() {
		return App.getAppContext().getResources().getString(R.string.photoviewer_native_ad_subtitle);
	}

	@Override
	public float getStarRating() {
		// The rating is constant, independent of any external data.
		return 5;
	}

	@Override
	public void recordImpression() {
	}

	@Override
	public boolean isImpressed() {
		// Stays false because recordImpression stores nothing.
		return false;
	}

	@Override
	public String getMainImageUrl() {
		// A fixed value rather than a network address; getImageKey below is likewise constant, so
		// every instance returns the same key.
		return "Res 2130837801";
	}

	@Override
	public String getImageKey() {
		return "UnlockNativeAd";
	}
}
