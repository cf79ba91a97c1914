/* Stand-in for the SlidingMenu library (com.slidingmenu.lib): a small working sliding menu. */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu behind the content. Showing the menu slides the content aside by this view's width less
 * the behind offset (at most the max width), with a shadow at its edge and the menu faded while it
 * is partly shown; showing the content slides it back. A horizontal drag opens or closes the menu
 * as the touch modes allow, and a tap on the content beside the open menu closes it.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final Paint fadePaint = new Paint();
    private final int touchSlop;
    private final int margin;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int maxWidth;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private boolean slidingEnabled = true;

    private int menuWidth;
    private boolean open;
    private float offset;
    private ValueAnimator animator;

    private float downX;
    private float downY;
    private float dragStartOffset;
    private boolean canDrag;
    private boolean dragging;

    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(0, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
        fadePaint.setColor(Color.BLACK);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        margin = (int) (48 * getResources().getDisplayMetrics().density);
    }

    /** LEFT (0) or RIGHT (1): the side the menu is on. */
    public void setMode(int mode) {
        // Any value but RIGHT lays out as LEFT here, unlike the library, which also has LEFT_RIGHT
        // (2) and throws IllegalStateException for other values.
        this.mode = mode;
        requestLayout();
    }

    /** Where a drag may open the closed menu: 0 near the edge, 1 anywhere, 2 nowhere. */
    public void setTouchModeAbove(int touchMode) {
        // The library names 2 TOUCHMODE_NONE and throws IllegalStateException for unknown values;
        // here any value but 0 or 1 acts as 2.
        touchModeAbove = touchMode;
    }

    /** Where a drag may close the open menu: 1 anywhere, else only on the content beside it. */
    public void setTouchModeBehind(int touchMode) {
        touchModeBehind = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    /** How much of the content stays in view beside the open menu. */
    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** The widest the menu gets. */
    public void setMaxWidthRes(int resId) {
        maxWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /** How dark (0..1) the menu starts when it begins to show. */
    public void setFadeDegree(float fadeDegree) {
        // There is no range check here, unlike the library, which throws IllegalStateException for
        // a degree outside 0..1.
        this.fadeDegree = fadeDegree;
    }

    /** When false, no drag opens or closes the menu. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, behind, false));
    }

    public void setMenu(View menu) {
        behind.removeAllViews();
        behind.addView(menu);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    /**
     * Moves what the activity shows into this view as the content and puts this view in its place:
     * SLIDING_WINDOW (0) takes the whole window with its action bar, SLIDING_CONTENT (1) the content.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // Any style but SLIDING_CONTENT takes the window here, and a second attach is not refused,
        // unlike the library, which throws for an unknown style or a menu already attached.
        ViewGroup parent = slideStyle == SLIDING_CONTENT ? (ViewGroup) activity.findViewById(android.R.id.content)
                : (ViewGroup) activity.getWindow().getDecorView();
        View content = parent.getChildAt(0);
        parent.removeView(content);
        above.addView(content);
        // The content hides the menu, so it takes the window's background.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        above.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        parent.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Whether the menu is showing. */
    public boolean isMenuShowing() {
        return open;
    }

    /** Shows the menu. */
    public void showMenu(boolean animate) {
        slide(true, animate);
    }

    /** Shows the content. */
    public void showContent(boolean animate) {
        slide(false, animate);
    }

    private void slide(final boolean toOpen, boolean animate) {
        final boolean changed = open != toOpen;
        open = toOpen;
        if (animator != null) animator.cancel();
        if (changed && toOpen && openListener != null) openListener.onOpen();
        if (changed && !toOpen && closeListener != null) closeListener.onClose();
        float target = toOpen ? openOffset() : 0;
        if (!animate || offset == target) {
            setOffset(target);
            if (changed) settled(toOpen);
            return;
        }
        final ValueAnimator slide = ValueAnimator.ofFloat(offset, target);
        // The duration is a fixed 250 ms here, where the library derives it from the distance and
        // the fling speed.
        slide.setDuration(250);
        slide.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setOffset((Float) a.getAnimatedValue());
            }
        });
        slide.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                if (animator == slide) animator = null;
                if (changed && !cancelled) settled(toOpen);
            }
        });
        animator = slide;
        slide.start();
    }

    private void settled(boolean isOpen) {
        if (isOpen && openedListener != null) openedListener.onOpened();
        if (!isOpen && closedListener != null) closedListener.onClosed();
    }

    private float openOffset() {
        return mode == RIGHT ? -menuWidth : menuWidth;
    }

    private void setOffset(float x) {
        offset = x;
        above.setTranslationX(x);
        behind.setVisibility(x == 0 ? INVISIBLE : VISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        menuWidth = maxWidth > 0 ? Math.min(width, maxWidth) : width;
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.width = menuWidth;
        lp.gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (animator == null && !dragging) setOffset(open ? openOffset() : 0);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == behind && fadeDegree > 0 && menuWidth > 0 && offset != 0) {
            fadePaint.setAlpha((int) (255 * fadeDegree * (1 - Math.abs(offset) / menuWidth)));
            canvas.drawRect(behind.getLeft(), behind.getTop(), behind.getRight(), behind.getBottom(), fadePaint);
        }
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && shadowWidth > 0 && offset != 0) {
            int edge = (int) ((mode == RIGHT ? above.getRight() : above.getLeft()) + offset);
            if (mode == RIGHT) shadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
            else shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                canDrag = canDragFrom(downX);
                // A touch on the content beside the open menu is the menu's.
                return canDrag && open && onContent(downX);
            case MotionEvent.ACTION_MOVE:
                return canDrag && startDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev)) {
                    float end = openOffset();
                    float x = dragStartOffset + ev.getX() - downX;
                    setOffset(Math.max(Math.min(x, Math.max(0, end)), Math.min(0, end)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Only the distance decides here, whether the content is past half the menu
                    // width; the library also settles by the fling velocity.
                    slide(Math.abs(offset) > menuWidth / 2f, true);
                } else if (open && onContent(downX) && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    slide(false, true);
                }
                dragging = false;
                canDrag = false;
                break;
            default:
                break;
        }
        return true;
    }

    private boolean canDragFrom(float x) {
        if (!slidingEnabled || menuWidth == 0) return false;
        if (open) return touchModeBehind == TOUCHMODE_FULLSCREEN || onContent(x);
        if (touchModeAbove == TOUCHMODE_FULLSCREEN) return true;
        return touchModeAbove == TOUCHMODE_MARGIN && (mode == RIGHT ? x >= getWidth() - margin : x <= margin);
    }

    private boolean onContent(float x) {
        return mode == RIGHT ? x <= getWidth() + offset : x >= offset;
    }

    /** Starts a drag once the touch has moved sideways, toward the other state, past the slop. */
    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        boolean towardOpen = mode == RIGHT ? dx < 0 : dx > 0;
        if (Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(ev.getY() - downY) || towardOpen == open) {
            return false;
        }
        if (animator != null) animator.cancel();
        dragging = true;
        dragStartOffset = offset;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /** Told when the menu starts to open. */
    public interface OnOpenListener {
        void onOpen();
    }

    /** Told when the menu has opened. */
    public interface OnOpenedListener {
        void onOpened();
    }

    /** Told when the menu starts to close. */
    public interface OnCloseListener {
        void onClose();
    }

    /** Told when the menu has closed. */
    public interface OnClosedListener {
        void onClosed();
    }
}
