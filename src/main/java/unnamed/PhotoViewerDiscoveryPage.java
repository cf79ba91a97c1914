/*
 * Fills a discovery page with recommended manga entries and redraws it as their pieces arrive. The
 * constructor sizes the layout from the screen, lays out the empty container, and starts
 * DiscoveryLoadTask with the manga id and page size. The task fetches the list off the main thread
 * and calls onDiscoveryLoaded(). That method adds up to itemCount entry views and starts a
 * thumbnail load for each one. The adding call and every thumbnail load go through
 * scheduleRedraw(), which invalidates content and debounces the controller's page refresh. Each
 * bitmap job then measures and draws the container into a new bitmap.
 */
package unnamed;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.controls.MRTextView;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.model.Manga;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Viewer page that draws a list of discovery entries into an offscreen bitmap. Taps on that bitmap
 * are mapped back onto the laid-out entry views to find the one that was hit. The loading threads,
 * the render job and taps each use the entry views while holding the page's lock.
 */
public class PhotoViewerDiscoveryPage extends PhotoPage{

    Logger2 log = CrashlyticsLogger.getInstance();
    private ArrayList<DiscoveryItemView> items;
    /**
     * Holds the bitmap from the most recent render. It is replaced on every bitmap job.
     */
    private Bitmap cachedBitmap;
    private ViewGroup container;
    PhotoViewerController owner;
    private PageRequest pageRequest;
    /**
     * The container's exact width and height in pixels, fixed by calculateLayout() at
     * construction.
     */
    private int layoutWidth;
    private int layoutHeight;
    /**
     * getDimension() returns pixels as a float. The int cast truncates any fraction.
     */
    private static final int discoveryPageWidth= (int)App.getAppContext().getResources().getDimension(R.dimen.discovery_page_width);
    private static final int discoveryPageHeight= (int)App.getAppContext().getResources().getDimension(R.dimen.discovery_page_height);
    private static final int discoveryPageMinHeight= (int)App.getAppContext().getResources().getDimension(R.dimen.discovery_page_min_height);
    private static final int discoveryPageItemHeight= (int)App.getAppContext().getResources().getDimension(R.dimen.discovery_page_item_height);
    /**
     * The maximum number of entries shown, capped at 10.
     */
    private int itemCount;

