/*
 * Builds a filter panel of source radio buttons, category checkboxes and status and sort radio
 * groups, and holds the chosen source, status, sort order and category ids in fields. Public
 * setters always store their values but push them into the views only once initialized is true.
 * onCreateView builds fresh views and clears that flag, and onActivityCreated then runs applyState
 * to fill them. The listeners write the user's choices back into the same fields, which the
 * getters return. The close menu item notifies the FilterCloseListener.
 */
package com.synebex.us.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.synebex.us.R;
import com.synebex.us.controls.FlowLayout;
import com.synebex.us.controls.MRCheckBox;
import com.synebex.us.controls.MRRadioButton;
import com.zalsavel.mangarock.android.lib.model.MangaSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import unnamed.SourceCategoryMap;
import unnamed.CollectionUtils;
import unnamed.AppUtils;

public class MangaFilterFragment extends BaseMRFragment {

	/**
	 * Filter type 0 defaults to status 0 and sort order 0, and type 1 to status 0 and sort order
	 * 2, which is the time sort whose button only type 1 shows. Any other type leaves both fields
	 * at 0.
	 */
	public static MangaFilterFragment newInstance(int filter) {
		MangaFilterFragment result = new MangaFilterFragment();

		result.filterType = filter;
		switch (filter) {
		case 0:
			result.status = 0;
			result.sortOrder = 0;
			break;
		case 1:
			result.status = 0;
			result.sortOrder = 2;
			break;
		default:
			break;
		}
		return result;
	}

	public interface FilterCloseListener {
		public void onFilterClosed();
	}

	/**
	 * Set only by newInstance. Type 0 shows categories and hides the time-sort button, type 1 does
	 * the reverse, and the type also picks the action bar title.
	 */
	int filterType;

	MangaSource selectedSource;
	/**
	 * Status codes per statusListener: 0 all, 1 completed, 2 ongoing. Sort codes per sortListener:
	 * 0 rank, 1 name, 2 time.
	 */
	int status;
	int sortOrder;
	/**
	 * Holds category ids as strings, matching the tags set in populateCategories. Stays null until
	 * set or until the first checkbox is checked.
	 */
	List<String> selectedCategories;

	/**
	 * The orientation seen by the last populateCategories, which onConfigurationChanged compares
	 * against.
	 */
	int orientation;

	boolean initialized;

	View rootView;
	RadioGroup sourcesGroup;
	GridLayout categoriesGrid;
	RadioGroup statusGroup;
	RadioGroup sortGroup;

	List<MangaSource> sources;

	FilterCloseListener closeListener;

	CompoundButton.OnCheckedChangeListener categoryListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			// The tag is the category id string, so the list stores ids rather than display names.
			String category = (String) view.getTag();
			if (selectedCategories == null) {
				selectedCategories = new ArrayList<String>();
			}

