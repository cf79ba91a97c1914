/*
 * Arranges children in rows. onMeasure walks the visible children, adding up their widths and
 * wrapping when the next one would pass the inner width. onLayout applies the same wrap rule to
 * split the children into lines, then shifts each line by the horizontal gravity. Both passes must
 * keep the same rule, or a child would be placed on a different line from the one it was measured
 * on.
 */
package com.synebex.us.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewGroup that places its children left to right and wraps to a new line when the next child
 * does not fit. The horizontal gravity aligns each line.
 */
public class FlowLayout extends ViewGroup {
    private int gravity = Gravity.TOP | Gravity.START;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED width means no limit, so every child stays on one line; otherwise the
        // limit is the spec size minus the horizontal padding.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The x > 0 test puts a child wider than the limit on a line of its own instead of
            // wrapping before it onto an empty line. Example: limit 100 and widths 60 then 50; the
            // second child starts a new line.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                y += lineHeight;
                x = 0;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth();
            width = Math.max(width, x);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        // The height is the sum of the finished lines plus the last line's height, then clamped by
        // resolveSize.
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        // START and END are resolved to LEFT and RIGHT for the layout direction; any other value
        // leaves lines left-aligned.
        int horizontal = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        int count = getChildCount();
        int y = getPaddingTop();
        int start = 0;
        while (start < count) {
            // Find the children of this line and its size.
            int end = start, lineWidth = 0, lineHeight = 0;
            for (; end < count; end++) {
                View child = getChildAt(end);
                if (child.getVisibility() == GONE) continue;
                if (lineWidth > 0 && lineWidth + child.getMeasuredWidth() > maxWidth) break;
                lineWidth += child.getMeasuredWidth();
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
            }
            int x = getPaddingLeft();
            // Example: inner width 300 and line width 200; a centred line starts 50 px in and a
            // right-aligned line starts 100 px in.
            if (horizontal == Gravity.CENTER_HORIZONTAL) x += (maxWidth - lineWidth) / 2;
            else if (horizontal == Gravity.RIGHT) x += maxWidth - lineWidth;
            for (int i = start; i < end; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth();
            }
            y += lineHeight;
            start = end;
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
