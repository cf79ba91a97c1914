/*
 * Shows a grid of manga from sources other than the current one, grouped by source, for discovery.
 * loadManga opens a progress dialog and runs FetchMangaTask. The task checks the connection, loads
 * the source list and the recent and favorite ids onto the fragment the first time, then fetches
 * discovery mangas into mangasBySource. It signals the handler with message 1, which builds or
 * refreshes the adapter, or with message 2, which shows the empty placeholder for the current
 * orientation. Tapping a manga opens MangaInfoActivity on its chapters tab.
 */
package com.synebex.us.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SearchView;
import android.widget.Toast;

import com.synebex.us.R;
import com.synebex.us.screens.BaseMRFragmentActivity;
import com.synebex.us.screens.MangaInfoActivity;
import com.zalsavel.mangarock.android.lib.model.Manga;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.AccountManager;
import unnamed.AdPolicy;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AsyncTaskBase;
import unnamed.MangaGridAdapter;

public class MangaDiscoveryFragment extends BaseMRDataFragment
		implements AdapterView.OnItemClickListener, SearchView.OnCloseListener
{
	/**
	 * Portrait and landscape empty views: updateEmptyPlaceholder shows exactly one of them, and
	 * hidePlaceholders hides both.
	 */
	private View placeholderView;
	private View placeholderLandscapeView;
	private StickyGridHeadersGridView gridView;
	private MangaGridAdapter adapter;
	/**
	 * This field and sourceIds are filled only while null, so a refresh reuses the lists from the
	 * first fetch.
	 */
	private List<MangaSource> sources;
	private List<Integer> sourceIds;
	/**
	 * Replaced as a whole by each fetch; showResults hands it to the adapter.
	 */
	private HashMap<MangaSource, List<Manga>> mangasBySource = new HashMap();

	public static MangaDiscoveryFragment newInstance()
	{
		return new MangaDiscoveryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View rootView = inflater.inflate(R.layout.manga_discovery_fragment, container, false);

		// Without this, onCreateOptionsMenu is not called for this fragment.
		setHasOptionsMenu(true);

		placeholderView = rootView.findViewById(R.id.empty_placeholder);
		placeholderLandscapeView = rootView.findViewById(R.id.empty_placeholder_landscape);

		gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.gridView);
		gridView.setOnItemClickListener(this);

		// The placeholder stays up until showResults hides it on success.
		updateEmptyPlaceholder();
		loadManga();

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		getActivity().setTitle(R.string.actionbar_title_Discovery);

		menu.clear();
		inflater.inflate(R.menu.edit_search_menu, menu);

		MenuItem searchItem = menu.findItem(R.id.action_search);
		// Only refresh stays visible; search and edit come from the shared menu resource and are
		// hidden here.
		searchItem.setVisible(false);
		menu.findItem(R.id.action_edit).setVisible(false);
		menu.findItem(R.id.action_refresh).setVisible(true);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean r = false;

		switch (item.getItemId())
		{
			case R.id.action_refresh:
				loadManga();
				r = true;
				break;

			default:
				r = super.onOptionsItemSelected(item);
				break;
		}

		return r;
	}

	private void loadManga()
	{
		// Dismissed by the task's onPostExecute or onError.
		showProgressDialog(R.string.actionbar_title_Discovery, R.string.common_Loading, false);

		FetchMangaTask task = new FetchMangaTask(this);
		task.execute();
	}

	/**
	 * Static, so it holds no implicit reference to the fragment; it reaches the fragment through
	 * getFragment() and checks it in its callbacks.
	 */
	static class FetchMangaTask extends AsyncTaskBase
	{
		public FetchMangaTask(MangaDiscoveryFragment ownerRef)
		{
			super(ownerRef);
		}

		@Override
		public void onPostExecute(Object result)
		{
			// Routes the untyped callback to the typed overload below.
			onPostExecute((Void) result);
		}

		@Override
		public Object doInBackground(Object[] params) throws Exception
		{
			return fetchManga(params);
		}

		public Void fetchManga(Object... params) throws Exception
		{
			MangaDiscoveryFragment owner = (MangaDiscoveryFragment) getFragment();

			// Any connection state other than 1 skips the fetch and shows the placeholder through
			// message 2; onPostExecute still runs afterwards and dismisses the dialog.
			if (AdPolicy.getConnectionState(true, true) != 1)
			{
				owner.handler.sendEmptyMessage(2);
				return null;
			}

			if (owner.sources == null)
			{
				owner.sources = AccountManager.getSourceManager().getSources();
			}

			// The currently selected source is excluded, so discovery lists only the other
			// sources.
			List<MangaSource> ignoreList = new ArrayList();
			ignoreList.add(AccountManager.getSourceManager().getCurrentSource());

			if (owner.sourceIds == null)
			{
				owner.sourceIds = AccountManager.getMangaManager().getRecentAndFavoriteIds();
			}

			owner.mangasBySource = AccountManager.getMangaManager().getDiscoveryMangas(AppSettings.getAppCountry(), ignoreList, owner.sourceIds);

			// The grid is filled through the handler rather than here.
			owner.handler.sendEmptyMessage(1);

			return null;
		}

		public void onPostExecute(Void value)
		{
			super.onPostExecute(value);

			MangaDiscoveryFragment owner = (MangaDiscoveryFragment) getFragment();
			if (owner != null && owner.getActivity() != null && !owner.getActivity().isFinishing())
			{
				owner.dismissProgressDialog();
				owner.loadData();
			}
		}

		@Override
		public void onError(Throwable e)
		{
			super.onError(e);

			MangaDiscoveryFragment owner = (MangaDiscoveryFragment) getFragment();
			if (owner != null && owner.getActivity() != null && !owner.getActivity().isFinishing())
			{
				owner.dismissProgressDialog();
				owner.updateEmptyPlaceholder();
				Toast.makeText(owner.getActivity(), owner.getString(R.string.discovery_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	// Message 1 is sent from the background task once the results are ready, message 2 when it
	// skipped the fetch
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// A message that arrives after this fragment left its activity (on a rotation, say) is
			// dropped, as the task's own callbacks do.
			if (getActivity() == null)
			{
				return;
			}
			switch (msg.what)
			{
				case 1:
					showResults();
					break;
				case 2:
					updateEmptyPlaceholder();
					break;
			}
		}
	};

	private void showResults()
	{
		// Built once and reused, with only its data swapped on later refreshes.
		if (adapter == null)
		{
			adapter = new MangaGridAdapter(getActivity(), mangasBySource);
		} else
		{
			adapter.setMangas(mangasBySource);
		}

		hideLoading();

		gridView.setAdapter(adapter);
		log.debug("MangaDiscoveryFragement", "onLoadFinish");
		hidePlaceholders();
	}

	@Override
	public boolean onClose()
	{
		// Drops any pending message 1 or 2 so a late result does not redraw the grid.
		handler.removeCallbacksAndMessages(null);
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		log.debug("MangaDiscoveryFragement", "onItemClick " + position);
		if (adapter != null)
		{
			AppUtils.trackEvent("Feature", "Discovery", "from MangaDiscoveryFragment", 1);
			Manga manga = (Manga) adapter.getItem(position);
			((BaseMRFragmentActivity) getActivity()).startActivityWithExtras(MangaInfoActivity.class,
					new Serializable[]{"manga_id", manga.getId(), "source_id", manga.getSource().getId(), "current_tab", "chapters"});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Recomputed only while a placeholder shows, so rotating while results are visible leaves
		// the grid alone.
		if (placeholderView.getVisibility() == View.VISIBLE || placeholderLandscapeView.getVisibility() == View.VISIBLE)
		{
			updateEmptyPlaceholder();
		}
	}

	void updateEmptyPlaceholder()
	{
		hideLoading();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			placeholderView.setVisibility(View.GONE);
			placeholderLandscapeView.setVisibility(View.VISIBLE);
		} else
		{
			placeholderView.setVisibility(View.VISIBLE);
			placeholderLandscapeView.setVisibility(View.GONE);
		}
	}

	void hidePlaceholders()
	{
		placeholderView.setVisibility(View.GONE);
		placeholderLandscapeView.setVisibility(View.GONE);
	}
}
