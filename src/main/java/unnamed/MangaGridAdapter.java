/*
 * Flattens a map of source to manga list into one position list plus parallel source and count
 * lists, so each header covers a contiguous run of positions. setMangas rebuilds all three and
 * notifies the grid. getView binds the manga at a position to a recycled or new DiscoveryRowItem.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.controls.stickygridview.DiscoveryRowItem;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Discovery rows of manga grouped by source, with a sticky header naming each source. Positions
 * run through the sources' manga in header order.
 */
public class MangaGridAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<MangaSource> sources = new ArrayList<MangaSource>();
    private final List<Integer> counts = new ArrayList<Integer>();
    private final List<Manga> mangas = new ArrayList<Manga>();

    public MangaGridAdapter(Context context, HashMap<MangaSource, List<Manga>> mangasBySource) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        setMangas(mangasBySource);
    }

    /** Sources without manga get no header. */
    public void setMangas(HashMap<MangaSource, List<Manga>> mangasBySource) {
        // All three lists are cleared and refilled together so that sources, counts and mangas
        // stay in step.
        sources.clear();
        counts.clear();
        mangas.clear();
        // Header order is the HashMap's iteration order, which is not the order the entries were
        // put in. For example, A with 3 manga and B with 2 give positions 0-2 under A and 3-4
        // under B when A comes first. Every list in the map must be non-null.
        for (Map.Entry<MangaSource, List<Manga>> entry : mangasBySource.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                sources.add(entry.getKey());
                counts.add(entry.getValue().size());
                mangas.addAll(entry.getValue());
            }
        }
        notifyDataSetChanged();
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
        return mangas.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView only when it is a DiscoveryRowItem; a null or other view gets a new
        // one.
        DiscoveryRowItem item = convertView instanceof DiscoveryRowItem ? (DiscoveryRowItem) convertView
                : new DiscoveryRowItem(context, parent, R.layout.manga_discovery_fragment_item);
        Manga manga = mangas.get(position);
        item.setTitle(manga.getName());
        item.setAuthor(manga.getAuthor());
        item.setSummary(manga.getDescription());
        item.setCatergories(manga.getCategoriesStr());
        // Concatenated with an empty string to pass the chapter count as text.
        item.setTotalChapters("" + manga.getTotalChapters());
        item.setStatusDrawable(manga.isCompleted() ? R.drawable.ic_book_closed : R.drawable.ic_book);
        item.loadThumbnail(AppUtils.getThumbnailUrl(manga.getSource().getId(), manga.getId()), context);
        return item;
    }

    @Override
    public int getNumHeaders() {
        return sources.size();
    }

    @Override
    public int getCountForHeader(int header) {
        // Unboxes the count for that header; summed over all headers, the counts equal getCount.
        return counts.get(header);
    }

    /** The header layout's root is a TextView. */
    @Override
    public View getHeaderView(int header, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : inflater.inflate(R.layout.header_row_item, parent, false));
        view.setText(sources.get(header).getSourceName());
        return view;
    }
}
