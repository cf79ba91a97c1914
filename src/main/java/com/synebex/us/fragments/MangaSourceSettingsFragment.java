/*
 * Shows every manga source in a checkable list grouped under language headers, and writes the
 * user's choices back to the source DAO. On activity creation the sources come straight from the
 * DAO when it has any; otherwise a SourcesFetchTask fetches them and reports back through
 * onSourcesLoaded or onSourcesError. onSourcesLoaded builds the rows and setupAdapter keeps them
 * in the sources field and binds them. onItemClick keeps each entry's checkable flag in step with
 * its row's checkbox. saveSelectedSources reads those flags, may change the current-source
 * setting, and saves in the background through SaveSourcesTask.
 */
package com.synebex.us.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.synebex.us.R;
import com.synebex.us.controls.listview.MRListView;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.synebex.us.screens.MangaSourceSettingsActivity;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSourceStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.ArrayListAdapter;
import unnamed.AsyncTaskBase;
import unnamed.DaoProvider;
import unnamed.MangaSourceDao;
import unnamed.MangaSourceEntry;
import unnamed.SourceSettingsAdapter;
import unnamed.SourcesFetchTask;

public class MangaSourceSettingsFragment extends BaseMRFragment implements AdapterView.OnItemClickListener, SourcesFetchTask.SourcesFetchListener {

    private MRListView listView;

    private ArrayListAdapter<MangaSourceEntry> adapter;
    private SourceSettingsAdapter itemViewFactory;
    /**
     * Rows as bound to the list, with the subtitle first; onItemClick indexes it by row position
     * and saveSelectedSources walks it. It stays null until a load reaches setupAdapter.
     */
    private List<MangaSourceEntry> sources;

