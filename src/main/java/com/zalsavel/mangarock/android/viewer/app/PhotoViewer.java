/*
 * Runs the reader screen. onCreate either takes the photo_files list or starts ChapterTask, which
 * loads the manga, chapter and page sources off the main thread and hands them to setPages.
 * setPages wraps each source in an ImagePage, appends the ad page and the optional discovery page,
 * and sets the adapter; PageAdapter then creates a PageView per page, and loadPage decodes its
 * bitmap on the JobPool. Page changes go through showPage, which tracks current, notifies the page
 * being left and queues saveProgress. The request is saved in onSaveInstanceState, and the JobPool
 * and ad source are released in onDestroy.
 */
package com.zalsavel.mangarock.android.viewer.app;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.synebex.us.R;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaChapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AppSettings;
import unnamed.AsyncTaskBase;
import unnamed.ChapterStore;
import unnamed.DaoProvider;
import unnamed.DownloadManager;
import unnamed.ImageLoader;
import unnamed.JobPool;
import unnamed.NativeAdSource;
import unnamed.PageRequest;
import unnamed.PathBuilder;
import unnamed.PhotoPage;
import unnamed.PhotoPageHost;
import unnamed.PhotoViewerAdPage;
import unnamed.PhotoViewerController;
import unnamed.PhotoViewerDiscoveryPage;
import unnamed.StorageUtils;

/**
 * The reader: a chapter's pages to swipe through, then an ad page and, when the viewer discovery
 * setting is on, a page of related manga. Extras: reader_info (a PageRequest: chapter id in
 * pageIndex, source id in pageSize, the page to open in pageOffset) or photo_files (local image
 * files). A chapter's pages are its downloaded files when it is downloaded, else the server's. The
 * page shown is saved to Recent, and the chapter is marked read at its last page.
 */
public class PhotoViewer extends BaseMRFragmentActivity implements PhotoPageHost, PhotoViewerController {

