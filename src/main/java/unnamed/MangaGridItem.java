/*
 * Setters that adapters call on grid item views, so one binding path can fill any implementing row
 * or thumbnail view.
 */
package unnamed;

import android.content.Context;

public interface MangaGridItem {
    void loadThumbnail(String thumbnailUrl, Context context);

    void setTitle(String title);

    void setSubTitle(String subTitle);

    void setTime(String time);

    void setAuthor(String author);

    void setStatusDrawable(int resource);

    void setCount(int count);

    void setParentWidth(int width);
}