			if (isChecked) {
				selectedCategories.add(category);
			} else {
				selectedCategories.remove(category);
			}

		}
	};

	RadioGroup.OnCheckedChangeListener sourceListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup view, int checkedId) {
			// findViewById gives null when no child has that id, for example after the group's
			// check is cleared, and then nothing changes.
			RadioButton sourceButton = (RadioButton) view.findViewById(checkedId);
			if (sourceButton != null) {
				setSelectedSource((MangaSource) sourceButton.getTag());
				populateCategories();
			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View result = inflater.inflate(R.layout.manga_filter_fragment, container, false);
		setHasOptionsMenu(true);
		rootView = result;
		// New views are empty, so onActivityCreated applies the state to them again.
		initialized = false;

		sourcesGroup = (RadioGroup) rootView.findViewById(R.id.sources_radiogroup);

		// The source buttons sit inside this FlowLayout, not directly in the RadioGroup, and
		// RadioGroup only makes its direct RadioButton children exclusive, so the click handler in
		// populateSources unchecks the previous button itself.
		sourcesLayout = new FlowLayout(getActivity());
		RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,
				RadioGroup.LayoutParams.WRAP_CONTENT);
		sourcesLayout.setLayoutParams(layoutParams);
		int gravity = Gravity.TOP | Gravity.START;
		sourcesLayout.setGravity(gravity);
		sourcesGroup.addView(sourcesLayout);

		categoriesGrid = (GridLayout) rootView.findViewById(R.id.categories_grid);
		statusGroup = (RadioGroup) rootView.findViewById(R.id.status_radiogroup);
		sortGroup = (RadioGroup) rootView.findViewById(R.id.sort_by_radiogroup);

		sourcesGroup.setOnCheckedChangeListener(sourceListener);
		statusGroup.setOnCheckedChangeListener(statusListener);
		sortGroup.setOnCheckedChangeListener(sortListener);

		View categoriesContainer = rootView.findViewById(R.id.categories_container);
		View statusContainer = rootView.findViewById(R.id.status_container);
		View sortContainer = rootView.findViewById(R.id.sort_by_container);
		View sortByTimeButton = rootView.findViewById(R.id.sort_by_time);

		switch (filterType) {
		case 0:
			categoriesContainer.setVisibility(View.VISIBLE);
			sortByTimeButton.setVisibility(View.GONE);
			categoriesContainer.setBackgroundResource(R.color.filter_alter_bg);
			statusContainer.setBackgroundResource(R.color.filter_main_bg);
			sortContainer.setBackgroundResource(R.color.filter_alter_bg);
			break;

		case 1:
			categoriesContainer.setVisibility(View.GONE);
			sortByTimeButton.setVisibility(View.VISIBLE);
			statusContainer.setBackgroundResource(R.color.filter_alter_bg);
			sortContainer.setBackgroundResource(R.color.filter_main_bg);
			rootView.setBackgroundResource(R.color.filter_alter_bg);
			break;
		default:
			break;
		}

		return result;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs applyState once for each new view. Setters called before this point only store
		// their values, and applyState pushes them into the views.
		if (!initialized) {
			applyState();
			initialized = true;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		switch (filterType) {
		case 1:
			getActivity().setTitle(R.string.actionbar_title_Catalog_Latest_Updates_Filter);
			break;
		case 0:
			getActivity().setTitle(R.string.actionbar_title_Catalog_All_Manga_Filter);
			break;
		}
		// Clearing first makes filter_menu replace any items already in the menu rather than add
		// to them.
		menu.clear();
		inflater.inflate(R.menu.filter_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		switch (id) {
		// The item counts as handled even when no listener is set.
		case R.id.action_close_filter:
			if (closeListener != null) {
				closeListener.onFilterClosed();
			}
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding is only needed when the orientation changed and the views have been filled:
		// the grid's row count depends on orientation and the source column width on screen width.
		if (newConfig.orientation != orientation && initialized) {
			populateCategories();
			populateSources();
		}
	}

	void applyState() {
		// Sources come first so their buttons exist. checkStatus and checkSortOrder fire the group
		// listeners, which write back the same codes.
		populateSources();
		populateCategories();
		checkStatus();
		checkSortOrder();
	}

	RadioGroup.OnCheckedChangeListener statusListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup view, int checkedId) {
			// An unknown id leaves status unchanged.
			switch (checkedId) {
			case R.id.status_all:
				status = 0;
				break;

			case R.id.status_completed:
				status = 1;
				break;

			case R.id.status_on_going:
				status = 2;
				break;

			default:
				break;
			}

		}
	};

	RadioGroup.OnCheckedChangeListener sortListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup view, int checkedId) {

			switch (checkedId) {
			case R.id.sort_by_name:
				sortOrder = 1;
				break;

			case R.id.sort_by_rank:
				sortOrder = 0;
				break;

			case R.id.sort_by_time:
				sortOrder = 2;
				break;

			default:
				break;
			}
		}

	};

	void checkStatus() {
		// A status outside 0 to 2 leaves the group's check as it was.
		switch (status) {
		case 1:
			statusGroup.check(R.id.status_completed);
			break;
		case 2:
			statusGroup.check(R.id.status_on_going);
			break;
		case 0:
			statusGroup.check(R.id.status_all);
			break;
		default:
			break;
		}
	}

	void checkSortOrder() {
		switch (sortOrder) {
		case 0:
			sortGroup.check(R.id.sort_by_rank);
			break;

		case 1:
			sortGroup.check(R.id.sort_by_name);
			break;
		case 2:
			sortGroup.check(R.id.sort_by_time);
			break;

		default:
			break;
		}
	}

	private RadioButton selectedSourceButton;
	FlowLayout sourcesLayout;

	void populateSources() {
		// Does nothing until sources are set and the views exist, so setSources before
		// onCreateView only stores the list.
		if (!CollectionUtils.isEmpty(sources) && sourcesGroup != null) {
			sourcesLayout.removeAllViews();
			int totalLength = 0;
			RadioButton button;
			FlowLayout.LayoutParams layoutParams;

			for (MangaSource source : sources) {
				// totalLength ends as the character count of the longest source name.
				totalLength = Math.max(totalLength, source.getSourceName().toString().length());
			}

			// column width estimated from the longest source name, at least two columns
			int width = AppUtils.dpToPx(getActivity(), 20 + 4 + (10) * totalLength);
			// Both operands are ints, so the division truncates before floor. Example: a longest
			// name of 8 chars gives 20+4+80 = 104 dp, or 208 px at density 2, and a 1080 px screen
			// then fits 1080/208 = 5 columns.
			double maxColumns = Math.floor(getActivity().getResources().getDisplayMetrics().widthPixels / width);
			maxColumns = Math.max(2, maxColumns);
			// Splits the full screen width evenly, so the example gives 1080/5 = 216 px per
			// button.
			width = getActivity().getResources().getDisplayMetrics().widthPixels / (int) maxColumns;
			// One LayoutParams object is shared by every source button.
			layoutParams = new FlowLayout.LayoutParams(width,
					ViewGroup.LayoutParams.WRAP_CONTENT);

			for (MangaSource source : sources) {
				button = new MRRadioButton(getActivity());
				button.setLayoutParams(layoutParams);
				button.setText(source.getSourceName());
				button.setTag(source);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unchecks the previous button by hand, since the group does not do it for
						// buttons nested in the FlowLayout.
						if (selectedSourceButton != null) {
							selectedSourceButton.setChecked(false);
						}

						RadioButton button = (RadioButton) v;
						button.setChecked(true);
						sourcesGroup.check(button.getId());

						selectedSourceButton = button;
						MangaSource source = (MangaSource) button.getTag();
						setSelectedSource(source);
						populateCategories();
					}
				});
				sourcesLayout.addView(button);
			}

			// Rebuilding removed the checked button, so the stored source is checked again on the
			// new one.
			if (selectedSource != null) {
				selectSourceButton(selectedSource);
			}
		}
	}

	void populateCategories() {
		// With no selected source, the grid keeps whatever it already showed.
		if (selectedSource != null && categoriesGrid != null) {
			List<SourceCategoryMap> categories = selectedSource.getCategoryMap();
			// This sorts the selected source's own category list by name in place, so the order
			// persists on that MangaSource. A source without a category map has nothing to sort.
			if (categories != null) Collections.sort(categories, new Comparator() {
				@Override
				public int compare(Object obj1, Object obj2) {
					return compareCategoryMaps((SourceCategoryMap) obj1, (SourceCategoryMap) obj2);
				}

				public int compareCategoryMaps(SourceCategoryMap obj1, SourceCategoryMap obj2) {
					return obj1.getCategoryName().compareTo(obj2.getCategoryName());
				}
			});
			// Recorded here so onConfigurationChanged can tell when a rebuild is needed.
			orientation = getResources().getConfiguration().orientation;
			categoriesGrid.removeAllViews();

			logCategories("render");

			// Landscape uses 2 rows and portrait 4. Any other orientation keeps the previous row
			// count.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				categoriesGrid.setRowCount(2);
			} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				categoriesGrid.setRowCount(4);
			}

			if (categories != null) {
				MRCheckBox button;
				Resources res = getResources();

				for (SourceCategoryMap category : categories) {
					button = new MRCheckBox(getActivity());

					button.setText(category.getCategoryName());

					String key = String.valueOf(category.getCategoryId());
					button.setTag(key);
					// The box is checked before categoryListener is attached, so restoring a saved
					// choice does not add its id to the list a second time.
					if (selectedCategories != null && selectedCategories.contains(key)) {
						button.setChecked(true);
					}
					button.setOnCheckedChangeListener(categoryListener);
					button.setPadding(button.getPaddingLeft(), button.getPaddingTop(),
							(int) res.getDimension(R.dimen.category_padding_right), button.getPaddingBottom());
					categoriesGrid.addView(button);
				}
			}
		}
	}

	public MangaSource getSelectedSource() {
		return selectedSource;
	}

	public int getStatus() {
		return status;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Returns the field itself, which categoryListener keeps editing. It may be null.
	 */
	public List<String> getSelectedCategories() {
		return selectedCategories;
	}

	public void setSelectedCategories(List<String> selectedCategories) {
		// The given list is kept as the field, so later checks and setSelectedSource's clear
		// change the caller's list. Nothing is redrawn here, so after initialization new ids only
		// show up on the next populateCategories.
		this.selectedCategories = selectedCategories;
		logCategories("set");
	}

	void logCategories(String message) {
		if (selectedCategories == null) {
			log.debug("MangaFilterFragment", message + " categories: NULL");
		} else {
			StringBuilder builder = new StringBuilder();
			for (String str : selectedCategories) {
				builder.append(str).append(",");
			}
			log.debug("MangaFilterFragment", message + " categories: " + builder.toString());
		}
	}

	/**
	 * Once initialized, choosing a source empties the category selection in place and rebuilds the
	 * grid for that source's categories. Before that, the value is only stored for applyState.
	 */
	public void setSelectedSource(MangaSource selectedSource) {
		this.selectedSource = selectedSource;
		if (initialized) {
			if (selectedCategories != null) {
				selectedCategories.clear();
			}
			populateCategories();
		}
	}

	void selectSourceButton(MangaSource source) {
		if (sources != null && sourcesGroup != null) {
			RadioButton button;
			MangaSource buttonSource;
			// Walks the FlowLayout's buttons and checks the first one whose tagged source has the
			// same id, so it finds nothing until populateSources has built them.
			int childrenCount = sourcesLayout.getChildCount();
			for (int i = 0; i < childrenCount; i++) {
				button = (RadioButton) sourcesLayout.getChildAt(i);
				buttonSource = (MangaSource) button.getTag();
				if (buttonSource.getId() == source.getId()) {
					sourcesGroup.check(button.getId());
					button.setChecked(true);
					selectedSourceButton = button;
					log.debug("scroll", button.getLeft() + " - " + button.getTop());
					break;
				}
			}
		}
	}

	public void setSources(List<MangaSource> sources) {
		// The stored list is the reordered copy, never the caller's list.
		this.sources = prioritizeSources(sources);
		if (initialized)
			populateSources();
	}

	// puts the source with id 4 first, keeping the order of the others
	List<MangaSource> prioritizeSources(List<MangaSource> sources) {
		// A null input gives an empty list, which populateSources treats as nothing to show.
		List<MangaSource> result = new ArrayList<MangaSource>();

		if (sources != null) {
			for (MangaSource source : sources) {
				if (source != null
						&& source.getId() == 4) {
					result.add(source);
				}
			}

			for (MangaSource source : sources) {
				if (source.getId() != 4) {
					result.add(source);
				}
			}
		}

		return result;
	}

	/**
	 * Before initialization only stores the code, and applyState checks the matching button later.
	 */
	public void setStatus(int status) {
		this.status = status;
		if (initialized)
			checkStatus();
	}

	/**
	 * Same storing rule as setStatus. A code with no matching button leaves the sort group
	 * unchanged.
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
		if (initialized)
			checkSortOrder();
	}

	public void setCloseListener(FilterCloseListener closeListener) {
		this.closeListener = closeListener;
	}
}
