/*
 * Builds the side menu from the static ROWS table, which holds one {id, title} pair per row, and
 * shows it in a list where id -1 marks a header. The selected id is kept in a field, so a menu
 * rebuilt in onCreateView keeps its mark. setSelectedItem and refreshAccountRow change the item
 * objects in place and then notify the adapter. getTitleRes lets callers look up a title by id
 * without a view. Clicks pass the item id, not the list position, to MangaRockMainActivity.
 */
package com.synebex.us.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.parse.ParseUser;
import com.synebex.us.R;
import com.synebex.us.controls.listview.MRListView;
import com.synebex.us.screens.MangaRockMainActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArrayListAdapter;
import unnamed.SideMenuAdapter;
import unnamed.SideMenuItem;

/**
 * The main screen's side menu: section headers and the items that pick a section or open a
 * settings screen, with the shown section marked. A click goes to MangaRockMainActivity.
 */
public class SideMenuFragment extends BaseMRFragment implements AdapterView.OnItemClickListener {
    /** Item ids; 0 to 4 are also the startup screen and "initial-tab" values. */
    public static final int ALL_MANGA = 0, LATEST_UPDATES = 1, FAVORITES = 2, DOWNLOADS = 3, RECENT = 4,
            DISCOVERY = 5, CLOUD = 6, PERSONALIZE = 7, LANGUAGE = 8, MANGA_SOURCES = 9, ABOUT = 10, DISCLAIMER = 11;

    /** The rows in order as {id, title}; id -1 is a header. */
    private static final int[][] ROWS = {
            {-1, R.string.sidemenu_header_Browse_Manga},
            {ALL_MANGA, R.string.sidemenu_section_Browse_Manga__All_Manga},
            {LATEST_UPDATES, R.string.sidemenu_section_Browse_Manga__Latest_Updates},
            {DISCOVERY, R.string.actionbar_title_Discovery},
            {-1, R.string.sidemenu_header_My_Manga},
            {FAVORITES, R.string.sidemenu_section_My_Manga__Favorites},
            {DOWNLOADS, R.string.sidemenu_section_My_Manga__Downloads},
            {RECENT, R.string.sidemenu_section_My_Manga__Recent},
            {CLOUD, R.string.sidemenu_cloud_log_in},
            {-1, R.string.sidemenu_header_Settings},
            {PERSONALIZE, R.string.sidemenu_personalize},
            {LANGUAGE, R.string.actionbar_title_Language},
            {MANGA_SOURCES, R.string.sidemenu_manga_sources},
            {ABOUT, R.string.actionbar_title_about_us},
            {DISCLAIMER, R.string.actionbar_title_disclaimer},
    };

    /**
     * Rebuilt from ROWS on every onCreateView, so an item's index here matches its row in ROWS.
     */
    private List<SideMenuItem> items = new ArrayList<SideMenuItem>();
    /**
     * Null until the first onCreateView, which is why the update methods check it before
     * notifying.
     */
    private ArrayListAdapter<SideMenuItem> adapter;
    /**
     * Survives view rebuilds, so onCreateView can apply it to the new items.
     */
    private int selectedId = -1;

    /** The title of an item, or 0 for an unknown id. */
    public static int getTitleRes(int id) {
        // A linear search over ROWS. Example: getTitleRes(DOWNLOADS), which is 3, returns the
        // Downloads title. All headers share id -1, so getTitleRes(-1) returns the first header's
        // title.
        for (int[] row : ROWS) {
            if (row[0] == id) {
                return row[1];
            }
        }
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        items.clear();
        for (int[] row : ROWS) {
            // A negative id is what marks an item as a header.
            SideMenuItem item = new SideMenuItem(row[0], getString(row[1]), row[0] < 0);
            item.setSelected(row[0] == selectedId);
            items.add(item);
        }
        adapter = new ArrayListAdapter<SideMenuItem>(getActivity(), items);
        adapter.setItemViewFactory(new SideMenuAdapter());
        // Applied right after the build, so a rebuilt menu shows the current login state at once.
        refreshAccountRow();

        MRListView listView = new MRListView(getActivity());
        listView.setDivider(null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return listView;
    }

    /** Marks the item of the section shown. */
    public void setSelectedItem(int id) {
        selectedId = id;
        for (SideMenuItem item : items) {
            // Every item is reset, so only the items whose id matches stay marked.
            item.setSelected(item.getId() == id);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The account row says whether a cloud user is logged in. */
    public void refreshAccountRow() {
        for (SideMenuItem item : items) {
            if (item.getId() == CLOUD) {
                // The title switches between the cloud name when ParseUser.getCurrentUser returns
                // a user and the login prompt when it returns null.
                item.setTitle(getString(ParseUser.getCurrentUser() != null
                        ? R.string.actionbar_title_manga_rock_cloud : R.string.sidemenu_cloud_log_in));
                item.setImageRes(R.drawable.ic_cloud_user);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((MangaRockMainActivity) getActivity()).onSideMenuItemClick(items.get(position).getId());
    }
}
