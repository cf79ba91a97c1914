/*
 * Text view that takes its typeface from the app-wide fonts: each constructor reads an optional
 * font attribute and applies the bold face when it is 1, the regular face otherwise.
 */
package com.synebex.us.controls;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.synebex.us.App;

import com.synebex.us.R;

public class MRTextView extends TextView {
	private int fontStyle;
	
	public MRTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFontAttributes(context, attrs);
    }

    public MRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAttributes(context, attrs);
    }

    public MRTextView(Context context) {
        super(context);
        applyFontAttributes(context, null);
    }

    /**
     * Skipped in the layout editor, so previews keep the default typeface. Without attributes, or
     * when index 0 of Fonts is unset, fontStyle stays 0 and the regular face is used. The recycle
     * in finally frees the TypedArray even if reading fails.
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
}
