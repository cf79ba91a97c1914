/*
 * Shows a native ad as a viewer page. The ad layout is inflated offscreen, drawn into a bitmap and
 * kept as JPEG bytes in memory, and the job pool decodes those bytes. The constructor takes an ad
 * and starts a timed loop through a static Handler that calls refreshAd() and then
 * scheduleRefresh() on the page carried in each message. refreshAd() swaps in a fresh ad with a
 * different image key. applyAd() then drops the cached bytes, so the next bitmap job calls
 * generateImage() again. Taps are mapped from screen space into the layout and passed to the ad.
 * Impressions are recorded when the page is hidden, or when its bitmap loads while it is page 0.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.us.App;
import com.synebex.us.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PhotoViewerAdPage extends PhotoPage{

    Logger2 log = CrashlyticsLogger.getInstance();
    private final String tag = "PhotoviewerAdPhoto";
    /**
     * Image key of the ad last drawn into imageStream. generateImage() compares it with the
     * current ad's key to decide whether to redraw.
     */
    private String lastAdKey;
    private NativeAdSource adSource;
    private View adView;
    /**
     * Cached JPEG bytes of the rendered ad. Null means the next bitmap job must call
     * generateImage().
     */
    private ByteArrayInputStream imageStream;
    private NativeAdBase nativeAd;
    private Activity activity;
    private PhotoViewerController owner;
    /**
     * These sizes are read from the application context when the class is loaded, so that context
     * must already exist at that point.
     */
    private static final int adWidth = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.native_ad_page_width);
    private static final int adHeight = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.native_ad_page_height);
    private static final int starHeight = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.native_ad_star_height);
    private static final int starWidth = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.native_ad_star_width);
    public PhotoViewerAdPage (Activity activity, PhotoPageHost host, PhotoViewerController owner, NativeAdSource adSource){
        super(host, newVersion());
        this.activity = activity;
        this.owner = owner;
        this.adSource = adSource;
        // The layout is inflated with no parent and never attached to a window. generateImage()
        // measures, lays out and draws it by hand.
        adView = LayoutInflater.from(activity).inflate(R.layout.photoviewer_native_ad, null, false);
        refreshAd();
        scheduleRefresh();
    }
    /**
     * At most one refresh is pending per page, because the pending message for this page is
     * removed first. Passing this as the object limits the removal to this page's message on the
     * shared static handler. The delay is a quarter of the interval while there is no ad or the ad
     * is a PhotoViewerNativeAd, and the full interval otherwise. For example, an interval of 60000
     * ms gives 15000 ms or 60000 ms. Once the ad source has stopped, nothing is posted, which ends
     * the loop.
     */
    public void scheduleRefresh(){
        handler.removeMessages(1,this);
        if(adSource.isStopped()){
            return;
        }
        Message msg = new Message();
        msg.what = 1;
        msg.obj = this;
        if(nativeAd==null || nativeAd instanceof PhotoViewerNativeAd){
            handler.sendMessageDelayed(msg, AppSettings.getPhotoviewerNativeAdRefreshInterval()/4);
        }else{
            handler.sendMessageDelayed(msg, AppSettings.getPhotoviewerNativeAdRefreshInterval());
        }
        log.debug2(tag, "scheduleRefreshAd");
    }

    private void refreshAd(){
        if(adSource.isStopped()){
            return;
        }
        if(nativeAd != null){
            log.debug2(tag, "refreshAd "+nativeAd+" "+nativeAd.isImpressed());
        }
        // The current ad is only replaced when it is missing, is a PhotoViewerNativeAd, or has
        // already been impressed.
        if(nativeAd == null || nativeAd instanceof PhotoViewerNativeAd ||nativeAd.isImpressed()){
            NativeAdBase newAd = adSource.getAd();
            // An ad with the same image key as the current one is ignored, so the page is not
            // redrawn for identical content.
            if(newAd != null && (nativeAd==null || !newAd.getImageKey().equals(nativeAd.getImageKey()))){
                nativeAd = newAd;
                applyAd();
            }
            log.debug2(tag, "refreshAd nativead done");
        }
    }
    /**
     * Clearing imageStream makes the next bitmap job regenerate the image. The owner is only asked
     * to refresh its pages when this page is at index 0.
     */
    private void applyAd(){
        imageStream = null;
        invalidateContent();
        if(isActiveAdPage()){
            owner.refreshPages();
        }
    }
    /**
     * The handler is created with no explicit Looper, so it uses the Looper of the thread that
     * first loads this class. Message 1 carries the page to refresh, then reschedules it.
     */
    private static Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch(msg.what){
                case 1:
                    PhotoViewerAdPage photoAdPage = (PhotoViewerAdPage)msg.obj;
                    photoAdPage.refreshAd();
                    photoAdPage.scheduleRefresh();
                break;
            }
        }
    };
    /**
     * Returns the cached stream unless the stream is missing or the ad's image key differs from
     * lastAdKey. In that case it fills the layout views from the ad, draws the layout into an
     * adWidth x adHeight bitmap, and encodes the result as JPEG.
     */
    private ByteArrayInputStream generateImage(){
        log.verbose(tag, "generateImage ad image ");
        ByteArrayInputStream stream = null;
        if(nativeAd==null){
            nativeAd = adSource.getAd();
        }
        if(nativeAd==null || imageStream==null || !nativeAd.getImageKey().equals(lastAdKey)){
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            
            Bitmap background = nativeAd.getMainImage();
            ImageView backgroundImage = (ImageView)adView.findViewById(R.id.native_ad_background);
            if(background != null){
                backgroundImage.setImageBitmap(background);
            }
            Bitmap icon = nativeAd.getIconImage();
            ImageView iconImg = (ImageView)adView.findViewById(R.id.native_ad_icon);
            if(icon != null){
                iconImg.setVisibility(View.VISIBLE);
                iconImg.setImageBitmap(icon);
            }else{
                iconImg.setVisibility(View.GONE);
            }


            TextView textView = (TextView)adView.findViewById(R.id.native_ad_title);
            textView.setText(nativeAd.getTitle());
            
            textView = (TextView)adView.findViewById(R.id.native_ad_subtitle);
            if(nativeAd.getBody()!= null){
                textView.setVisibility(View.VISIBLE);
                textView.setText(nativeAd.getBody());
            }else{
                textView.setVisibility(View.GONE);
            }
            textView = (TextView)adView.findViewById(R.id.native_ad_action);
            if(nativeAd.getCallToAction()!= null){
                textView.setVisibility(View.VISIBLE);
                textView.setText(nativeAd.getCallToAction().toUpperCase());
            }else{
                textView.setVisibility(View.GONE);
            }
            textView = (TextView)adView.findViewById(R.id.native_ad_headtext);
            if(nativeAd.getSponsoredLabel() != null){
                textView.setVisibility(View.VISIBLE);
                textView.setText(nativeAd.getSponsoredLabel());
            }else{
                textView.setVisibility(View.GONE);
            }
            // The second action starts hidden and is shown again if either the AdChoices icon or
            // the AdChoices text is present.
            View secondAction = adView.findViewById(R.id.native_ad_second_action);
            secondAction.setVisibility(View.GONE);
            iconImg = (ImageView)adView.findViewById(R.id.native_ad_second_action_icon);
            icon = nativeAd.getAdChoicesImage();
            if(icon != null){
                iconImg.setVisibility(View.VISIBLE);
                iconImg.setImageBitmap(icon);
                secondAction.setVisibility(View.VISIBLE);
            }else{
                iconImg.setVisibility(View.GONE);
            }
            
            textView = (TextView)adView.findViewById(R.id.native_ad_second_action_text);
            if(nativeAd.getAdChoicesText() != null){
                textView.setVisibility(View.VISIBLE);
                textView.setText(nativeAd.getAdChoicesText());
                secondAction.setVisibility(View.VISIBLE);
            }else{
                textView.setVisibility(View.GONE);
            }
            iconImg = (ImageView)adView.findViewById(R.id.native_ad_5stars);
            if(nativeAd.getStarRating() > 0){
                iconImg.setVisibility(View.VISIBLE);
                adView.findViewById(R.id.native_ad_5stars_gray).setVisibility(View.VISIBLE);
                // The shared transform reads rating when it runs, so the rating is set before the
                // star image is loaded and cropped.
                starRating.rating = nativeAd.getStarRating();
                try {
                    iconImg.setImageBitmap(ImageLoader.with(activity).load(R.drawable.native_ad_5stars).transform(starRating).get());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The view is narrowed to the cropped width so the partial star strip is not
                // stretched back to full width.
                ViewGroup.LayoutParams params = iconImg.getLayoutParams();
                params.width = starRating.getStarWidth();
                iconImg.setLayoutParams(params);
            }else{
                iconImg.setVisibility(View.GONE);
                adView.findViewById(R.id.native_ad_5stars_gray).setVisibility(View.GONE);

            }
            // The view has no parent, so exact measure specs plus layout are needed before draw()
            // will produce anything.
            adView.measure(View.MeasureSpec.makeMeasureSpec(adWidth,View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(adHeight,View.MeasureSpec.EXACTLY));
            adView.layout(0, 0, adView.getMeasuredWidth(), adView.getMeasuredHeight());
            adView.draw(c);
            nativeAd.registerView(adView);
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 60. The bitmap can be recycled right after this because the bytes
            // now hold the image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
            bitmap.recycle();
            lastAdKey = nativeAd.getImageKey();
            // A ByteArrayInputStream marks position 0 by default, so a later reset() rewinds this
            // stream to the start.
            stream = new ByteArrayInputStream(bos.toByteArray());
        }else{
            stream = imageStream;
        }
        return stream;
    }
    
    
    public JobPool.Job<Bitmap> getBitmapLoader(final int targetState)
    {
        return new JobPool.Job() {
            @Override
            public Object run(JobPool.JobContext c) {
                return loadBitmap(c);
            }

            public Bitmap loadBitmap(JobPool.JobContext c) {
                // Read once: a refresh on the UI thread may clear the field while this runs.
                ByteArrayInputStream stream = imageStream;
                if(stream == null){
                    // The generated stream is cached so later jobs can reuse it until applyAd()
                    // clears it.
                    imageStream = stream = generateImage();
                }
                log.debug2(tag, "requestImage "+(stream == null)+" "+stream.available());
                // Rewinds to byte 0, because an earlier decode of the same cached stream will have
                // read it to the end.
                stream.reset();
                // A page-0 ad counts as seen once its bitmap loads, so the impression is recorded
                // here through onPageHidden().
                if(isActiveAdPage()){
                   onPageHidden();
                }
                return BitmapFactory.decodeStream(stream);
                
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
        return adWidth;
    }

    @Override
    public int getHeight()
    {
        return adHeight;
    }
    
    /**
     * Converts the tap from screen space into ad-layout space. Example: bitmapRect left 100 and
     * width 500, layout width 1000, tap x 350 gives (350-100)/500*1000 = 500, and fx = 2 doubles
     * every edge of the rect. Returns true in every case, including when no ad is set.
     */
    @Override
    public boolean handleTap(float x, float y, Rect bitmapRect){

      
            if(adView != null){
                x = (x-bitmapRect.left)/bitmapRect.width()*adView.getWidth();
                y = (y-bitmapRect.top)/bitmapRect.height()*adView.getHeight();
                float fx = (float)adView.getWidth()/bitmapRect.width();
                bitmapRect = new Rect(Math.round(bitmapRect.left*fx), Math.round(bitmapRect.top*fx), Math.round(bitmapRect.right*fx), Math.round(bitmapRect.bottom*fx));
            }
            if(nativeAd != null ){
                if(adView != null){
                    View view = adView.findViewById(R.id.native_ad_second_action);
                    // A hit inside the visible AdChoices area first tries opening the ad's landing
                    // page. If that returns false, it falls back to a normal click.
                    if(view.getVisibility() == View.VISIBLE && view.getLeft()<=x && view.getRight() >= x && view.getTop() <= y&&view.getBottom()>= y){
                        if(!nativeAd.openLandingPage(activity)){
                            nativeAd.handleClick(activity, x, y, bitmapRect);
                            
                        }
                        return true;
                    }
                }
                nativeAd.handleClick(activity, x, y, bitmapRect);
            }
        return true;
    }

    /**
     * Returns -1 rather than a rotation in degrees.
     */
    @Override
    public int getOrientation()
    {
        return -1;
    }
    
    /**
     * Crops the full five-star image to the rating's share of its width. Example: rating 3.5 with
     * starWidth 100 gives 70 pixels.
     */
    class StarRatingTransform implements ImageTransformation{
        public float rating;

        private StarRatingTransform(){}

        public int getStarWidth(){
            return (int)(rating/5*starWidth);
        }

        @Override
        public Bitmap transform(Bitmap bitmap) {
            int w = getStarWidth();
            // A zero width cannot be cropped, so an empty starWidth-square bitmap is returned
            // instead.
            if(w<=0){
                return Bitmap.createBitmap(starWidth, starWidth, Bitmap.Config.ARGB_8888);
            }
            // The input is scaled to the full strip size, then the left w pixels are cut out. Each
            // intermediate bitmap is recycled only when a new one was actually created.
            Bitmap src = Bitmap.createScaledBitmap(bitmap, starWidth, starHeight, false);
            if(src != bitmap){
                bitmap.recycle();
            }
            bitmap = Bitmap.createBitmap(src,0,0,w,starHeight);
            if(bitmap != src){
                src.recycle();
            }
            return bitmap;
        }

        @Override
        public String key()
        {
            return "cropStar()";
        }};
        
        /**
         * A single instance shared by every render. generateImage() overwrites its rating each
         * time.
         */
        private StarRatingTransform starRating = new StarRatingTransform();
        /**
         * Checks identity against the controller's first page.
         */
        public boolean isActiveAdPage(){
            return owner.getPage(0)==this;
        }
        @Override
        public void onPageHidden(){
            if(nativeAd != null){
                nativeAd.recordImpression();
            }
        }
}
