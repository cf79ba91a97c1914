package unnamed;

import com.squareup.picasso.Callback;

/**
 * Told by {@link ImageLoader} whether an image reached its view: Picasso's Callback.
 */
public interface ImageLoadListener extends Callback {
}
