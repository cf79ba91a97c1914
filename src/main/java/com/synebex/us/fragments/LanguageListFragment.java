/*
 * Lists the languages from a string-array resource as checkable rows under a hint subtitle and
 * tracks which one the user picks. setupList checks the row that matches the app's current
 * language, and a click moves the single check to the clicked row. Callers read the outcome
 * through getSelectedLanguage and hasLanguageChanged.
 */
package com.synebex.us.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.synebex.us.R;
import com.synebex.us.controls.listview.MRListView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.ArrayListAdapter;
import unnamed.LanguageAdapter;
import unnamed.ListEntry;

public class LanguageListFragment extends BaseMRFragment implements AdapterView.OnItemClickListener {
	public static String defaultLanguage = "en";
	private MRListView listView;
	private ArrayListAdapter<ListEntry> adapter;
	private List<ListEntry> languages;
	/**
	 * The one checked entry. It is null only when the stored language is not in the resource array
	 * and nothing has been clicked yet.
	 */
	private ListEntry selectedLanguage;
	private String currentLanguage;
	private LanguageAdapter itemViewFactory;
	
	public LanguageListFragment() {
		itemViewFactory = new LanguageAdapter();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
		View view = inflater.inflate(R.layout.common_settings_fragment, parent, false);
		listView = (MRListView) view.findViewById(R.id.listView);
		setupList();
		return view;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes the same list the adapter shows, so index 0 is the hint subtitle.
		ListEntry language = languages.get(position);
		log.debug("LanguageListFragment", "checked " + language.getValue());
		// The old entry is unchecked before the new one is checked, so at most one row is checked
		// at a time.
		if (selectedLanguage != null) selectedLanguage.setCheckable(false);
		language.setCheckable(true);
		selectedLanguage = language;
		adapter.notifyDataSetChanged();
	}
	
	public String getSelectedLanguage() {
		// Falls back to the stored language when no entry is checked.
		if (selectedLanguage != null) return (String) selectedLanguage.getValue(); else return currentLanguage;
	}
	
	public boolean hasLanguageChanged() {
		// Needs setupList to have run, because currentLanguage is set there. For example, "en"
		// stored and "en" selected returns false.
		return currentLanguage.equals(getSelectedLanguage()) == false;
	}
	
	private void setupList() {
		String[] availableLanguages = getResources().getStringArray(R.array.available_languages);
		currentLanguage = AppSettings.getAppLanguage();
		languages = new ArrayList<ListEntry>();
		languages.add(ListEntry.ofSubtitle(getString(R.string.settings_languages_hint_text)));
		for (String language : availableLanguages) {
			ListEntry entry = ListEntry.ofCheckableValue(language, false);
			if (language.equals(currentLanguage)) {
				selectedLanguage = entry;
				entry.setCheckable(true);
			}
			languages.add(entry);
		}
		adapter = new ArrayListAdapter<ListEntry>(getActivity(), languages);
		adapter.setItemViewFactory(itemViewFactory);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
}
