/*
 * Check box that shows one of three custom drawable states (none, select all or multiple select),
 * chosen by an integer through setTristate. Like the other controls, it picks its typeface from
 * the app fonts. setTristate sets the matching flag and refreshes the drawable state, which makes
 * onCreateDrawableState merge that state into the platform's list.
 */
package com.synebex.us.controls;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.synebex.us.App;
import com.synebex.us.R;


public class TristateCheckBox extends CheckBox {
	private static final int[] stateNoneAttrs = { R.attr.state_none };
	private static final int[] stateSelectAllAttrs = { R.attr.state_select_all };
	private static final int[] stateMultipleSelectAttrs = { R.attr.state_multiple_select };

	private boolean noneChecked, selectAllChecked, multipleSelectChecked;
	private int fontStyle;

	public TristateCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontAttributes(context, attrs);
	}

	public TristateCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontAttributes(context, attrs);
	}

	public TristateCheckBox(Context context) {
		super(context);
		applyFontAttributes(context, null);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved because setTristate leaves at most one flag set, so at most
		// one state is merged.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);

		if (noneChecked) CheckBox.mergeDrawableStates(drawableState, TristateCheckBox.stateNoneAttrs);
		if (selectAllChecked) CheckBox.mergeDrawableStates(drawableState, TristateCheckBox.stateSelectAllAttrs);
		if (multipleSelectChecked) CheckBox.mergeDrawableStates(drawableState, TristateCheckBox.stateMultipleSelectAttrs);

		return drawableState;
	}
	
	/**
	 * An index 0 Fonts value of 1 selects the bold face; any other value, or no attributes, gives
	 * the regular face. Skipped in the layout editor.
	 */
	private void applyFontAttributes(final Context context, final AttributeSet attrs) {
		if (isInEditMode()) return;
		
		fontStyle = 0;
	    if (attrs != null) {
		    Theme theme = context.getTheme();
		    TypedArray custom = theme.obtainStyledAttributes(attrs, R.styleable.Fonts, 0, 0);
		    try {
		        fontStyle = custom.getInt(0, 0);
		    } finally {
		        custom.recycle();
		    }
	    }
	    
	    if (fontStyle == 1) setTypeface(App.getBoldTypeface(), Typeface.BOLD);
	    else setTypeface(App.getRegularTypeface(), Typeface.NORMAL);
	}

	private int tristate;

	public int getTristate() {
		return tristate;
	}

	/**
	 * Values other than 0, 1 and 2 are stored but leave all three flags clear, so no custom state
	 * shows. Before the first call, getTristate returns 0 while no flag is set.
	 */
	public void setTristate(int val) {
		noneChecked = selectAllChecked = multipleSelectChecked = false;
		tristate = val;
		switch (tristate) {
		case 0:
			noneChecked = true;
			break;
		case 1:
			selectAllChecked = true;
			break;
		case 2:
			multipleSelectChecked = true;
			break;
		default:
			break;
		}
		refreshDrawableState();
	}
}
