package com.synebex.us.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.synebex.us.R;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.synebex.us.fragments.BaseMRDataFragment;
import com.synebex.us.fragments.BaseMRFragment;
import com.synebex.us.fragments.MRCloudLoginFragment;
import com.synebex.us.fragments.MRCloudMainFragment;
import com.synebex.us.fragments.MangaDiscoveryFragment;
import com.synebex.us.fragments.MangaDownloadFragment;
import com.synebex.us.fragments.MangaFavoriteFragment;
import com.synebex.us.fragments.MangaLatestFragment;
import com.synebex.us.fragments.MangaListFragment;
import com.synebex.us.fragments.MangaRecentFragment;
import com.synebex.us.fragments.PersonalizeSettingsFragment;
import com.synebex.us.fragments.SideMenuFragment;

import unnamed.AppSettings;
import unnamed.AsyncTaskBase;
import unnamed.UpdateManager;

/**
 * The main screen. Its content shows one section at a time, picked in the side menu, which also
 * opens the settings screens. The "initial-tab" extra, else the startup screen setting, picks the
 * first section (a SideMenuFragment id from 0 All Manga to 4 Recent).
 */
public class MangaRockMainActivity extends BaseMRSlidingActivity implements BaseMRFragment.ResumeListener {
    private static final int SOURCES_REQUEST = 1;

    private SideMenuFragment sideMenu;
    private Fragment section;
    private int sectionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sections go in android.R.id.content, where they also put their own overlays.
        setContentView(new FrameLayout(this));
        View menu = getLayoutInflater().inflate(R.layout.sidemenu_main, null);
        menu.setId(R.id.side_menu);
        setBehindContentView(menu);
        getActionBar().setIcon(R.drawable.ic_menu_handle_draw);

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            sideMenu = new SideMenuFragment();
            fm.beginTransaction().add(R.id.side_menu, sideMenu).commit();
            showSection(getIntent().getIntExtra("initial-tab", AppSettings.getStartupScreen()));
            new UpdateCheckTask(this).execute();
        } else {
            // The fragments come back by themselves.
            sideMenu = (SideMenuFragment) fm.findFragmentById(R.id.side_menu);
            sectionId = savedInstanceState.getInt("section");
            section = fm.findFragmentByTag("section");
            if (section != null && sectionId <= SideMenuFragment.FAVORITES) {
                ((BaseMRFragment) section).setListener(this);
            }
        }
    }

    /** Shows a section: a SideMenuFragment id from ALL_MANGA to PERSONALIZE; others give All Manga. */
    void showSection(int id) {
        savePersonalizeSettings();
        Fragment fragment;
        switch (id) {
            case SideMenuFragment.LATEST_UPDATES:
                fragment = MangaLatestFragment.newInstance();
                break;
            case SideMenuFragment.FAVORITES:
                fragment = MangaFavoriteFragment.newInstance();
                break;
            case SideMenuFragment.DOWNLOADS:
                fragment = new MangaDownloadFragment();
                break;
            case SideMenuFragment.RECENT:
                fragment = MangaRecentFragment.newInstance();
                break;
            case SideMenuFragment.DISCOVERY:
                fragment = MangaDiscoveryFragment.newInstance();
                break;
            case SideMenuFragment.CLOUD:
                fragment = ParseUser.getCurrentUser() != null ? MRCloudMainFragment.newInstance() : MRCloudLoginFragment.newInstance();
                break;
            case SideMenuFragment.PERSONALIZE:
                fragment = new PersonalizeSettingsFragment();
                break;
            default:
                id = SideMenuFragment.ALL_MANGA;
                fragment = MangaListFragment.newInstance();
                break;
        }
        // List, Latest and Favorites never load by themselves: they load on each resume.
        if (id <= SideMenuFragment.FAVORITES) {
            ((BaseMRFragment) fragment).setListener(this);
        }
        section = fragment;
        sectionId = id;
        setTitle(SideMenuFragment.getTitleRes(id));
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "section").commit();
        sideMenu.setSelectedItem(id);
    }

    /** Called by the side menu with the id of the item clicked. */
    public void onSideMenuItemClick(int id) {
        switch (id) {
            case SideMenuFragment.LANGUAGE:
                startActivityWithExtras(LanguageSettingsActivity.class);
                break;
            case SideMenuFragment.MANGA_SOURCES:
                startActivityForResultWithExtras(SOURCES_REQUEST, MangaSourceSettingsActivity.class, "mode", MangaSourceSettingsActivity.MODE_MANAGE);
                break;
            case SideMenuFragment.ABOUT:
                startActivityWithExtras(AboutUsActivity.class);
                break;
            case SideMenuFragment.DISCLAIMER:
                startActivityWithExtras(DisclaimerActivity.class);
                break;
            default:
                showSection(id);
                break;
        }
        hideMenu();
    }

    @Override
    public void onResumed(BaseMRFragment fragment) {
        ((BaseMRDataFragment) fragment).loadData();
    }

    /** MRCloudMainFragment has logged the user out and shown the login section. */
    public void onCloudLoggedOut() {
        sideMenu.refreshAccountRow();
    }

    /** The menu starts to open: a login since it last showed changes the account row. */
    @Override
    public void onOpen() {
        sideMenu.refreshAccountRow();
    }

    /** The section first (it may close its filter), then an open menu, then the default. */
    @Override
    public void onBackPressed() {
        if (section instanceof BaseMRFragment && ((BaseMRFragment) section).onBackPressed()) {
            return;
        }
        if (isMenuShowing()) {
            hideMenu();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook login of MRCloudLoginFragment
        if (requestCode == 8805) {
            ParseFacebookUtils.finishAuthentication(requestCode, resultCode, data);
        }
        // The source screen saved a choice: All Manga and Latest Updates, which keep their
        // sources once loaded, are shown afresh.
        if (requestCode == SOURCES_REQUEST && resultCode == RESULT_OK && sectionId <= SideMenuFragment.LATEST_UPDATES) {
            showSection(sectionId);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        savePersonalizeSettings();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("section", sectionId);
    }

    private void savePersonalizeSettings() {
        if (section instanceof PersonalizeSettingsFragment && section.getView() != null) {
            ((PersonalizeSettingsFragment) section).saveSettings();
        }
    }

    void offerUpdate(final String url, String description) {
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(this);
        builder.setTitleRes(R.string.update_download).setMessage(description);
        builder.setPositiveButtonRes(R.string.common_Ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateManager.getInstance().downloadUpdate(MangaRockMainActivity.this, url);
            }
        });
        builder.setNegativeButtonRes(R.string.common_Cancel, null);
        builder.build(IOSAlertDialog.DialogSize.DYNAMIC).show(this);
    }

    /** Asks the update server off the UI thread; an offered update is shown afterwards. */
    static class UpdateCheckTask extends AsyncTaskBase<MangaRockMainActivity, String[]> implements UpdateManager.UpdateListener {
        private String[] offer;

        UpdateCheckTask(MangaRockMainActivity activity) {
            super(activity);
        }

        @Override
        public String[] doInBackground(Object... params) {
            UpdateManager.getInstance().checkForUpdate(this);
            return offer;
        }

        @Override
        public void onUpdateAvailable(int version, String url, String description) {
            offer = new String[]{url, description};
        }

        @Override
        public void onNoUpdate() {
        }

        @Override
        public void onPostExecute(String[] offer) {
            MangaRockMainActivity activity = getFragment();
            if (offer != null && activity != null && !activity.isFinishing()) {
                activity.offerUpdate(offer[0], offer[1]);
            }
        }
    }
}
