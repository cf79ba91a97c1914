/*
 * List view that accepts only an ArrayListAdapter, links it to itself before installing it, and
 * reports that stored adapter from getAdapter.
 */
package com.synebex.us.controls.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import unnamed.ArrayListAdapter;

public class MRListView extends ListView {
	private ArrayListAdapter<?> mrAdapter;
	
	public MRListView(Context context) {
		this(context, null);
	}

	public MRListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return mrAdapter;
	}
	
	/**
	 * A null adapter clears what getAdapter returns but leaves the installed adapter in place.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		this.mrAdapter = (ArrayListAdapter<?>) adapter;

		if (mrAdapter != null) {
			mrAdapter.attachTo(this);
			super.setAdapter(adapter);
		}
	}
}
