/*
 * Plain GridView that can only be built in code, from a Context.
 */
package com.synebex.us.controls.gridview;

import android.content.Context;
import android.widget.GridView;

public class MRGridView extends GridView {

	public MRGridView(Context context) {
		super(context);
	}
}
