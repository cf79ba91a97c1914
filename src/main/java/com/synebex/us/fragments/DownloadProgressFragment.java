/*
 * onCreate reads mangaId, mangaName and mode from the arguments built by newInstance, and
 * onCreateView binds a SelectableItemAdapter to the shared entries list. While the fragment is
 * resumed, a local broadcast receiver calls reload. reload runs LoadTasksTask in the background
 * and allows one load at a time through the inherited loading flag and reloadPending. Pause,
 * resume and cancel run through TaskActionTask with the task ids picked by runAction.
 */
package com.synebex.us.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.controls.TristateCheckBox;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.zalsavel.mangarock.android.lib.downloads.DownloadReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AsyncTaskBase;
import unnamed.DaoProvider;
import unnamed.DownloadManager;
import unnamed.DownloadProgressAdapter;
import unnamed.DownloadTask;
import unnamed.ListEntry;
import unnamed.SelectableItemAdapter;

/**
 * One manga's unfinished download tasks with their page progress, refreshed by the download
 * status broadcasts. Mode 0 views them and pauses, resumes or cancels them all; mode 1 (edit)
 * adds checkboxes, acts on the checked ones and then ends with result 2.
 */
public class DownloadProgressFragment extends BaseMRDataFragment implements View.OnClickListener,
    AdapterView.OnItemClickListener {
    /**
     * mode is package-private so EditDownloadProgressFragment can set it in its constructor; a
     * non-null arguments bundle overwrites it in onCreate.
     */
    int mangaId;
    String mangaName;
    int mode;

    /**
     * Shown directly by the adapter; showTasks refills this same list so the adapter keeps its
     * reference.
     */
    private final List<ListEntry> entries = new ArrayList<ListEntry>();
    private SelectableItemAdapter adapter;
    private TextView countText;
    private TextView selectedText;
    private TristateCheckBox checkAll;
    private ImageButton actionButton;
    /** A status came while a load ran, so another load follows it. */
    private boolean reloadPending;

    /**
     * Any matching broadcast, whatever its extras, triggers a full reload.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    public static DownloadProgressFragment newInstance(int mangaId, String mangaName, int mode) {
        DownloadProgressFragment fragment = new DownloadProgressFragment();
        Bundle args = new Bundle();
        args.putInt("manga_id", mangaId);
        args.putString("manga_name", mangaName);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, the fields keep what the setters or a subclass constructor stored.
        if (args != null) {
            mangaId = args.getInt("manga_id");
            mangaName = args.getString("manga_name");
            mode = args.getInt("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.common_cursor_fragment, container, false);
        setHasOptionsMenu(true);

        DownloadProgressAdapter factory = new DownloadProgressAdapter();
        factory.setMode(mode);
        adapter = new SelectableItemAdapter(getActivity(), entries);
        adapter.setItemViewFactory(factory);
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        countText = (TextView) view.findViewById(R.id.count);
        selectedText = (TextView) view.findViewById(R.id.selectedText);
        checkAll = (TristateCheckBox) view.findViewById(R.id.checkAll);
        checkAll.setOnClickListener(this);
        actionButton = (ImageButton) view.findViewById(R.id.actionBtn);
        actionButton.setOnClickListener(this);
        // Only edit mode shows the bottom bar with the check-all box and the action button.
        view.findViewById(R.id.bottomBar).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        refreshSelection();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and removed in onPause; the reload here catches changes
        // missed while paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
            new IntentFilter(DownloadReceiver.ACTION_REQUEST_STATUS));
        reload();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onPause();
    }

    void reload() {
        // Any number of requests made during a running load collapse into one pending reload,
        // which LoadTasksTask.onAfterExecute starts.
        if (loading) {
            reloadPending = true;
            return;
        }
        loading = true;
        new LoadTasksTask(this).execute();
    }

    /**
     * Shows the loaded tasks, keeping the checked ones checked.
     */
    void showTasks(List<DownloadTask> tasks) {
        // The old selection is read before entries is cleared, because the selected items come
        // from entries; tasks are matched by taskId. Example: tasks 5 and 7 are checked and the
        // new load holds 5 and 9; only 5 stays checked.
        List<Long> checked = Arrays.asList(taskIds(adapter.getSelectedItems()));
        entries.clear();
        for (DownloadTask task : tasks) {
            entries.add(ListEntry.ofCheckableValue(task, checked.contains(task.taskId)));
        }
        adapter.notifyDataSetChanged();
        countText.setText(getString(R.string.download_progress_count, tasks.size()));
        refreshSelection();
        hideLoading();
    }

    /**
     * Every entry's value must be a DownloadTask, as showTasks builds them; any other value fails
     * the cast.
     */
    private static Long[] taskIds(List<ListEntry> list) {
        Long[] ids = new Long[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((DownloadTask) list.get(i).getValue()).taskId;
        }
        return ids;
    }

    private void refreshSelection() {
        int checkedCount = adapter.countSelected();
        actionButton.setEnabled(checkedCount > 0);
        selectedText.setText(getString(R.string.download_chapters_edit_count_selected, checkedCount));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only mode 1 rows are enabled.
        adapter.toggleItem(position);
        refreshSelection();
        // 2: partially checked, 0: unchecked
        checkAll.setTristate(adapter.countSelected() > 0 ? 2 : 0);
    }

    @Override
    public void onClick(View v) {
        if (v == actionButton) {
            // In mode 1 the action button always cancels, and runAction uses only the checked
            // tasks.
            runAction(R.id.action_cancel);
        } else if (v == checkAll) {
            // 0: unchecked checks all; 1 (checked) and 2 (partial) uncheck all.
            boolean check = checkAll.getTristate() == 0;
            adapter.setAllSelected(check);
            checkAll.setTristate(check ? 1 : 0);
            refreshSelection();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.download_progress_menu, menu);
        // Mode 1 cancels with the action button.
        menu.findItem(R.id.action_cancel).setVisible(mode == 0);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_pause || id == R.id.action_resume || id == R.id.action_cancel) {
            runAction(id);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pauses, resumes or cancels the checked tasks (mode 1) or all of them (mode 0).
     */
    private void runAction(int action) {
        // The ids are taken on the UI thread; in mode 0, entries means every task shown by the
        // last load.
        new TaskActionTask(this).execute(action, taskIds(mode == 1 ? adapter.getSelectedItems() : entries));
    }

    public void setMangaId(int manga_id) {
        mangaId = manga_id;
    }

    public void setMangaName(String manga_name) {
        mangaName = manga_name;
    }

    static class LoadTasksTask extends AsyncTaskBase<DownloadProgressFragment, List<DownloadTask>> {
        private final int mangaId;

        LoadTasksTask(DownloadProgressFragment fragment) {
            super(fragment);
            // mangaId is captured on the UI thread at construction.
            mangaId = fragment.mangaId;
        }

        @Override
        public List<DownloadTask> doInBackground(Object... params) throws Exception {
            return DaoProvider.getInstance().getDownloadDao().loadTasks(mangaId);
        }

        @Override
        public void onPostExecute(List<DownloadTask> tasks) {
            DownloadProgressFragment fragment = getFragment();
            // getView is checked because showTasks writes to views created in onCreateView.
            if (fragment != null && fragment.getView() != null) {
                fragment.showTasks(tasks);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            DownloadProgressFragment fragment = getFragment();
            if (fragment != null) {
                fragment.log.error("DownloadProgressFragment", throwable.getMessage());
            }
        }

        @Override
        public void onAfterExecute() {
            DownloadProgressFragment fragment = getFragment();
            if (fragment != null) {
                // Releases the flag that reload set. A pending reload runs only while the fragment
                // is resumed; otherwise the next onResume reloads anyway.
                fragment.loading = false;
                if (fragment.reloadPending && fragment.isResumed()) {
                    fragment.reloadPending = false;
                    fragment.reload();
                }
            }
        }
    }

    /** params: the menu item id of the action, the task ids. */
    static class TaskActionTask extends AsyncTaskBase<DownloadProgressFragment, Void> {
        TaskActionTask(DownloadProgressFragment fragment) {
            super(fragment);
        }

        @Override
        public Void doInBackground(Object... params) throws Exception {
            // Any id other than pause or resume falls through to cancel.
            int action = (Integer) params[0];
            Long[] ids = (Long[]) params[1];
            if (action == R.id.action_pause) {
                DownloadManager.getInstance().pause(ids);
            } else if (action == R.id.action_resume) {
                DownloadManager.getInstance().resume(ids);
            } else {
                DownloadManager.getInstance().cancel(ids);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            DownloadProgressFragment fragment = getFragment();
            if (fragment == null || fragment.getActivity() == null) return;
            // Edit mode ends its activity with result 2 after any action; view mode reloads to
            // show the new task states.
            if (fragment.mode == 1) {
                ((BaseMRFragmentActivity) fragment.getActivity()).finishWithResult(2);
            } else {
                fragment.reload();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            DownloadProgressFragment fragment = getFragment();
            if (fragment != null) {
                fragment.log.error("DownloadProgressFragment", throwable.getMessage());
            }
        }
    }
}
