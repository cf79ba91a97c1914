/*
 * Serves chapter data from two places: page and chapter URL lists come from the API reached
 * through ServiceLocator, while chapter rows, single chapters and the read flag go through the
 * database helper inherited from BaseDao. mergeChapters works only in memory, copying the read
 * flag from a previous chapter list onto a newly fetched one by matching chapter ids.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;

import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.util.List;

public class ChapterDaoImpl extends BaseDao implements ChapterStore {

    public ChapterDaoImpl(Context context) {
        super(context);
    }

    @Override
    public List<String> getPageUrls(int chapterId, int mangaId) throws Exception {
        // The parameters arrive as (chapterId, mangaId) but are passed to the API as (mangaId,
        // chapterId); getChapterUrls below already receives them in the API's order.
        return ServiceLocator.getInstance().getApi().getPageUrls(mangaId, chapterId);
    }

    @Override
    public List<String> getChapterUrls(int mangaId, int chapterId) throws Exception {
        return ServiceLocator.getInstance().getApi().getChapterUrls(mangaId, chapterId);
    }

    @Override
    public Cursor getChapters(int mangaId, boolean downloadedOnly, boolean ascending) throws Exception {
        return database.queryChapters(mangaId, downloadedOnly, ascending);
    }

    @Override
    public MangaChapter getChapter(int chapterId) throws Exception {
        return database.findById(chapterId, MangaChapter.class);
    }

    @Override
    public void updateChapter(int mangaId, int chapterId, int chapterIndex, List<ChapterPage> chapterPages, boolean completed) throws Exception {

    }

    @Override
    public void mergeChapters(List<MangaChapter> oldChapters, List<MangaChapter> chapters) {
        // A null or empty list on either side returns at once, so the new chapters keep the read
        // flags they came with.
        if (oldChapters == null || oldChapters.size() == 0 || chapters == null || chapters.size() == 0) {
            return;
        }
        SparseIntArray chapterMap = new SparseIntArray();
        int i = 0;
        // Map each old chapter id to its index
        for (MangaChapter chapter:oldChapters){
            // If two old chapters share an id, the later index overwrites the earlier one, so the
            // last occurrence supplies the read flag.
            chapterMap.put(chapter.getId(), i);
            i++;
        }

        // Example: old chapters [id 5 read, id 7 unread] and new chapters [7, 9, 5] give 7 unread
        // and 5 read, while 9 keeps its own flag.
        for (MangaChapter newChapter : chapters) {
            int oldIndex = chapterMap.get(newChapter.getId(), -1);
            // -1 when the chapter is not among the old ones; otherwise keep its read state
            if (oldIndex >= 0) {
                MangaChapter oldChapter = oldChapters.get(oldIndex);
                newChapter.setRead(oldChapter.isRead());
            }
        }
    }

    @Override
    public void markChapterRead(int chapterId) throws Exception {

        // Only the read column is set to 1 on the MangaChapter row whose _id equals chapterId;
        // other columns are left as stored.
        ContentValues values = new ContentValues();
        values.put("read", 1);
        database.update("MangaChapter", "_id", chapterId, values);
    }
}
