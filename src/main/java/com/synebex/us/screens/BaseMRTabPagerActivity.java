/*
 * Hosts a set of fragments as swipeable pages behind action-bar tabs, with a bottom bar below the
 * pager. onCreate inflates the layout, switches the action bar to tab navigation and builds a
 * TabPagerAdapter bound to the ViewPager. It then calls the subclass's setupContent, which adds
 * each tab through addTab, and only after that re-selects the saved tab index. The adapter keeps
 * tab infos, fragments and a tag-to-index map side by side, so position i means the same tab in
 * each of them. On save, the selected index, the tab tags and each fragment go into the bundle,
 * and addTab reads the fragments back by tag.
 */
package com.synebex.us.screens;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;

import com.synebex.us.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseMRTabPagerActivity extends BaseMRFragmentActivity {
    /**
     * Bundle key for the selected tab index, written in onSaveInstanceState and read back at the
     * end of onCreate.
     */
    private final String tabKey = "tab";
    /**
     * Bundle key under which the list of tab tags is stored on save.
     */
    private final String tabInfoKey = "tab_info";
    private FrameLayout bottomBar;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.base_tab_pager_content_view);

        viewPager = (ViewPager) findViewById(R.id.pager);
        bottomBar = (FrameLayout) findViewById(R.id.bottom_bar);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        clearTabs();

        pagerAdapter = new TabPagerAdapter(this, viewPager);

        // setupContent must run after the adapter exists, because addTab returns false and adds
        // nothing while pagerAdapter is null.
        setupContent(savedInstanceState);

        // The selection is restored after setupContent, so the tabs are already in the action bar
        // and the index can refer to one; 0 is used when no index was saved.
        if (savedInstanceState != null) {
            actionBar.setSelectedNavigationItem(savedInstanceState.getInt(tabKey, 0));
        }
    }


    /**
     * Hooks that the adapter forwards page events to; they are empty here so subclasses can
     * override them.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    public void onPageSelected(int position) {}

    /**
     * Looks the tag up in the adapter's map, and an unknown tag leaves the page as it is. Moving
     * the pager fires onPageSelected, which also selects the matching action-bar tab.
     */
    public void selectTab(String tag) {
        Integer index = pagerAdapter.getTabIndex(tag);
        if (index != null) {
            viewPager.setCurrentItem(index);
        }
    }

    public void setBottomBar(View view) {
        // Views are added, not replaced, so each call stacks another child in the bottom bar
        // frame.
        bottomBar.addView(view);
    }

    public void setBottomBarVisible(boolean vis) {
        // GONE rather than INVISIBLE, so the hidden bar takes no space below the pager.
        bottomBar.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    protected Fragment getFragment(int index) {
        // Returns null before onCreate has built the adapter, or when the index is out of range.
        return pagerAdapter != null ? pagerAdapter.getItem(index) : null;
    }

    /**
     * Returns true once the tab is appended and false if the adapter is not built yet. On a fresh
     * start the fragment is made from the class name, with the bundle as its arguments. On
     * restore, the instance kept by the fragment manager under the tag is used instead, so the
     * page keeps its state. Tags should differ from each other, because they key both the saved
     * fragments and the index map.
     */
    public boolean addTab(ActionBar.Tab tab, Class<?> clss, Bundle bundle, String tag, Bundle savedInstanceState) {
        boolean res = false;

        if (pagerAdapter != null) {
            Fragment fragment = null;
            if (savedInstanceState == null) {
                fragment = Fragment.instantiate(this, clss.getName(), bundle);
            } else {
                fragment = getSupportFragmentManager().getFragment(savedInstanceState, tag);
            }
            // A tab whose page was never shown has no saved fragment.
            if (fragment == null) {
                fragment = Fragment.instantiate(this, clss.getName(), bundle);
            }
            pagerAdapter.addTab(tab, clss, bundle, tag, fragment);
            res = true;
        }

        return res;
    }

    public int getCurrentTab() {
        // Reads the pager, not the action bar; the adapter's two listeners keep the two positions
        // equal.
        return viewPager.getCurrentItem();
    }

    /**
     * Called once from onCreate after the adapter exists; implementations add their tabs here and
     * pass savedInstanceState on to addTab.
     */
    public abstract void setupContent(Bundle savedInstanceState);


    protected void clearTabs() {
        if (pagerAdapter != null) {
            pagerAdapter.clearTabs();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the action-bar selection, which the tab and page listeners keep in step with the
        // pager.
        outState.putInt(tabKey, getActionBar().getSelectedNavigationIndex());

        List<Fragment> fragments = pagerAdapter.getFragments();
        ArrayList<String> tabTags = pagerAdapter.getTabTags();

        outState.putStringArrayList(tabInfoKey, tabTags);

        // Each fragment is saved under the tag at the same position, since tabTags and fragments
        // grow in step in addTab. One not in the fragment manager (its page never shown) throws;
        // that is only logged, the others are still saved, and addTab makes it anew on restore.
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                try {
                    Fragment fragment = fragments.get(i);
                    getSupportFragmentManager().putFragment(outState, tabTags.get(i), fragment);
                } catch (Exception e) {
                    logger.error("BaseMRTabPagerActivity", e.getMessage());
                }
            }
        }
    }

    /**
     * Connects the action bar tabs with a ViewPager: keeps one fragment per
     * tab and keeps the selected tab and the shown page in sync.
     */
    public static class TabPagerAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
            ViewPager.OnPageChangeListener {
        /**
         * Held as a Context but cast to BaseMRTabPagerActivity when page events are forwarded, so
         * the adapter must be created by that class or a subclass.
         */
        private final Context activity;
        private final ActionBar actionBar;
        private final ViewPager viewPager;
        /**
         * tabInfos and fragments are appended together in addTab, so one index refers to the same
         * tab in both lists.
         */
        private final ArrayList<TabInfo> tabInfos = new ArrayList<TabInfo>();
        private final List<Fragment> fragments = new ArrayList<Fragment>();

        /**
         * Maps each tag to the position it was added at; a repeated tag overwrites the earlier
         * entry.
         */
        private Map<String, Integer> indexByTag;
        /**
         * Position given to the next tab added; it counts the tabs added through addTab since
         * construction.
         */
        private int nextIndex;

        /**
         * Set as the action-bar tab's tag; onTabSelected finds the page by comparing against this
         * object by identity.
         */
        static final class TabInfo {
            private final Class<?> tabClass;
            private final Bundle args;
            private final String tabTag;

            TabInfo(Class<?> _tabClass, Bundle _args, String _tabTag) {
                tabClass = _tabClass;
                args = _args;
                tabTag = _tabTag;
            }
        }

        public TabPagerAdapter(FragmentActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            this.activity = activity;
            actionBar = activity.getActionBar();
            viewPager = pager;
            // Registering itself as both adapter and page listener ties the pager to this object;
            // setOnPageChangeListener replaces any listener set earlier.
            viewPager.setAdapter(this);
            viewPager.setOnPageChangeListener(this);
            indexByTag = new HashMap<String, Integer>();
            nextIndex = 0;
        }

        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String tag, Fragment fragment) {
            TabInfo info = new TabInfo(clss, args, tag);
            tab.setTag(info);
            tab.setTabListener(this);
            tabInfos.add(info);
            actionBar.addTab(tab);

            fragments.add(fragment);
            indexByTag.put(tag, nextIndex);
            ++nextIndex;

            // Tells the pager that the page count grew, so it picks up the new page.
            notifyDataSetChanged();
        }

        public Integer getTabIndex(String tag) {
            return indexByTag.get(tag);
        }

        public List<Fragment> getFragments() {
            return fragments;
        }

        public ArrayList<String> getTabTags() {
            // A new list is built on each call, in tab order; for example, tabs added as "a" then
            // "b" give ["a", "b"].
            ArrayList<String> tabTags = new ArrayList<String>();
            for (TabInfo tabInfo : tabInfos) {
                tabTags.add(tabInfo.tabTag);
            }

            return tabTags;
        }

        public void clearTabs() {
            tabInfos.clear();
            fragments.clear();
        }

        @Override
        public int getCount() {
            // The page count follows tabInfos, which grows together with fragments, so getItem is
            // not asked for an index past the list.
            return tabInfos.size();
        }

        @Override
        public Fragment getItem(int index) {
            // Returns the fragment built in addTab rather than a new one; an index outside 0 to
            // size-1 gives null.
            return (index >= 0 && index < fragments.size()) ? fragments.get(index) : null;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ((BaseMRTabPagerActivity) activity).onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // Swiping to a page selects the tab at the same position, then the activity hook runs.
            actionBar.setSelectedNavigationItem(position);
            ((BaseMRTabPagerActivity) activity).onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // The tab's tag is compared by identity with each TabInfo set in addTab; on a match
            // the pager moves to that position, so the third tab added moves the pager to page 2.
            Object tag = tab.getTag();
            for (int i = 0; i < tabInfos.size(); i++) {
                TabInfo tabInfo = tabInfos.get(i);
                if (tabInfo != null && tabInfo == tag) {
                    if (viewPager != null) {
                        viewPager.setCurrentItem(i);
                    }
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
