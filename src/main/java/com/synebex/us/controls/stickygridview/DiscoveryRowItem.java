package com.synebex.us.controls.stickygridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.synebex.us.R;
import com.synebex.us.controls.MRTextView;

import unnamed.CrashlyticsLogger;
import unnamed.ImageLoadListener;
import unnamed.ImageLoader;
import unnamed.Logger2;

/**
 * A row that inflates a layout resource into itself and finds its child views by id when they are
 * first needed.
 */
public class DiscoveryRowItem extends LinearLayout {
	static Logger2 log = CrashlyticsLogger.getInstance();
	
	
	private ImageView image=null;
	private ProgressBar progressBar=null;
	private MRTextView title=null;	
	private MRTextView author=null;
	private MRTextView summary=null;
	private MRTextView categories=null;
	private MRTextView totalChapters=null;
	private ImageView statusImage=null;
	private String thumbnailUrl;

	/**
	 * This is the default layout. Only the (Context, ViewGroup, int) constructor replaces it.
	 */
	private int layoutRes=R.layout.manga_discovery_fragment_item;
	private ViewGroup parent;
	
	public DiscoveryRowItem(Context context) {
		super(context);
		inflateLayout(context);
	}

	public DiscoveryRowItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}
	
	public DiscoveryRowItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout(context);
	}
	
	
	public DiscoveryRowItem(Context context, ViewGroup parent, int layoutRes) {
		super(context);
		// This must be assigned before inflateLayout, which reads layoutRes.
		this.layoutRes=layoutRes;
		inflateLayout(context);
		this.parent=parent;
	}

	private void inflateLayout(final Context context) {
		View.inflate(context, layoutRes, this);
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

	public void setTitle(final String s) {
		if (title==null)
			title=(MRTextView) findViewById(R.id.item_title); 
		title.setText(s);		
	}
	
	/**
	 * Skips the load when the URL equals the last one requested. The field starts null, so the
	 * first call always loads. A null argument throws. The image is resized to its own
	 * layout-param width and height as they stand at call time.
	 */
	public void loadThumbnail(final String thumbnailUrl, final Context context) {		
		if (thumbnailUrl.equals(this.thumbnailUrl))
			log.debug2("reload thumbnail, pass");
		else {
			ViewGroup.LayoutParams param = getImage().getLayoutParams();
			log.debug2("DiscoveryRowItem", "load Thumbnail "+thumbnailUrl+param.width+";"+param.height);
			// The spinner stays visible until either callback hides it.
			getProgressBar().setVisibility(View.VISIBLE);
			if (getImage()==null)
				log.debug2("loadImage null");
			ImageLoader.with(context)
					    .load(thumbnailUrl)
					    .error(R.drawable.broken_thumbnail_large)
					    .centerCrop()						    
					    .resize(param.width, param.height)						    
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
			// The URL is recorded once the request starts, so rebinding the same URL does not
			// restart the load.
			this.thumbnailUrl = thumbnailUrl;
		}
	}

	/**
	 * This row shows no count.
	 */
	public void setCount(int count) {
	}
	
	public void setStatusDrawable(int resourceId)
	{		
		if (statusImage==null)
			statusImage=(ImageView) findViewById(R.id.item_status_thumb); 
		// A resource id of 0 means no status icon.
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

	public void setAuthor(String author) {
		if (this.author==null)
			this.author=(MRTextView) findViewById(R.id.item_author); 
		this.author.setText(author);		
	}
	
	public void setSummary(String summary) {
		if (this.summary==null)		
			this.summary=(MRTextView) findViewById(R.id.discovery_item_summary); 
		this.summary.setText(summary);		
	}
	
	public void setTotalChapters(String totalChapters) {
		if (this.totalChapters==null)		
			this.totalChapters=(MRTextView) findViewById(R.id.discovery_item_chapters); 
		this.totalChapters.setText(totalChapters);		
	}
	
	public void setCatergories(String categories) {
		if (this.categories==null)		
			this.categories=(MRTextView) findViewById(R.id.discovery_item_genre); 
		this.categories.setText(categories);		
	}
	
}