    private ViewPager pager;
    /**
     * Runs bitmap loads and progress saves off the main thread; it is shut down in onDestroy.
     */
    private final JobPool jobPool = new JobPool();
    private NativeAdSource adSource;
    private PageRequest request;
    private Manga manga;
    private MangaChapter chapter;
    /**
     * Volatile, and setPages replaces the whole list at once, so a reader sees either the old list
     * or the new one, never a half-built one.
     */
    private volatile List<PhotoPage> pages = new ArrayList<PhotoPage>();
    /**
     * -1 until the first showPage, so the first position reported always passes the repeat check.
     */
    private volatile int current = -1;
    /**
     * Number of ImagePage entries: the ad page sits at index imageCount, and the discovery page,
     * when present, comes after it.
     */
    private int imageCount;
    /**
     * Set once the last image page has been reached, so the chapter is marked read only once per
     * viewer instance.
     */
    private boolean markedRead;
    /**
     * Time of the last Back that only showed the hint. It starts at 0, so with the setting on the
     * first Back always shows the hint.
     */
    private long backPressedTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);
        pager = (ViewPager) findViewById(R.id.viewer_pager);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        adSource = new NativeAdSource(this);

        // Null when the viewer was opened with photo_files alone; then no discovery page is added.
        request = (PageRequest) getIntent().getSerializableExtra("reader_info");
        if (savedInstanceState != null) {
            // Recreated (e.g. rotated): the request holds the page shown last.
            request = (PageRequest) savedInstanceState.getSerializable("reader_info");
        }
        String[] files = getIntent().getStringArrayExtra("photo_files");
        // Local files are shown as given with no lookup. Otherwise ChapterTask reads request, so
        // reader_info must be present in that case.
        if (files != null) {
            setPages(Arrays.asList(files));
        } else {
            new ChapterTask(this).execute(request);
        }
    }

    /**
     * Example: 20 sources with discovery on give 22 pages, with images at 0 to 19, the ad at 20
     * and discovery at 21. A saved pageOffset of 25 is clamped to 19, the last image. This sets
     * the adapter, so it runs on the main thread, from onCreate or onPostExecute.
     */
    private void setPages(List<String> sources) {
        List<PhotoPage> list = new ArrayList<PhotoPage>();
        for (String source : sources) {
            list.add(new ImagePage(this, source));
        }
        imageCount = list.size();
        list.add(new PhotoViewerAdPage(this, this, this, adSource));
        if (request != null && AppSettings.isViewerDiscovery()) {
            list.add(new PhotoViewerDiscoveryPage(this, request, this));
        }
        pages = list;
        pager.setAdapter(new PageAdapter());
        if (request != null) {
            pager.setCurrentItem(Math.min(request.getPageOffset(), imageCount - 1), false);
        }
        // Called directly so the start page is handled even if the listener does not report it;
        // the repeat check in showPage drops a double report.
        showPage(pager.getCurrentItem());
    }

    /**
     * Only image pages update the request offset and save progress; the ad and discovery pages at
     * imageCount and beyond do not. The last image, at imageCount - 1, also marks the chapter read
     * the first time it is shown. Example: with 20 images, showing 19 saves page 19 and marks the
     * chapter read, while showing 20 saves nothing.
     */
    private void showPage(int position) {
        if (position == current) {
            return;
        }
        // Read before current changes, so this is the page being left, which is told it is now
        // hidden.
        PhotoPage hidden = getPage(0);
        current = position;
        if (hidden != null) {
            hidden.onPageHidden();
        }
        // manga is set only by ChapterTask, so a photo_files viewer never saves progress; whenever
        // manga is set, request is non-null too.
        if (manga != null && position < imageCount) {
            request.setPageOffset(position);
            saveProgress(position, position == imageCount - 1 && !markedRead);
        }
    }

    /**
     * Saves the page to Recent and, when markRead, marks the chapter read.
     */
    private void saveProgress(final int page, final boolean markRead) {
        // Updated on the calling thread before the job runs, so a quick second visit to the last
        // page does not queue another mark.
        markedRead |= markRead;
        // Copied into finals so the job uses the manga and chapter current at this moment.
        final Manga manga = this.manga;
        final MangaChapter chapter = this.chapter;
        jobPool.submit(new JobPool.Job<Void>() {
            @Override
            public Void run(JobPool.JobContext jc) {
                try {
                    AccountManager.getMangaService().updateChapterProgress(manga, chapter, page);
                    if (markRead) {
                        // ChapterStore.markChapterRead sets read = 1 on the chapter row.
                        DaoProvider.getInstance().getChapterDao().markChapterRead(chapter.getId());
                    }
                } catch (Exception e) {
                    // A failure is only reported through onError; it is not retried, and the
                    // viewer stays open.
                    onError(e);
                }
                return null;
            }
        }, null);
    }

    /**
     * Records the page's version before loading, so refreshPages can later tell whether the view
     * shows an older version. The bitmap, which may be null, is set on the view when the job
     * finishes.
     */
    private void loadPage(final PageView view) {
        view.version = view.page.getVersion();
        jobPool.submit(view.page.getBitmapSource(0, false), new JobPool.JobListener<Bitmap>() {
            @Override
            public void onJobDone(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public BaseMRFragmentActivity getActivity() {
        return this;
    }

    @Override
    public void refreshPages() {
        // Only the views the pager holds right now are checked; pages without a view pick up their
        // current version when PageAdapter creates them.
        for (int i = 0; i < pager.getChildCount(); i++) {
            PageView view = (PageView) pager.getChildAt(i);
            if (view.version != view.page.getVersion()) {
                loadPage(view);
            }
        }
    }

    @Override
    public PhotoPage getPage(int offset) {
        List<PhotoPage> list = pages;
        // Index relative to current: with current 5, offset -1 gives page 4. Out of range,
        // including before the first showPage while current is -1, gives null.
        int index = current + offset;
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (AppSettings.isViewerVolumeNavigation()
                && (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // Volume down moves forward one page and volume up moves back one; returning true
            // consumes the key, so the volume does not change.
            pager.setCurrentItem(pager.getCurrentItem() + (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? 1 : -1));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // With the setting on, the first Back only asks for a second one within 2 s.
        if (AppSettings.isViewerDoubleBackToExit() && System.currentTimeMillis() - backPressedTime > 2000) {
            // Example: Back at time t shows the hint. Back again at t + 1500 finds 1500 <= 2000
            // and leaves, while Back at t + 2500 shows the hint again.
            backPressedTime = System.currentTimeMillis();
            showToast(R.string.settings_tap_back, Toast.LENGTH_SHORT);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The request carries the pageOffset that showPage keeps updated.
        outState.putSerializable("reader_info", request);
    }

    @Override
    public void onDestroy() {
        // Releases the ad source and job pool this activity created.
        adSource.stop();
        jobPool.shutdown();
        super.onDestroy();
    }

    /**
     * Reads pages on each call, so a new list shows only after setPages sets a fresh adapter.
     * Views are not reused: each instantiateItem builds a new PageView and starts its load, and
     * destroyItem just removes it.
     */
    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key object, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PageView view = new PageView(pages.get(position));
            container.addView(view);
            loadPage(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Shows one page's bitmap, fitted to the screen, and hands taps to the page with the rect the
     * bitmap is drawn in.
     */
    private class PageView extends ImageView implements View.OnTouchListener, View.OnClickListener {
        final PhotoPage page;
        /**
         * The page version the shown bitmap was loaded for, which refreshPages compares.
         */
        long version;
        private float touchX;
        private float touchY;

        PageView(PhotoPage page) {
            super(PhotoViewer.this);
            this.page = page;
            setOnTouchListener(this);
            setOnClickListener(this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Records the position of every touch event, so at click time it holds the last one,
            // where the finger lifted. Returning false lets the click handler still fire.
            touchX = event.getX();
            touchY = event.getY();
            return false;
        }

        @Override
        public void onClick(View v) {
            Drawable drawable = getDrawable();
            // With no drawable the bitmap has not loaded, and the tap is ignored.
            if (drawable != null) {
                // The drawable's bounds are in bitmap space; mapping them through the image matrix
                // gives where the bitmap is drawn in the view. Example: bounds 0,0,800,1200 with a
                // 0.9 scale and a 60 px downward shift become 0,60,720,1140.
                RectF drawn = new RectF(drawable.getBounds());
                getImageMatrix().mapRect(drawn);
                Rect bitmapRect = new Rect();
                drawn.round(bitmapRect);
                page.handleTap(touchX, touchY, bitmapRect);
            }
        }
    }

    /**
     * A page image: a local file, or a URL loaded with ImageLoader.
     */
    static class ImagePage extends PhotoPage {
        private final Context context;
        private final String source;

        ImagePage(PhotoViewer viewer, String source) {
            super(viewer, newVersion());
            // The application context, not the activity, is kept for the image loader.
            this.context = viewer.getApplicationContext();
            this.source = source;
        }

        @Override
        public JobPool.Job<Bitmap> getBitmapSource(int targetState, boolean canDeferDecoding) {
            return new JobPool.Job<Bitmap>() {
                @Override
                public Bitmap run(JobPool.JobContext jc) {
                    // Any source that does not start with http is read as a file path; decodeFile
                    // gives null when it cannot decode the file.
                    if (!source.startsWith("http")) {
                        return BitmapFactory.decodeFile(source);
                    }
                    try {
                        return ImageLoader.with(context).load(source).get();
                    } catch (IOException e) {
                        // The page stays blank.
                        return null;
                    }
                }
            };
        }
    }

    /**
     * Reads the manga and the chapter of the PageRequest and the chapter's page files or URLs;
     * with the auto-download setting on, queues the next chapter for download.
     */
    static class ChapterTask extends AsyncTaskBase<PhotoViewer, Object[]> {
        ChapterTask(PhotoViewer viewer) {
            super(viewer);
        }

        @Override
        public Object[] doInBackground(Object... params) throws Exception {
            // Runs off the main thread, with the PageRequest as the only parameter. If the chapter
            // id appears in the cursor getChapters(mangaId, true, true) returns, the pages are the
            // sorted files in its chapter directory; otherwise they are the store's page URLs. The
            // returned array holds manga, chapter and sources in that order, and onPostExecute
            // reads them by index.
            PageRequest request = (PageRequest) params[0];
            int mangaId = request.getMangaId();
            int chapterId = request.getPageIndex();
            ChapterStore store = DaoProvider.getInstance().getChapterDao();
            Manga manga = AccountManager.getMangaService().getMangaById(mangaId);
            List<String> sources;
            // contains closes the cursor, so it is not used again here.
            if (contains(store.getChapters(mangaId, true, true), chapterId)) {
                sources = StorageUtils.listSortedFiles(new File(PathBuilder.chapterDir(mangaId, chapterId)));
            } else {
                sources = store.getPageUrls(chapterId, mangaId);
            }
            // Runs before the result is returned, so an exception from it fails the whole task.
            if (AppSettings.isAutoDownloadNextChapter()) {
                downloadNextChapter(manga, chapterId);
            }
            return new Object[]{manga, store.getChapter(chapterId), sources};
        }

        /**
         * Queues the chapter after chapterId unless it is downloaded or queued already, or the
         * download limit says no.
         */
        private static void downloadNextChapter(Manga manga, int chapterId) throws Exception {
            Cursor cursor = DaoProvider.getInstance().getChapterDao().getChapters(manga.getId(), false, true);
            int nextId = -1;
            String nextTitle = null;
            try {
                // Stops as soon as nextId is set. The inner moveToNext steps to the following row,
                // so a match on the last row ends the loop with the cursor exhausted.
                while (nextId < 0 && cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndex("_id")) == chapterId && cursor.moveToNext()) {
                        nextId = cursor.getInt(cursor.getColumnIndex("_id"));
                        nextTitle = cursor.getString(cursor.getColumnIndex("title"));
                    }
                }
            } finally {
                cursor.close();
            }
            // queryByMangaId lists the chapters with no download task yet.
            if (nextId >= 0 && contains(DaoProvider.getInstance().getDownloadDao().queryByMangaId(manga.getId()), nextId)
                    && AccountManager.getMangaService().isDownloadMangaAllowed(manga.getId())) {
                // Queues one chapter, with its title, as one-element lists; the source id is taken
                // from manga.getSource(), which must not be null.
                DownloadManager.getInstance().enqueueChapters(manga.getSource().getId(), manga.getId(),
                        Arrays.asList(nextId), Arrays.asList(nextTitle));
            }
        }

        /** Whether the cursor has a row with _id id; closes the cursor. */
        private static boolean contains(Cursor cursor, int id) {
            // The finally closes the cursor on every path, including the early true return.
            try {
                while (cursor.moveToNext()) {
                    if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
                        return true;
                    }
                }
                return false;
            } finally {
                cursor.close();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onPostExecute(Object[] result) {
            PhotoViewer viewer = getFragment();
            // The viewer may be gone or closing when the load finishes; the result is then
            // dropped.
            if (viewer != null && !viewer.isFinishing()) {
                viewer.manga = (Manga) result[0];
                viewer.chapter = (MangaChapter) result[1];
                viewer.setTitle(viewer.chapter.getTitle());
                viewer.setPages((List<String>) result[2]);
            }
        }

        @Override
        public void onError(Throwable error) {
            PhotoViewer viewer = getFragment();
            if (viewer != null) {
                // With no pages to show, the failure is reported and the reader closes.
                viewer.onError(error);
                viewer.finish();
            }
        }
    }
}
