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

import com.synebex.us.R;
import com.synebex.us.controls.MRTextView;

import unnamed.ImageLoadListener;
import unnamed.ImageLoader;
import unnamed.MangaGridItem;

/**
 * A list-style grid row whose thumbnail area is optional. The subtitle doubles as author or time.
 */
public class RowGridViewItem extends LinearLayout implements MangaGridItem {

	private MRTextView title=null;
	private MRTextView subTitle=null;
	private ImageView statusImage=null;
	private MRTextView countView=null;
	/**
	 * Thumbnails start hidden, and loadThumbnail does nothing until setShowThumbnail(true) is
	 * called.
	 */
	private Boolean showThumbnail=false;
	private View thumbnailLayout=null;
	private ImageView thumbnail;
	private ProgressBar progressBar;
	/**
	 * This starts empty, so an empty URL is treated as already loaded and any other URL loads on
	 * the first call.
	 */
	private String thumbnailUrl="";
	private ViewGroup parent;
	
	private View getThumbnailLayout() {
		if (thumbnailLayout==null)
			thumbnailLayout=findViewById(R.id.item_thumbnail_layout);
		return thumbnailLayout;
	}		
	
	public RowGridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}
	
	public RowGridViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}
	
	public RowGridViewItem(Context context, ViewGroup parent) {
		super(context);
		this.parent=parent;
		inflateLayout(context);		
	}

	private void inflateLayout(final Context context) {
		  View.inflate(context, R.layout.manga_grid_row_item, this);
	}
	
	
	public void setShowThumbnail(Boolean show) {
		showThumbnail=show;
		if (show)
			this.getThumbnailLayout().setVisibility(View.VISIBLE);
		else
			this.getThumbnailLayout().setVisibility(View.GONE);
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
	public void setCount(int count) {
		if (countView==null)
			countView=(MRTextView) findViewById(R.id.item_count); 
		countView.setText(count+"");
		// Zero or a negative count hides the badge.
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
			// Visibility is restored because a reused row may have been hidden by an earlier 0.
			statusImage.setVisibility(View.VISIBLE);
			statusImage.setImageResource(resourceId);
		}
	}	

	public ImageView getImage() {
		if (thumbnail==null)
			return (ImageView) findViewById(R.id.item_thumbnail);
		return thumbnail;
	}

	public ProgressBar getProgressBar() {
		if (progressBar==null)
			progressBar=(ProgressBar) findViewById(R.id.thumb_progress);
		return progressBar;
	}	
	
	@Override
	public void loadThumbnail(final String thumbnailUrl,final Context context) {		
		
		
		if (showThumbnail) {
			if (!thumbnailUrl.equals(this.thumbnailUrl))
			{
				getProgressBar().setVisibility(View.VISIBLE);
				if (getImage()!=null)
				{
					ImageLoader.with(context)
							    .load(thumbnailUrl)
								.config(Bitmap.Config.RGB_565)
							    .error(R.drawable.broken_thumbnail_large)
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
					// The URL is only recorded when the image view exists, so a later call
					// retries.
					this.thumbnailUrl =thumbnailUrl;
				}
			}
		}
	}	


	@Override
	public void setParentWidth(int width) {
		// A positive width is used as given. Zero or negative falls back to the parent's measured
		// width. With no parent and no width, nothing changes.
		if (width>0||parent!=null)
		{
			if (width<=0)
				width=parent.getMeasuredWidth();
			ViewGroup.LayoutParams params=getLayoutParams();
			// A row not yet attached has no params, so list-child params are created here.
			if (params==null)
				params=new  AbsListView.LayoutParams(
											AbsListView.LayoutParams.MATCH_PARENT, 
			                    			AbsListView.LayoutParams.MATCH_PARENT);
			// The params are only reassigned when the width differs, so rebinding at the same
			// width does not request a new layout.
			if (params.width!=width)
			{
				params.width = width;
				setLayoutParams(params);
			}				
		}								
	}

	/**
	 * Author and time share the subtitle view, so the last setter called wins.
	 */
	@Override
	public void setAuthor(String text) {
		setSubTitle(text);
	}

	@Override
	public void setTime(String text) {
		setSubTitle(text);
	}
}
