/*
 * Adds a left-side sliding menu to BaseMRFragmentActivity through SlidingMenuHelper. Content
 * views, view lookup, saved state and post-create are all passed to the helper. The action bar
 * home button opens the menu. The open and close callbacks are empty hooks for subclasses.
 */
package com.synebex.us.screens;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.synebex.us.R;
import com.slidingmenu.lib.SlidingMenu;

import unnamed.CrashlyticsLogger;
import unnamed.Logger2;
import unnamed.SlidingMenuHelper;

public class BaseMRSlidingActivity extends BaseMRFragmentActivity implements SlidingMenu.OnOpenListener, SlidingMenu.OnOpenedListener, SlidingMenu.OnCloseListener, SlidingMenu.OnClosedListener {

	protected final static Logger2 logger2 = CrashlyticsLogger.getInstance();

	protected SlidingMenuHelper slidingHelper;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper exists only after this line, and the setContentView overrides below use it.
		// Subclasses must therefore call super.onCreate before setting content.
		slidingHelper = new SlidingMenuHelper(this);
		slidingHelper.onCreate(savedInstanceState);

		final SlidingMenu sm = slidingHelper.getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		// Dragging anywhere over the content opens the menu. While the menu is open, only the
		// margin strip can be dragged to close it.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setMaxWidthRes(R.dimen.slidingmenu_max_width);
		// Fade degree ranges from 0 to 1; 0.35 dims the menu partly while it slides.
		sm.setFadeDegree(0.35f);

		sm.setOnClosedListener(this);
		sm.setOnCloseListener(this);
		sm.setOnOpenedListener(this);
		sm.setOnOpenListener(this);

		getActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Home opens the sliding menu here instead of being passed to the base class.
		case android.R.id.home:
			showMenu();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Hands over to the helper once the activity's content is in place.
		slidingHelper.onPostCreate(savedInstanceState);
	}

	@Override
	public View findViewById(final int id) {

		final View v = super.findViewById(id);
		// Falls back to the helper for ids not found in the activity's own views, such as those in
		// the behind view.
		return v == null ? slidingHelper.findViewById(id) : v;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		slidingHelper.onSaveInstanceState(outState);
	}

	// ========================================================================
	// Content views

	@Override
	public void setContentView(final int layoutResID) {
		// Inflated with no parent and sent through the three-argument overload, so the helper
		// always registers the view.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(final View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	@Override
	public void setContentView(final View v, final ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		// Registers the view as the content above the menu.
		slidingHelper.registerAboveContentView(v, params);
	}

	public void setBehindContentViewRes(final int id) {
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	public void setBehindContentView(final View v) {
		setBehindView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	}

	public void setBehindView(final View v, final ViewGroup.LayoutParams p) {
		// The view set here becomes the menu content shown behind the main view.
		slidingHelper.setBehindContentView(v, p);
	}

	// ========================================================================
	// Methods APIs
	public void hideMenu() {
		logger2.debug("BaseMRSlidingActivity", "hide menu");
		slidingHelper.hideMenu();
	}

	public void showMenu() {
		logger2.debug("BaseMRSlidingActivity", "show menu");
		slidingHelper.showMenu();
	}

	public void setSlidingEnabled(boolean bool) {
		// Passes the flag to the helper, which controls whether the menu can be slid open.
		slidingHelper.setSlidingEnabled(bool);
	}

	public void setTouchModeAbove(int mode) {
		slidingHelper.getSlidingMenu().setTouchModeAbove(mode);
	}

	public boolean isMenuShowing() {
		// Reads the menu's current open state directly from the SlidingMenu.
		return slidingHelper.getSlidingMenu().isMenuShowing();
	}

	// ========================================================================
	// Menu callbacks

	@Override
	public void onOpen() {
	}

	@Override
	public void onOpened() {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onClosed() {
	}
}
