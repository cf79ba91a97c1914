/*
 * Repository built from an Android Context; it adds nothing to MangaRepository.
 */
package unnamed;

import android.content.Context;

public class CacheStore extends MangaRepository {

    public CacheStore(Context context) {
        super(context);
    }
}
