/*
 * Passes the cursor and flags to CursorAdapter unchanged and keeps the constructor's context in a
 * protected field for subclasses.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;

/**
 * A CursorAdapter that keeps the context it was made with for its subclasses.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {
    protected Context context;

    public BaseCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;
    }
}