    public PhotoViewerDiscoveryPage (PhotoPageHost host, PageRequest pageRequest, PhotoViewerController owner){
        super(host, newVersion());
        this.owner = owner;
        container = (ViewGroup)LayoutInflater.from(App.getAppContext()).inflate(R.layout.photoviewer_discovery_page, null);
        calculateLayout();
        // Measuring and laying out right away gives getWidth() and getHeight() the computed size
        // before any entry has loaded.
        container.setLayoutParams(new ActionBar.LayoutParams(layoutWidth, layoutHeight));
        container.measure(View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layoutHeight, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
        items = new ArrayList<DiscoveryItemView>();
        this.pageRequest = pageRequest;
        // The arguments are the request's manga id and page size, in that order. DiscoveryLoadTask
        // parses them back from their string form.
        new DiscoveryLoadTask(this).execute(this.pageRequest.getMangaId(),this.pageRequest.getPageSize());
    }

    /**
     * Holds the page lock so entry views cannot change mid-draw. The container is measured again
     * because added views and forceLayout() call for a fresh layout.
     */
    private synchronized void renderCachedBitmap(){
        log.debug2("PhotoViewerDiscoveryPage", "renderCachedBitmap");
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        container.measure(View.MeasureSpec.makeMeasureSpec(layoutWidth,View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(layoutHeight,View.MeasureSpec.EXACTLY));
        container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
        container.draw(c);
        cachedBitmap = bitmap;
    }
    
    /**
     * Worked example: with a 1080x1920 screen, a minimum height of 300 and an item height of 200,
     * (1920-300)/240 = 6.75 gives 6 items. The height is then 300+6*200 = 1500, and the width is
     * 1500*0.5625*1.2 = 1012 after truncation.
     */
    private void calculateLayout(){
        int screenWidth = ScreenUtils.screenWidth;
        int  screenHeight = ScreenUtils.screenHeight;
        int minDimension = Math.min(screenWidth, screenHeight);
        int maxDimension = Math.max(screenWidth, screenHeight);
        float screenRatio = (float)minDimension/maxDimension;
        
        // When device is rotated, height becomes max and vice versa
        itemCount = (int)Math.min(10, Math.floor((Math.max(screenWidth, screenHeight)-discoveryPageMinHeight)/(1.2*discoveryPageItemHeight)));
        layoutHeight = discoveryPageMinHeight+itemCount*discoveryPageItemHeight;
        layoutWidth = (int)(layoutHeight*screenRatio*1.2);
        log.debug2("PhotoViewerDiscoveryPage", "calculateLayout "+layoutWidth+";"+layoutHeight+ " "+itemCount);
    }

    public JobPool.Job<Bitmap> getBitmapLoader(final int targetState)
    {
        return new JobPool.Job() {
            @Override
            public Object run(JobPool.JobContext c) {
                return loadBitmap(c);
            }

            // Renders a fresh bitmap on every run rather than reusing an earlier one.
            public Bitmap loadBitmap(JobPool.JobContext c) {
                renderCachedBitmap();
                return cachedBitmap;
            };
        };

    }

    @Override
    public JobPool.Job<Bitmap> getBitmapSource(final int targetState, boolean canDeferDecoding)
    {
        return getBitmapLoader(targetState);
    }

    public JobPool.Job<BitmapRegionDecoder> getRegionDecoderLoader()
    {
        return new JobPool.Job() {
            @Override
            public Object run(JobPool.JobContext c) {
                return loadRegion(c);
            }

            // Always yields null, so this page offers no region decoding.
            public BitmapRegionDecoder loadRegion(JobPool.JobContext c) {
                return null;
            };
        };
        
    }

    @Override
    public JobPool.Job<BitmapRegionDecoder> getRegionDecoderSource(
            boolean canDeferDecoding)
    {
        return getRegionDecoderLoader();
    }

    @Override
    public int getWidth()
    {
        log.debug2("PhotoViewerDiscoveryPage", "getWidth "+container.getMeasuredWidth()+" "+ScreenUtils.dpToPx(320));
        // Returns the size from the last measure, which always uses the exact layoutWidth x
        // layoutHeight.
        return container.getMeasuredWidth();
    }

    @Override
    public int getHeight()
    {
        log.debug2("PhotoViewerDiscoveryPage", "getHeight "+container.getMeasuredHeight());
        return container.getMeasuredHeight();
    }

    /**
     * Adds getLeft() up the parent chain until reaching a direct child of root. Example: an entry
     * at left 20 inside a list at left 30 gives 50. view must lie inside root.
     */
    private int getLeftOffset(View view, View root){
        if(view.getParent() == root){
            return view.getLeft();
        }else{
           return view.getLeft()+getLeftOffset((View)view.getParent(),root);
        }
    }

    /**
     * Works the same way as getLeftOffset(), summing getTop() values instead.
     */
    private int getTopOffset(View view, View root){
        if(view.getParent() == root){
            return view.getTop();
        }else{
           return view.getTop()+getTopOffset((View)view.getParent(), root);
        }
    }
    private Rect getRelativeRect(View item, View parent){
        Rect rect = new Rect();
        rect.left = getLeftOffset(item,parent);
        rect.top = getTopOffset(item,parent);
        rect.right = rect.left+ item.getWidth();
        rect.bottom = rect.top+item.getHeight();
        return rect;
    }
    /**
     * Maps the tap into container space, as in the example that follows. A bitmapRect 540 wide
     * with the container 1012 wide turns a tap at 270 into 506. GONE entries and entries with no
     * manga yet are skipped. The first hit with a manga opens that manga's info screen on the
     * summary tab and finishes the viewer activity. Returns false when no entry matched.
     */
    @Override
    public synchronized boolean handleTap(float xRelpos, float yRelpos, Rect bitmapRect){
        boolean foundMatchedItem = false;
        float x = (xRelpos-bitmapRect.left)/(bitmapRect.right-bitmapRect.left)*container.getWidth();
        float y = (yRelpos-bitmapRect.top)/(bitmapRect.bottom-bitmapRect.top)*container.getHeight();
        int idx = 0;
        for(DiscoveryItemView item : items){
            idx += 1;
            if(item.getVisibility()==View.GONE){
                continue;
            }
            Rect itemRect = getRelativeRect(item,container);
            if(itemRect.contains((int)x, (int)y)){
                log.debug2("PhotoViewerDiscoveryPage", "bingo "+(idx-1));
                if(item.manga == null){
                    continue;
                }
                AppUtils.trackEvent("Feature", "Discovery", "fromPhotoViewer", 1);
                owner.getActivity().startActivityWithExtras(MangaInfoActivity.class, new Serializable[] {"manga_id", item.manga.getId(),"source_id",item.manga.getSource().getId(),"current_tab","summary"});
                owner.getActivity().finish();
                foundMatchedItem = true;
                break;
                
            }
        }
        return foundMatchedItem;
    }
    
    /**
     * Loads the thumbnail on an AsyncTask thread. The image is set under the page lock so a render
     * cannot draw it half-updated. On IOException the stack trace is printed and the view keeps
     * its previous image.
     */
    public void loadImage(final String url, final Context context, final ImageView imageView){
            new AsyncTask<String, Integer, Integer>() {
                @Override
                protected Integer doInBackground(String... strings) {
                    try {
                        Bitmap bitmap = ImageLoader.with(context).load(url).get();
                        synchronized (PhotoViewerDiscoveryPage.this) {
                            imageView.setImageBitmap(bitmap);
                            scheduleRedraw();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(url);
        }
    /**
     * Message 1 carries the controller, whose pages are refreshed on this handler's thread.
     */
    private static Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what){
                case 1:
                    PhotoViewerController owner = (PhotoViewerController)msg.obj;
                    owner.refreshPages();
                break;
            }
        }
    };
    /**
     * Debounces redraws: each call drops any pending message 1 and posts a new one 1000 ms later.
     * A burst of thumbnail loads therefore yields one refresh a second after the last load. The
     * removal is not scoped to this page, because the handler is static and shared. forceLayout()
     * makes the next measure lay the container out again.
     */
    private void scheduleRedraw(){
        invalidateContent();
        if(handler.hasMessages(1)){
            handler.removeMessages(1);
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = owner;
        handler.sendMessageDelayed(msg, 1000);
        container.forceLayout();
    }
   
    /**
     * Adds at most itemCount entries; a list of 20 with itemCount 6 yields 6 views. An empty list
     * adds nothing but still schedules a redraw. Runs under the page lock so taps and renders see
     * a consistent entry list.
     */
    public synchronized void onDiscoveryLoaded(List<Manga> mangas)
    {
        log.debug2("PhotoViewerDiscoveryPage", "loadDiscoveryDone");
        for(int idx = 0; idx< itemCount && idx < mangas.size(); idx += 1){
            Manga m = mangas.get(idx);
            DiscoveryItemView item = new DiscoveryItemView(owner.getActivity());
            item.name.setText(m.getName());
            item.author.setText(m.getAuthor());
            item.genres.setText(m.getCategoriesStr());
            // The concatenation turns the count into text. Passing the int directly to setText()
            // would make Android read it as a string resource id.
            item.chapters.setText(""+m.getTotalChapters());
            item.manga = m;
            loadImage(AppUtils.getThumbnailUrl(m.getSource().getId(), m.getId()), owner.getActivity(), item.cover);
            container.addView(item);
            items.add(item);
        }
        scheduleRedraw();
    }
    
    /**
     * Fetches recommendations for the app's country in the background, then hands the list
     * straight to the page returned by getFragment(), which is the page passed to the constructor.
     */
    static class DiscoveryLoadTask extends AsyncTaskBase {
        @Override
        public Object doInBackground(Object[] params) throws Exception {
            return loadDiscovery(params);
        }
        public DiscoveryLoadTask(PhotoViewerDiscoveryPage page){
            super(page);
        }
        public Boolean loadDiscovery(Object... params) throws Exception {
            int offset = Integer.parseInt(params[0].toString());
            int limit = Integer.parseInt(params[1].toString());
            String country=AppSettings.getAppCountry();
            List<Manga> mangas = AccountManager.getMangaService().getRecommendations(country, limit, AccountManager.getMangaService().getRecentAndFavoriteIds(), offset);
            PhotoViewerDiscoveryPage page = (PhotoViewerDiscoveryPage)getFragment();
            page.onDiscoveryLoaded(mangas);
            return true;
        }
        /**
         * Logs the error's message after the base class's handling.
         */
        @Override
        public void onError(Throwable t)
        {
            super.onError(t);
            CrashlyticsLogger.getInstance().debug(t.getMessage());
        }
    };

    /**
     * One discovery entry: it inflates its own layout into itself and keeps references to the
     * child views. manga stays null until onDiscoveryLoaded() sets it, and handleTap() skips
     * entries where it is null.
     */
    class DiscoveryItemView extends RelativeLayout{
        public DiscoveryItemView(Context context)
        {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.photoviewer_discovery_item, this);
            cover = (ImageView)findViewById(R.id.discovery_item_img);
            name = (MRTextView)findViewById(R.id.discovery_item_name);
            author = (MRTextView)findViewById(R.id.discovery_item_author);
            chapters = (MRTextView)findViewById(R.id.discovery_item_chapters);
            genres = (MRTextView)findViewById(R.id.discovery_item_genres);
        }
        public Manga manga;
        public MRTextView genres;
        public MRTextView chapters;
        public MRTextView author;
        public MRTextView name;
        public ImageView cover;
    }
}