    /**
     * Built once in onCreateView and reused for every fetch failure.
     */
    private IOSAlertDialog errorDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.manga_sources_settings_fragment, container, false);

        listView = (MRListView) rootView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        // Setup error dialog
        setupErrorDialog();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // itemViewFactory must exist before any load finishes, because setupAdapter installs it in
        // the adapter.
        itemViewFactory = new SourceSettingsAdapter(getActivity());

        MangaSourceDao sourceDao = DaoProvider.getInstance().getSourceDao();
        // Cached sources are bound without a progress dialog. A DAO failure is only logged, which
        // leaves sources null, so saveSelectedSources returns false.
        if (sourceDao.hasSources()) {
            try {
                List<MangaSource> sources = sourceDao.getAllSources(false);
                onSourcesLoaded(sources);
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        } else {
            // Load new sources
            loadSources(false);
        }
    }

    private void setupAdapter(List<MangaSourceEntry> sources) {
        this.sources = sources;

        // The subtitle row is inserted at index 0 and has no MangaSource, so the null-source
        // checks here and in saveSelectedSources skip it.
        sources.add(0, MangaSourceEntry.ofSubtitle(getResources().getString(R.string.settings_manga_sources__Select_your_favorite_manga_sources)));

        // Drops entries whose source is REMOVED; onSourcesLoaded lists them inside their language
        // group, so this pass is what hides them. Iterator.remove is used because removing from
        // the list inside a for-each loop would throw ConcurrentModificationException.
        Iterator<MangaSourceEntry> it = sources.iterator();
        while (it.hasNext()) {
            MangaSourceEntry source = it.next();
            if (source != null) {
                MangaSource o = source.getSource();
                if (o != null) {
                    MangaSourceStatus status = o.getStatus();
                    if (status.equals(MangaSourceStatus.REMOVED)) {
                        it.remove();
                    }
                }
            }
        }

        adapter = new ArrayListAdapter<MangaSourceEntry>(getActivity(), sources);
        adapter.setItemViewFactory(itemViewFactory);

        listView.setAdapter(adapter);
    }

    /**
     * The initial load passes force=false and the error dialog's Retry passes true. The first task
     * argument is always false. The result arrives at onSourcesLoaded or onSourcesError.
     */
    public void loadSources(boolean force) {
        showProgressDialog(0, R.string.manga_list_dialog_Loading_Manga_Sources);
        new SourcesFetchTask(this).execute(false, force);
    }

    /**
     * Returns true only when at least one ENABLED source is checked, and only then saves. Every
     * source row gets userSelected from its checkable flag, so the whole list is written,
     * unchecked and non-enabled rows included. Example: A (ENABLED, checked, id 3) and B (ENABLED,
     * unchecked, id 5) with current source 5 give enoughSources=true and firstSource=A. B marks
     * the current source as deselected, so the setting becomes 3.
     */
    public boolean saveSelectedSources() {
        boolean enoughSources = false;

        // Nothing has been bound yet, so the result is reported as not enough sources.
        if (sources == null || sources.size() == 0) {
            return false;
        }

        List<MangaSource> sourceList = new ArrayList<>();

        // Save selection into database
        int currentSourceId = AppSettings.getMangaSource();
        MangaSource firstSource = null;
        boolean currentSourceDeselected = false;

        // Validate check sources
        for (MangaSourceEntry entry : sources) {
            MangaSource o = entry.getSource();
            if (o != null) {
                // Changes the MangaSource objects held by the rows themselves before the
                // background save reads them.
                o.setUserSelected(entry.isCheckable());

                sourceList.add(o);

                if (o.getStatus().equals(MangaSourceStatus.ENABLED)) {
                    // Once true it stays true, so this is an OR over all checked ENABLED rows.
                    if (enoughSources || entry.isCheckable()) {
                        enoughSources = true;
                    }

                    if (firstSource == null && entry.isCheckable()) {
                        if (o.getStatus().equals(MangaSourceStatus.ENABLED)) {
                            firstSource = o;
                        }
                    }
                }

                // An unchecked current source counts as deselected whatever its status.
                if (o.getId() == currentSourceId && !entry.isCheckable()) {
                    // The current source was deselected
                    currentSourceDeselected = true;
                }
            }
        }

        if (enoughSources) {
            // An id below 1 is treated as no source chosen yet. firstSource cannot be null here,
            // because the same checked ENABLED row that sets enoughSources also sets firstSource.
            if (currentSourceDeselected || currentSourceId < 1) {
                AppSettings.setMangaSource(firstSource.getId());
            }

            // The save runs after this method has already returned true; a failure there is only
            // logged.
            new SaveSourcesTask(this).execute(sourceList);
        }

        return enoughSources;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A tap anywhere on the row toggles the checkbox in code, and the new state is then copied
        // to the row's entry.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.item_check);
        checkBox.toggle();

        // position indexes sources directly, which lines up because the adapter was built from
        // this list in this order.
        MangaSourceEntry entry = sources.get(position);
        entry.setCheckable(checkBox.isChecked());
    }

    private void setupErrorDialog()
    {
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(this.getActivity());
        builder.setMessageRes(R.string.settings_source_failed_content).setTitleRes(R.string.settings_source_failed_title);
        // Retry closes any progress dialog before loadSources opens a new one, and forces the
        // fetch.
        builder.setPositiveButtonRes(R.string.common_Retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissProgressDialog();
                loadSources(true);
            }
        });
        builder.setNegativeButtonRes(R.string.common_Cancel, null);

        errorDialog = builder.build(IOSAlertDialog.DialogSize.DYNAMIC);
    }


    @Override
    public void onSourcesLoaded(List<MangaSource> srcs) {
        MangaSourceSettingsActivity activity = (MangaSourceSettingsActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            List<MangaSourceEntry> entries = new ArrayList<MangaSourceEntry>();

            // Get languages of sources
            List<String> languages = new ArrayList<>();
            String lang;

            String appLang = AppSettings.getAppLanguage();
            // Locale of the app language, used to name each language in that language and
            // upper-case it; with app language fr, the header for en reads ANGLAIS.
            Locale locale = new Locale(appLang);

            MangaSourceEntry entry;

            boolean selectionMode = activity.getMode() == MangaSourceSettingsActivity.MODE_SELECT;

            // Move the source with id 4 to the front
            List<MangaSource> sources = new ArrayList<MangaSource>();

            // Two passes keep the other sources in their original order. This makes id 4 lead its
            // language group and gives its language an early place in the order built below.
            for (MangaSource o : srcs) {
                if (o.getId() == 4) {
                    sources.add(o);
                }
            }

            for (MangaSource o : srcs) {
                if (o.getId() != 4) {
                    sources.add(o);
                }
            }

            // Languages keep the order of first appearance, except the app language, which goes to
            // the front. For example, sources in en, vi, en and fr with app language fr give fr,
            // en, vi.
            for (MangaSource o : sources) {
                lang = o.getLanguage();
                if (!languages.contains(lang)) {
                    if (lang.equals(appLang)) {
                        languages.add(0, lang);
                    } else {
                        languages.add(lang);
                    }
                }
            }

            // Display only languages that have valid sources
            for (String l : languages) {
                Locale languageLocale = new Locale(l);

                List<MangaSource> filteredSources = new ArrayList<MangaSource>();

                // Check sources
                for (MangaSource s : sources) {
                    if (s.getLanguage().equalsIgnoreCase(l)) {
                        if (s.getStatus() != MangaSourceStatus.REMOVED) {
                            filteredSources.add(s);
                        }
                    }
                }

                // A language whose sources are all REMOVED gets neither a header nor rows.
                if (filteredSources.size() == 0) continue;

                // Put header
                entries.add(MangaSourceEntry.ofTitle(languageLocale.getDisplayLanguage(locale).toUpperCase(locale)));

                // Put items
                for (MangaSource o : sources) {
                    if (o.getLanguage().equalsIgnoreCase(l)) {
                        entry = MangaSourceEntry.ofSource(o);
                        entry.setCheckable(o.isUserSelected());
                        entries.add(entry);
                    }
                }
            }

            // Select sources by default if need
            if (selectionMode) {
                // In select mode, every app-language source is checked on top of its saved state;
                // if there is none, English sources are checked instead. Checks are only added
                // here, never cleared.
                int count = 0;

                MangaSource s;
                for (MangaSourceEntry mse : entries) {
                    s = mse.getSource();
                    if (s != null && s.getLanguage().equalsIgnoreCase(appLang)) {
                        mse.setCheckable(true);
                        ++count;
                    }
                }

                if (count == 0) {
                    for (MangaSourceEntry mse : entries) {
                        s = mse.getSource();
                        if (s != null && s.getLanguage().equalsIgnoreCase("en")) {
                            mse.setCheckable(true);
                            ++count;
                        }
                    }
                }
            }

            // setupAdapter adds the subtitle and drops REMOVED rows from this same list.
            setupAdapter(entries);

            dismissProgressDialog();
        }
    }

    @Override
    public void onSourcesError(Throwable e) {
        log.error(e.getMessage());

        dismissProgressDialog();

        // show error dialog
        errorDialog.show(getActivity());
    }

    ///
    /// Save sources task
    ///
    static class SaveSourcesTask extends AsyncTaskBase<MangaSourceSettingsFragment, Void> {

        public SaveSourcesTask(MangaSourceSettingsFragment fragment) {
            super(fragment);
        }

        @Override
        public Void doInBackground(Object... params) throws Exception {

            // params[0] is the list built in saveSelectedSources, the only caller shown.
            List<MangaSource> sources = (List<MangaSource>) params[0];

            MangaSourceDao sourceDao = DaoProvider.getInstance().getSourceDao();

            sourceDao.saveSources(sources);

            return null;
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);

            // Logs only while the fragment is still attached to an activity.
            MangaSourceSettingsFragment fragment = getFragment();
            if (fragment != null && fragment.getActivity() != null) {
                fragment.log.error(e.getMessage());
            }
        }
    }
}
