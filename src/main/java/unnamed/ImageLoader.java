/*
 * Wraps one Picasso RequestCreator behind a chain of calls: load replaces the held request, each
 * option call changes it in place, and a terminal call hands it to Picasso. An option or terminal
 * call before any load throws NullPointerException, because the request field is still null.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;

/**
 * Fluent image loader handing on to Picasso: with(context).load(..), then options, then a
 * terminal (into, get/getBitmap, preload). Each with() starts a new request.
 */
public class ImageLoader {
    private final Picasso picasso;
    private RequestCreator request;

    private ImageLoader(Picasso picasso) {
        this.picasso = picasso;
    }

    public static ImageLoader with(Context context) {
        // Picasso.with returns the app's shared Picasso instance, so all loaders share its caches.
        return new ImageLoader(Picasso.with(context));
    }

    public ImageLoader load(String path) {
        // Starts a fresh request; options set after an earlier load are dropped.
        request = picasso.load(path);
        return this;
    }

    public ImageLoader load(int resourceId) {
        request = picasso.load(resourceId);
        return this;
    }

    public ImageLoader placeholder(int resourceId) {
        request.placeholder(resourceId);
        return this;
    }

    public ImageLoader placeholder(Drawable drawable) {
        request.placeholder(drawable);
        return this;
    }

    public ImageLoader error(int resourceId) {
        request.error(resourceId);
        return this;
    }

    public ImageLoader resize(int width, int height) {
        request.resize(width, height);
        return this;
    }

    public ImageLoader centerCrop() {
        // Picasso needs a resize on the same request for centerCrop and rejects the request at the
        // terminal call otherwise.
        request.centerCrop();
        return this;
    }

    public ImageLoader config(Bitmap.Config config) {
        request.config(config);
        return this;
    }

    public ImageLoader transform(ImageTransformation transformation) {
        request.transform(transformation);
        return this;
    }

    public void into(ImageView view) {
        // Loads asynchronously; the view shows the placeholder until the image or the error
        // drawable arrives.
        request.into(view);
    }

    public void into(ImageView view, ImageLoadListener listener) {
        request.into(view, listener);
    }

    /** Loads the bitmap on the calling thread, which must not be the UI thread. */
    public Bitmap get() throws IOException {
        return request.get();
    }

    public Bitmap getBitmap() throws IOException {
        return get();
    }

    /** Loads the image into the cache only. */
    public void preload() {
        request.fetch();
    }
}
