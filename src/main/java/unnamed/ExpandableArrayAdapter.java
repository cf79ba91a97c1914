/*
 * Base expandable-list adapter that keeps a reference to the list it is attached to.
 */
package unnamed;

import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Base of the adapters an MRExpandableListView takes; subclasses give the groups (G), their
 * children (C) and the views.
 */
public abstract class ExpandableArrayAdapter<G, C> extends BaseExpandableListAdapter {
    /**
     * Null until attachTo is called.
     */
    private ExpandableListView listView;

    /** Called by the list just before it takes this adapter. */
    public void attachTo(ExpandableListView listView) {
        this.listView = listView;
    }
}
