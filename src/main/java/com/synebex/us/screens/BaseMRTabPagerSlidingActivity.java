/*
 * Adds a left-side sliding menu to the tab pager screen; the action bar's home icon opens it and
 * Back closes it. The menu is attached in onCreate after the base class has built the tabs.
 * Whether it was open is saved with the instance state and applied again when the activity is
 * re-created.
 */
package com.synebex.us.screens;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.MenuItem;

import com.synebex.us.R;
import com.synebex.us.fragments.SideMenuFragment;
import com.slidingmenu.lib.SlidingMenu;

public abstract class BaseMRTabPagerSlidingActivity extends BaseMRTabPagerActivity implements SlidingMenu.OnOpenListener {
    private SlidingMenu slidingMenu;
    private SideMenuFragment sideMenuFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.drawable.ic_menu_handle_draw);

        slidingMenu = new SlidingMenu(this);
        slidingMenu.setOnOpenListener(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        // In margin touch mode the menu opens only when dragged from the screen edge, so swipes
        // across the pager still change pages.
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setMaxWidthRes(R.dimen.slidingmenu_max_width);
        slidingMenu.setFadeDegree(0.35f);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.sidemenu_main);

        // The side menu fragment reference starts empty on every creation.
        sideMenuFragment = null;

        // The saved flag is whatever isMenuShowing() returned in onSaveInstanceState. When it is set, the menu
        // is reopened without animation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("side_menu_showing", false)) {
            openSideMenu(false);
        }
    }

    @Override
    public void onBackPressed() {
        // While isMenuShowing() returns true, Back goes to closeSideMenu instead of leaving the screen.
        if (slidingMenu.isMenuShowing()) {
            closeSideMenu(true);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before the base save runs, so this flag sits in the same bundle as the tab state.
        outState.putBoolean("side_menu_showing", slidingMenu.isMenuShowing());

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home icon only opens the menu; nothing happens if the menu is already
                // showing.
                openSideMenu(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both methods check the current state first, so a call when the menu is already in that state
     * does nothing; anim chooses an animated or an instant change.
     */
    public void closeSideMenu(boolean anim) {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent(anim);
        }
    }

    public void openSideMenu(boolean anim) {
        if (!slidingMenu.isMenuShowing()) {
            slidingMenu.showMenu(anim);
        }
    }
}
