/*
 * Expandable list view that accepts only an ExpandableArrayAdapter, links that adapter to itself,
 * and expands every group once the adapter is set. It also suppresses overscroll.
 */
package com.synebex.us.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.synebex.us.R;

import unnamed.ExpandableArrayAdapter;

public class MRExpandableListView extends ExpandableListView {
	private ExpandableArrayAdapter<?, ?> mrAdapter;
	private int maxOverscroll;
	
	public MRExpandableListView(Context context) {
		this(context, null);
		readOverscroll(context);
	}

	public MRExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readOverscroll(context);
	}
	
	public ExpandableArrayAdapter getMrAdapter() {
		return mrAdapter;
	}
	
	/**
	 * Any other adapter type fails the cast. A null adapter clears the stored field but leaves the
	 * current adapter installed. attachTo runs first, and groups are expanded only after
	 * installation, once they exist.
	 */
	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		this.mrAdapter = (ExpandableArrayAdapter<?, ?>) adapter;

		if (mrAdapter != null) {
			mrAdapter.attachTo(this);
			super.setAdapter(adapter);
			expandAllGroups();
		}
	}
	
	/**
	 * Always returns false without calling the platform method, so the list never scrolls past its
	 * ends.
	 */
	@Override
    protected boolean overScrollBy(int deltaX, int deltaY, 
			final int scrollX, final int scrollY,
			final int scrollRangeX, final int scrollRangeY, 
			final int maxOverScrollX, final int maxOverScrollY,
			final boolean isTouchEvent) {
		return false;
	}
	
	private void readOverscroll(Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        // The pixel value of max_vertical_overscroll, multiplied by the display density.
        maxOverscroll = (int) (density * context.getResources().getDimension(R.dimen.max_vertical_overscroll));
	}

	public void expandAllGroups() {
		if (mrAdapter != null) for (int i = 0; i < mrAdapter.getGroupCount(); i++) expandGroup(i);
		
		invalidateViews();
	}
}
