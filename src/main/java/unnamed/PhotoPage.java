/*
 * Base class for a reader page, which hands out decode jobs for its bitmap and, when it chooses, a
 * region decoder. A counter shared by all pages issues content versions, and invalidateContent
 * swaps in a fresh one so a reader that compares versions knows to reload. Subclasses supply the
 * bitmap job; the size, tap, orientation and hide defaults report nothing.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One page of the reader. The long given to the constructor is the content version: the reader
 * loads the bitmap again when invalidateContent has given the page a new one.
 */
public abstract class PhotoPage {
    /**
     * Shared by every page, so the values newVersion returns are unique across pages and strictly
     * rising.
     */
    private static final AtomicLong lastVersion = new AtomicLong();

    protected final PhotoPageHost host;
    /**
     * Volatile so a version written by invalidateContent is seen by reads on other threads.
     */
    private volatile long version;

    public PhotoPage(PhotoPageHost host, long version) {
        this.host = host;
        this.version = version;
    }

    public static long newVersion() {
        return lastVersion.incrementAndGet();
    }

    public long getVersion() {
        return version;
    }

    public void invalidateContent() {
        version = newVersion();
    }

    public abstract JobPool.Job<Bitmap> getBitmapSource(int targetState, boolean canDeferDecoding);

    /**
     * A null job or result means the page is shown from the full bitmap only.
     */
    public JobPool.Job<BitmapRegionDecoder> getRegionDecoderSource(boolean canDeferDecoding) {
        return null;
    }

    /** The content size in pixels, 0 while unknown. */
    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    /**
     * x and y are view coordinates; bitmapRect is where the page bitmap is drawn in the view.
     * Returns true when the tap was used.
     */
    public boolean handleTap(float x, float y, Rect bitmapRect) {
        return false;
    }

    public int getOrientation() {
        return 0;
    }

    /** Called when the page stops being the shown one. */
    public void onPageHidden() {
    }
}
