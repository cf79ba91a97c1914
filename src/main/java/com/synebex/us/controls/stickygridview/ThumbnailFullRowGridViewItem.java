package com.synebex.us.controls.stickygridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.synebex.us.App;
import com.synebex.us.R;
import com.synebex.us.controls.MRTextView;

import unnamed.CrashlyticsLogger;
import unnamed.ImageLoadListener;
import unnamed.ImageLoader;
import unnamed.Logger2;
import unnamed.MangaGridItem;

/**
 * A full-width grid row. Its thumbnail is sized from the computed column width, and the row and
 * description heights follow the image height.
 */
public class ThumbnailFullRowGridViewItem extends LinearLayout implements MangaGridItem {
	static Logger2 log = CrashlyticsLogger.getInstance();
	
	/**
	 * These are read once, when the class loads, through App.getAppContext(), so that context must
	 * exist before this class is first used. getDimension returns pixels, which are truncated to
	 * int.
	 */
	public static final int LARGE_ITEM_WIDTH = (int) (App.getAppContext().getResources().getDimension(R.dimen.grid_item_width)*1.50);
	public static final int LARGE_ITEM_HEIGHT = (int) (App.getAppContext().getResources().getDimension(R.dimen.grid_item_height)*1.50);
	public static final int IMAGE_WIDTH = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_item_image_width);
	public static final int IMAGE_HEIGHT = (int) App.getAppContext().getResources().getDimension(R.dimen.grid_item_image_height);
	/**
	 * This is width over height. For example, 200x300 gives 0.667, so an image 195 wide gets
	 * height 195/0.667 = 292.
	 */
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
	private MRTextView time=null;
	private MRTextView author=null;
	private ImageView statusImage=null;
	private String thumbnailUrl;
	private View descriptionView=null;
	private ViewGroup parent;

	
	public ThumbnailFullRowGridViewItem(Context context) {
		super(context);
		inflateLayout(context);
	}

	public ThumbnailFullRowGridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}
	
	public ThumbnailFullRowGridViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}
	
	
	public ThumbnailFullRowGridViewItem(Context context, ViewGroup parent) {
		super(context);
		inflateLayout(context);
		this.parent=parent;
		// Sizing only happens here if the parent is already measured. Otherwise it waits for
		// onSizeChanged or setParentWidth.
		if (parent.getMeasuredWidth()>0)
		{
			int width=computeItemWidth(parent.getMeasuredWidth());
			applyImageSize(width);
			adjustItemSize(parent.getMeasuredWidth());
		}
	}
	
	private int computeItemWidth(int parentWidth)
	{
		int width=parentWidth-PADDING_LEFT-PADDING_RIGHT;
		// All operands are int, so the division is already floored before Math.floor and
		// Math.round. For example, with parent 1080, padding 16+16 and spacing 8: the inner width
		// is 1048. With a column width of 200, (1048+8)/208 = 5 columns, and each item is
		// (1048-32)/5 = 203. There is always at least one column.
		int numColumns=Math.max(1, (int)Math.floor((width+COLUMN_SPACING)/(COLUMN_WIDTH+COLUMN_SPACING)));
		return (Math.round((width-COLUMN_SPACING*(numColumns-1))/numColumns));					
	}

	private void inflateLayout(final Context context) {
		  View.inflate(context, R.layout.manga_grid_thumbnail_fullrow_item, this);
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
		// thumbnailUrl starts null, so the first call always loads. A null argument throws.
		if (thumbnailUrl.equals(this.thumbnailUrl))
			log.debug2("reload thumbnail, pass");
		else 
		{
			getProgressBar().setVisibility(View.VISIBLE);
			if (getImage()==null)
				log.debug2("loadImage null");
			// The bitmap is decoded to the fixed IMAGE_WIDTH x IMAGE_HEIGHT and center-cropped,
			// whatever size it is shown at.
			ImageLoader.with(context)
					    .load(thumbnailUrl)
						.config(Bitmap.Config.RGB_565)
					    .error(R.drawable.broken_thumbnail_large)
					    .resize(IMAGE_WIDTH, IMAGE_HEIGHT)
					    .centerCrop()
					    .into(getImage(), new ImageLoadListener() {
							@Override
							public void onError() {
								getProgressBar().setVisibility(View.GONE);
							}

							@Override
							public void onSuccess() {
								getProgressBar().setVisibility(View.GONE);
							}						    	
					    });
			this.thumbnailUrl = thumbnailUrl;
		}
	}
	
	private void applyImageSize(int width)
	{
		ViewGroup.LayoutParams param = getImage().getLayoutParams();
		// This cast requires the image's parent layout to give it margin params. Otherwise it
		// throws ClassCastException.
		ViewGroup.MarginLayoutParams margin= (MarginLayoutParams) getImage().getLayoutParams();
		width=width-margin.leftMargin-margin.rightMargin;
		int h = (int) (width/IMAGE_ASPECT_RATIO);
		// The params are rewritten only when the height changes, so the width is also left alone
		// whenever the height matches.
		if (param.height!=h)
		{
			param.width=width;
			param.height=h;
			getImage().setLayoutParams(param);
		}		
	}	
	
	/**
	 * Sets the row height and the description height to the image height. applyImageSize must run
	 * first. The width argument is only logged.
	 */
	private void adjustItemSize(int width) {
		if (descriptionView==null)
			descriptionView=findViewById(R.id.grid_item_description);			
		ViewGroup.LayoutParams params=getLayoutParams();
		if (params==null)
			 params = new  AbsListView.LayoutParams(
 	                    LayoutParams.MATCH_PARENT, 
 	                    LayoutParams. WRAP_CONTENT);
		
		params.height=getImage().getLayoutParams().height;
		log.debug2(getClass().getSimpleName(),"adjustItemSize "+width+" "+params.height);
		setLayoutParams(params);

		
		// This relies on the description view already having params from the inflated layout.
		params = descriptionView.getLayoutParams();
		params.height=getImage().getLayoutParams().height;
		descriptionView.setLayoutParams(params); 			
	}	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The row's own width is the parent's less its padding, so the column is worked out from
		// the parent's. A row inflated from XML takes the view it was laid out in.
		if (parent==null)
			parent=(ViewGroup) getParent();
		int width=computeItemWidth(parent.getMeasuredWidth());
		applyImageSize(width);
		adjustItemSize(parent.getMeasuredWidth());
	}

	@Override
	public void setCount(int count) {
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
	
	@Override
	public void setParentWidth(int width) {
		// A positive width is used directly. -1 means use the parent's measured width once there is
		// a parent and it is non-zero. Any other value is ignored.
		if (width>0)
		{
			int iw=computeItemWidth(width);
			applyImageSize(iw);
			adjustItemSize(width);
		}
		else if (width==-1&&parent!=null&&parent.getMeasuredWidth()>0)
		{
			int iw=computeItemWidth(parent.getMeasuredWidth());
			applyImageSize(iw);
			adjustItemSize(width);
		}		
	}

	@Override
	public void setAuthor(String text) {
		if (author==null)
			author=(MRTextView) findViewById(R.id.item_author); 
		author.setText(text);
	}

	@Override
	public void setTime(String text) {
		if (time==null)
			time=(MRTextView) findViewById(R.id.item_time); 
		time.setText(text);		
	}
}
