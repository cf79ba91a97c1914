/*
 * Declares chapter storage operations: reading chapter and page URLs, listing a manga's chapters
 * as a Cursor filtered by download state and sort order, merging local and remote chapter lists,
 * and recording pages, completion and read state.
 */
package unnamed;

import android.database.Cursor;

import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.util.List;

public interface ChapterStore {

    List<String> getChapterUrls(int mangaId, int chapterId) throws Exception;

    void updateChapter(final int mangaId,final int chapterId, final int chapterIndex, final List<ChapterPage> chapterPages, final boolean completed) throws Exception;

    Cursor getChapters(int mangaId, boolean downloadedOnly, boolean ascending) throws Exception;

    void mergeChapters(List<MangaChapter> localChapters, List<MangaChapter> remoteChapters);

    MangaChapter getChapter(int chapterId) throws Exception;

    List<String> getPageUrls(int chapterId, int mangaId) throws Exception;

    void markChapterRead(final int chapterId) throws Exception;
}
