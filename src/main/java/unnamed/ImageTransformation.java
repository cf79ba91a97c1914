package unnamed;

import com.squareup.picasso.Transformation;

/**
 * Changes a loaded bitmap before {@link ImageLoader} hands it on: Picasso's Transformation, whose
 * key names the result in the cache.
 */
public interface ImageTransformation extends Transformation {
}
