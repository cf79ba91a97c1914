package com.synebex.us.controls.stickygridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.controls.MRTextView;

import unnamed.AppUtils;
import unnamed.CrashlyticsLogger;
import unnamed.ImageLoadListener;
import unnamed.ImageLoader;
import unnamed.Logger2;
import unnamed.MangaGridItem;

/**
 * A grid cell whose width is one column of the parent. Its thumbnail load is deferred through a
 * shared handler so fast rebinding only loads the latest URL.
 */
public class ThumbnailGridViewItem extends RelativeLayout implements MangaGridItem {
	static Logger2 log = CrashlyticsLogger.getInstance();
	
	public static final int LARGE_ITEM_WIDTH = (int) (App.getAppContext().getResources().getDimension(R.dimen.grid_item_width)*1.50);
	public static final int LARGE_ITEM_HEIGHT = (int) (App.getAppContext().getResources().getDimension(R.dimen.grid_item_height)*1.50);
	public static final int IMAGE_WIDTH = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_item_image_width);
	public static final int IMAGE_HEIGHT = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_item_image_height);
	public static final float IMAGE_ASPECT_RATIO=(float)IMAGE_WIDTH/(float)IMAGE_HEIGHT;
	public static final int DESCRIPTION_HEIGHT = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_item_description_height);
	public static final int COLUMN_SPACING = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_column_spacing);
	public static final int COLUMN_WIDTH =(int) App.getAppContext().getResources().getDimension(R.dimen.grid_column_width);
	public static final int PADDING_LEFT = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_padding_left);
	public static final int PADDING_RIGHT = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_padding_right);
	
	private ImageView image=null;
	private ProgressBar progressBar=null;
	private MRTextView title=null;
	private MRTextView subTitle=null;
	private MRTextView countView=null;
	private ImageView statusImage=null;
	private String thumbnailUrl="";
	private ViewGroup parent;
	private Context context;
	
	/**
	 * This is static and shared by every cell. It is keyed by parent width, caches the column
	 * width, and is never cleared.
	 */
	private final static SparseIntArray columnCache=new SparseIntArray();
	
	public ThumbnailGridViewItem(Context context) {
		super(context);
		inflateLayout(context);
	}

	public ThumbnailGridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}
	
	public ThumbnailGridViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}	
	
	public ThumbnailGridViewItem(Context context, ViewGroup parent) {
		super(context);
		inflateLayout(context);
		this.parent=parent;
		if (parent.getMeasuredWidth()>0)
			adjustItemSize(parent.getMeasuredWidth());
	}
	
	
	private int computeColumnWidth(int parentWidth)
	{
		int result=0;
		//cache
		if (columnCache.get(parentWidth,-1)>0)
			result=columnCache.get(parentWidth);
		else {
			int width=parentWidth-PADDING_LEFT-PADDING_RIGHT;
			// The column count is clamped to 1..90. For the arithmetic, see computeItemWidth in
			// the full-row item, which is identical apart from this upper bound.
			int numColumns= AppUtils.clamp((int)Math.floor((width+COLUMN_SPACING)/(COLUMN_WIDTH+COLUMN_SPACING)),1,90);
			log.debug2("numColumns "+numColumns +" ; "+width+" ; "+COLUMN_SPACING +";"+COLUMN_WIDTH);
			result = (Math.round((width - COLUMN_SPACING * (numColumns - 1)) / numColumns));
			columnCache.put(parentWidth, result);
		}
		return result;
	}

	private void inflateLayout(final Context context) {
		  View.inflate(context, R.layout.manga_grid_thumbnail_item, this);
		  this.context=context;
	}
	
	public ImageView getImage() {
		if (image==null)
			return (ImageView) findViewById(R.id.item_thumbnail);
		return image;
	}

	public ProgressBar getProgressBar() {
		if (progressBar==null)
			progressBar=(ProgressBar) findViewById(R.id.thumb_progress);
		return progressBar;
	}
	
	@Override
	public void setTitle(final String s) {
		if (title==null)
			title=(MRTextView) findViewById(R.id.item_title); 
		title.setText(s);		
	}

	@Override
	public void setSubTitle(String s) {
		if (subTitle==null)
			subTitle=(MRTextView) findViewById(R.id.item_sub_title); 
		subTitle.setText(s);		
	}
	
	@Override
	public void loadThumbnail(final String thumbnailUrl,final Context context) {		
		
			// thumbnailUrl starts empty, so an empty URL is never loaded. A null argument throws.
			if (!thumbnailUrl.equals(this.thumbnailUrl)) {
				getProgressBar().setVisibility(View.VISIBLE);
				if (getImage() == null)
					log.debug2("loadImage null");
				
				// Drops any load still pending for this cell, so a cell rebound within the delay
				// only fetches its newest URL.
				loadHandler.removeMessages(1,this);
				// Clears the old image so a reused cell does not show the previous thumbnail while
				// waiting.
				getImage().setImageDrawable(null);
				Message msg=new Message();
				msg.what=1;
				msg.obj=this;
				
				// file URLs wait 30 ms and all others wait 300 ms before the load request is made.
				if (thumbnailUrl.startsWith("file"))
					loadHandler.sendMessageDelayed(msg,30);
				else
					loadHandler.sendMessageDelayed(msg,300);
				
				// The handler reads this field when the message runs, not the URL at the time it
				// was posted.
				this.thumbnailUrl = thumbnailUrl;
			}		
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class, so
	 * that must be the main thread.
	 */
	private static Handler loadHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){			
			
			final ThumbnailGridViewItem item=(ThumbnailGridViewItem) msg.obj;			
			ImageLoader.with(item.context)
					    .load(item.thumbnailUrl)
				.config(Bitmap.Config.RGB_565)
					    .error(R.drawable.broken_thumbnail_large)
					    .resize(IMAGE_WIDTH, IMAGE_HEIGHT)
					    .centerCrop()
				.placeholder(item.context.getResources().getDrawable(R.color.transparent))
					    .into(item.getImage(), new ImageLoadCallback(item));

		}
	};
	
	/**
	 * Image height = width minus horizontal margins, divided by IMAGE_ASPECT_RATIO. The image's
	 * params must be margin params.
	 */
	private void applyImageSize(int width)
	{
		ViewGroup.LayoutParams param = getImage().getLayoutParams();
		ViewGroup.MarginLayoutParams margin= (MarginLayoutParams) getImage().getLayoutParams();
		width=width-margin.leftMargin-margin.rightMargin;
		int h = (int) (width/IMAGE_ASPECT_RATIO);
		if (param.height!=h)
		{
			param.width=width;
			param.height=h;
			getImage().setLayoutParams(param);
		}		
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The image follows the cell's own new width.
		applyImageSize(w);
	}

	@Override
	public void setCount(int count) {
		
		if (countView==null)
			countView=(MRTextView) findViewById(R.id.item_count); 
		countView.setText(count+"");
		if (count>0)
			countView.setVisibility(View.VISIBLE);
		else
			countView.setVisibility(View.GONE);
	}
	

	@Override
	public void setStatusDrawable(int resourceId) {
		if (statusImage==null)
			statusImage=(ImageView) findViewById(R.id.item_status_thumb); 
		if (resourceId==0)
		{
			statusImage.setVisibility(View.GONE);
		}
		else
		{
			statusImage.setVisibility(View.VISIBLE);
			statusImage.setImageResource(resourceId);
		}
	}
	
	
	
	/**
	 * Turns the parent width into one column width, then sizes the image and the cell to it. The
	 * params are reassigned only when the width changes.
	 */
	private void adjustItemSize(int width) {		
		width=computeColumnWidth(width);
		applyImageSize(width);
		ViewGroup.LayoutParams params=getLayoutParams();
		if (params==null)
			 params = new  AbsListView.LayoutParams(
 	                    LayoutParams.MATCH_PARENT, 
 	                    LayoutParams.MATCH_PARENT);
		if (params.width!=width)
		{
			params.width=width;
			setLayoutParams(params);
		}		 		
	}
	
	@Override
	public void setParentWidth(int width) {
		// A positive width is used. Otherwise the parent's measured width is used if there is a
		// parent already measured. With neither, nothing happens.
		if (width>0||parent!=null&&parent.getMeasuredWidth()>0)
		{
			if (width<=0)
				width=parent.getMeasuredWidth();
			adjustItemSize(width);			
		}								
	}
	
	@Override
	public void setAuthor(String text) {
		setSubTitle(text);
	}

	@Override
	public void setTime(String text) {
		setSubTitle(text);
	}

	/**
	 * Hides the item's spinner on both success and failure.
	 */
	static class ImageLoadCallback implements ImageLoadListener
	{
		private ThumbnailGridViewItem item;
		
		public ImageLoadCallback(ThumbnailGridViewItem item)
		{
			this.item=item;
		}

		@Override
		public void onSuccess() {
			
			item.getProgressBar().setVisibility(View.GONE);
		}

		@Override
		public void onError() {
			
			item.getProgressBar().setVisibility(View.GONE);
		}		
	}
}
