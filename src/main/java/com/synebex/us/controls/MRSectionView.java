/*
 * Draws a vertical strip of section labels beside a list and scrolls the list to the section under
 * the finger. Sections come from a SectionIndexer. onSizeChanged derives text size and row
 * geometry from the view size, and onDraw fits the labels into the height by skipping sections and
 * inserting bullets. sectionForY maps a touch back through the same step and spacing. A tinted
 * rounded background shows only while a touch is active.
 */
package com.synebex.us.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SectionIndexer;

import com.synebex.us.App;

import unnamed.CrashlyticsLogger;
import unnamed.Logger2;
import com.synebex.us.R;

public class MRSectionView extends View {
	private static final Logger2 logger = CrashlyticsLogger.getInstance();

	/**
	 * sectionStep and sectionSpacing are recomputed on every draw and read by sectionForY, so
	 * touch mapping follows the last drawn layout.
	 */
	private int textColor = Color.BLACK, backgroundColor = Color.BLACK, backgroundAlpha = 100, sectionStep, fontStyle = 0;
	private float cornerRadius = 20f, sectionHeight, baseY, sectionSpacing, contentWidth, contentHeight, centerX;
	private boolean touchActive;
	private RectF bounds;
	private String[] sections;
	private Paint textPaint, backgroundPaint;
	private AbsListView listView;
	private SectionIndexer sectionIndexer;
	private InvalidateHandler refreshHandler;
	
	public MRSectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MRSectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Theme theme = context.getTheme();
		TypedArray custom = theme.obtainStyledAttributes(attrs, R.styleable.SectionView, defStyle, 0);
	    int attrCount = custom.getIndexCount();
	    // Attributes are matched by their position in the SectionView styleable, 0 to 4. Any that
	    // are not set keep the field defaults.
	    for (int i = 0; i < attrCount; ++i) {
	    	int attr = custom.getIndex(i);
	    	switch (attr) {
		    	case 0: textColor = custom.getColor(attr, Color.BLACK); break;
		    	case 1: fontStyle = custom.getInteger(attr, 0); break;
		    	case 2: backgroundColor = custom.getColor(attr, Color.BLACK); break;
		    	case 3: backgroundAlpha = custom.getInt(attr, 100); break; 
		    	case 4: cornerRadius = custom.getDimension(attr, 20f); break;
	    	}
	    }
	    
	    custom.recycle();
	    
	    // Built after parsing so the paints pick up the parsed colors, alpha and font style.
	    initPaints();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (touchActive) canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);
		if (sections == null || sections.length == 0) return;

		sectionStep = 1;
		sectionSpacing = contentHeight / sections.length;
		while (sectionSpacing < sectionHeight) {
			sectionStep++;
			// Once the step passes the last index, no further skipping helps, so the previous
			// spacing is kept.
			if (((sections.length - 1) / sectionStep) <= 0) break;
			
			// Example with 26 sections, contentHeight 260 and sectionHeight 20. Step 2 gives
			// 12+1+12+2 = 27 rows, spacing about 9.6. Steps 3 and 4 give 19 and 15 rows. Step 5
			// gives 5+1+5+2 = 13 rows and spacing 20, which ends the loop.
			sectionSpacing = contentHeight / (((sections.length - 1) / sectionStep) + 1 + ((sections.length - 1) / (sectionStep)) + 2);
		}

		float y = baseY + sectionHeight * 0.5f;
		// With the example above, this draws indexes 0, 5, 10, 15 and 20, each followed by a
		// bullet row.
		for (int i = 0; i < sections.length - 1; i += sectionStep) {
			canvas.drawText(sections[i], centerX, y, textPaint);
			if (sectionStep > 1) {
				y += sectionSpacing;
				canvas.drawText("•", centerX, y, textPaint);
			}

			y += sectionSpacing;
		}

		// The last section is always drawn, even when the loop skips sections
		canvas.drawText(sections[sections.length - 1], centerX, y, textPaint);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		int paddingLeft = this.getPaddingLeft();
		int paddingRight = this.getPaddingRight();
		int paddingTop = this.getPaddingTop();
		int paddingBottom = this.getPaddingBottom();

		contentWidth = w - (paddingLeft + paddingRight);
		contentHeight = h - (paddingTop + paddingBottom);
		bounds = new RectF(new Rect(0, 0, w, h));
		// Labels are sized to half the content width. Together with baseY, the first baseline
		// lands at paddingTop plus one sectionHeight.
		sectionHeight = (contentWidth / 2f);
		// No paints are made in the layout editor.
		if (textPaint != null) textPaint.setTextSize(sectionHeight);
		centerX = w / 2;
		baseY = paddingTop + sectionHeight / 2f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no sections, returning false leaves the gesture unconsumed.
		if (sections == null || sections.length <= 0) return false;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int section = sectionForY(event.getY() - this.getPaddingTop());
				if (listView != null) listView.setSelection(sectionIndexer.getPositionForSection(section));
				
				touchActive = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				section = sectionForY(event.getY() - this.getPaddingTop());
				if (listView != null) listView.setSelection(sectionIndexer.getPositionForSection(section));
				
				break;
				
			case MotionEvent.ACTION_UP:
				// Thirty seconds after each release, a new handler invalidates the attached list
				// view.
				refreshHandler = new InvalidateHandler();
				refreshHandler.sendEmptyMessageDelayed(0, 30000);
				
				touchActive = false;
				break;
		}

		invalidate();

		return true;
	}

	private void initPaints() {
		if (isInEditMode()) return; 
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);
		textPaint.setTextAlign(Paint.Align.CENTER);
		if (fontStyle == 1) textPaint.setTypeface(App.getBoldTypeface()); 
		else textPaint.setTypeface(App.getRegularTypeface());
		
		backgroundPaint = new Paint(0);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(backgroundColor);
		backgroundPaint.setAlpha(backgroundAlpha);
	}
	
	private int sectionForY(float y) {
		// Example with step 5 and spacing 20: y = 65 is row 3, the bullet after label 5, and 3 / 2
		// * 5 selects section 5. The result is then clamped to a valid index.
		int section = (int) Math.floor(y / sectionSpacing);
		// With skipped sections every second row is a bullet
		if (sectionStep > 1) section = section / 2 * sectionStep;

		if (section < 0) section = 0;
		if (section >= sections.length) section = sections.length - 1;

		return section;
	}

	public SectionIndexer getSectionIndexer() {
		return sectionIndexer;
	}

	public void setSectionIndexer(SectionIndexer sectionIndexer) {
		if (sectionIndexer == null) return;
		
		this.sectionIndexer = sectionIndexer;
		// The indexer's sections must be a String array for this cast to succeed.
		sections = (String[]) this.sectionIndexer.getSections();
	}

	public void refreshSections() {
		// Requires an indexer set through setSectionIndexer first. Rereading picks up changes in
		// the indexer's data.
		sections = (String[]) sectionIndexer.getSections();

		invalidate();
		requestLayout();
	}

	public AbsListView getListView() {
		return listView;
	}

	public void setListView(AbsListView listView) {
		this.listView = listView;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(this.textColor);
	}
	
	class InvalidateHandler extends Handler 
	 { 
		private InvalidateHandler() {}

		@Override
		public void handleMessage(Message msg){ 
			super.handleMessage(msg); 
			if (listView != null) listView.invalidate();
		} 
	} 
}
