/*
 * Keeps a list of entries in which the checkable flag marks an entry as selected, while entries
 * with a shown title act as headers and never count. toggleItem and setAllSelected change that
 * flag and refresh the list; countSelected and getSelectedItems read it back.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SelectableItemAdapter extends ArrayListAdapter<ListEntry> {
	public SelectableItemAdapter(Context context, List<ListEntry> originalItems) {
		super(context, originalItems);
	}

	public int countSelected() {
		int count = 0;

		for (ListEntry entry : items) {
			if (entry.isCheckable() && !entry.isTitleShown()) {
				count ++;
			}
		}
		return count;
	}

	public List<ListEntry> getSelectedItems() {
		List<ListEntry> selectedItems = new ArrayList<ListEntry>();

		for (ListEntry entry : items) {
			// Unlike countSelected, this also skips entries with a null value, so the two results
			// can differ.
			if (entry.isCheckable() && entry.getValue() != null && !entry.isTitleShown()) {
				selectedItems.add(entry);
			}
		}

		return selectedItems;
	}

	public void toggleItem(int position) {
		ListEntry listEntry = items.get(position);
		boolean checkable = listEntry.isCheckable();
		// The list is refreshed after each change so the rows redraw with their new state.
		listEntry.setCheckable(!checkable);

		notifyDataSetChanged();
	}

	public void setAllSelected(boolean isSelected) {
		for (ListEntry entry : items) {
			if (!entry.isTitleShown()) {
				entry.setCheckable(isSelected);
			}
		}

		notifyDataSetChanged();
	}
}
