/*
 * Flattens per-source cross-search results into one list of manga and serves them to a
 * sticky-header grid, with one header per source. The constructor copies each result's mangas, in
 * result order, into a single list. getCount, getItem, getItemId and getView index that flat list,
 * while getNumHeaders and getCountForHeader index the per-source results. The header widget can
 * therefore map a flat position to its section only if each result's getMangaCount equals the size
 * of its getMangas list. The display mode chooses between row and thumbnail item views.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.RowGridViewItem;
import com.synebex.us.controls.stickygridview.ThumbnailGridViewItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult;
import com.zalsavel.mangarock.android.lib.model.MangaCrossSearchResult.MangaResult;

import java.util.ArrayList;
import java.util.List;

public class CrossSearchAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    Logger2 logger = CrashlyticsLogger.getInstance();

    List<MangaCrossSearchResult> results;
    /**
     * Filled only in the constructor, so later changes to the results list change the headers but
     * not these items.
     */
    List<MangaResult> mangas = new ArrayList<MangaResult>();
    private LayoutInflater inflater;

    // 1: list, 2: grid
    private int displayMode = 1;

    private Context context;

    public CrossSearchAdapter(Context context, List<MangaCrossSearchResult> results, int mode) {
        this.results = results;
        this.inflater = LayoutInflater.from(context);
        mangas.clear();
        for (MangaCrossSearchResult result : results) {
            for (MangaResult manga : result.getMangas()) {
                logger.debug2(getClass().getSimpleName(), "CrossSearchAdapter " + manga.getTitle());
                mangas.add(manga);
            }
        }
        this.context = context;
        displayMode = mode;
    }

    @Override
    public int getCount() {
        return mangas.size();
    }

    @Override
    public Object getItem(int position) {
        return mangas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mangas.get(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        logger.debug2(getClass().getSimpleName(), "getView " + position);
        View view = convertView;
        // A recycled view is reused only if it already has the class the current mode needs; after
        // setDisplayMode, views of the other class are replaced. For a mode other than 1 or 2 the
        // view is left as convertView, which must then already implement MangaGridItem.
        if (displayMode == 1 && (view == null || !(view instanceof RowGridViewItem))) {
            view = new RowGridViewItem(context, parent);
        } else if (displayMode == 2 && (view == null || !(view instanceof ThumbnailGridViewItem))) {
            view = new ThumbnailGridViewItem(context, parent);
        }

        // Both item classes are handled through this interface, so one binding path serves both
        // modes.
        MangaGridItem gridItem = (MangaGridItem) view;
        gridItem.setParentWidth(-1);
        MangaResult manga = mangas.get(position);
        gridItem.setTitle(manga.getTitle());
        gridItem.setSubTitle(manga.getAuthor());
        // The thumbnail URL is built from the source ID and the manga ID.
        gridItem.loadThumbnail(AppUtils.getThumbnailUrl(manga.getSourceID(), manga.getID()), context);
        if (manga.isCompleted()) {
            gridItem.setStatusDrawable(R.drawable.ic_book_closed);
        } else {
            gridItem.setStatusDrawable(R.drawable.ic_book);
        }

        if (displayMode == 1) {
            // Only list mode alternates backgrounds: even positions (0, 2, …) get bg_manga_list
            // and odd positions get bg_manga_list_alter. Grid items stay transparent.
            if (position % 2 == 0)
                view.setBackgroundResource(R.drawable.bg_manga_list);
            else
                view.setBackgroundResource(R.drawable.bg_manga_list_alter);
        } else {
            view.setBackgroundResource(R.color.transparent);
        }

        return view;
    }

    @Override
    public int getCountForHeader(int section) {
        // The section size comes from the result's own count, not from its list, so the two must
        // agree for items to fall under the right header.
        return results.get(section).getMangaCount();
    }

    @Override
    public int getNumHeaders() {
        return results.size();
    }

    @Override
    public View getHeaderView(int section, View convertView, ViewGroup parent) {
        View view = convertView;
        TextView tv;
        // The tag is set only when the header is first inflated, so a recycled convertView must be
        // one that this method created.
        if (view == null) {
            view = inflater.inflate(R.layout.header_row_item, null);
            tv = (TextView) view.findViewById(R.id.item_title);
            // the header view keeps its title view as tag
            view.setTag(tv);
        }
        logger.debug2("getHeaderView " + results.get(section).getSourceName());
        tv = (TextView) view.getTag();
        // The header is inflated without a parent and has no layout params, so the parent's params
        // are copied once.
        if (tv.getLayoutParams() == null) {
            tv.setLayoutParams(new ViewGroup.LayoutParams(parent.getLayoutParams()));
        }
        MangaCrossSearchResult result = results.get(section);
        // The plural form is chosen by the count, and the format receives the source name first
        // and then the count. For example, a count of 1 selects the singular form.
        tv.setText(String.format(context.getResources().getQuantityString(R.plurals.manga_found_format, result.getMangaCount()), result.getSourceName(), result.getMangaCount()));
        return view;
    }


    public List<MangaCrossSearchResult> getResults() {
        return results;
    }

    /**
     * Existing views are not rebuilt here; the new mode takes effect as views are bound again.
     */
    public void setDisplayMode(int mode) {
        displayMode = mode;
    }
}
