/*
 * Builds rows for a source settings list from MangaSourceEntry items: hint rows (subtitle),
 * section header rows (title) and checkable source rows with an info button. The constructor
 * builds one info dialog with an empty message and a Close button. Every row's info button reuses
 * that dialog: a click retitles it, fills it with the source's description as plain text, and
 * shows it over the activity. Source rows whose status is not ENABLED are greyed out, have their
 * checkbox disabled, and are reported as not selectable.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.us.R;
import com.synebex.us.dialogs.IOSAlertDialog;
import com.zalsavel.mangarock.android.lib.model.MangaSource;
import com.zalsavel.mangarock.android.lib.model.MangaSourceStatus;

import java.lang.ref.WeakReference;

@SuppressWarnings("ALL")
public class SourceSettingsAdapter implements TypedItemViewFactory<MangaSourceEntry> {
    private LayoutInflater inflater;
    private IOSAlertDialog infoDialog;
    /**
     * Held weakly so the adapter does not keep the activity reachable.
     */
    private WeakReference<FragmentActivity> activityRef;

    public SourceSettingsAdapter(FragmentActivity activity) {
        this.activityRef = new WeakReference<>(activity);
        IOSAlertDialog.IOSAlertBuilder builder = new IOSAlertDialog.IOSAlertBuilder(activity);
        // The empty message is replaced with the source description on each click before the
        // dialog is shown.
        builder.setMessage("").setPositiveButtonRes(R.string.common_Close, null);
        infoDialog = builder.build(IOSAlertDialog.DialogSize.MEDIUM);
    }

    @Override
    public View createView(Context context, int section, int position, MangaSourceEntry data, ViewGroup parent) {
        return createPlaceholderView(context, section, position, data, parent);
    }

    @Override
    public View createView(Context context, int position, MangaSourceEntry data, ViewGroup parent) {
        return createItemView(context, position, data, parent);
    }

    @Override
    public void bindView(Context context, View view, int section, int position, MangaSourceEntry data) {
        bindPlaceholderView(context, view, section, position, data);
    }

    @Override
    public void bindView(Context context, View view, MangaSourceEntry data, int position) {
        bindItemView(context, view, data, position);
    }

    public View createPlaceholderView(Context context, int section, int position, MangaSourceEntry data, ViewGroup parent) {
        return null;
    }

    public View createItemView(Context context, int position, MangaSourceEntry data, ViewGroup parent) {
        View view = null;
        if (inflater == null)
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int rowType = getRowType(data);
        SourceRowHolder holder = new SourceRowHolder();
        // The holder's fields depend on the type: hint and header rows fill only title, while
        // source rows also fill checkBox and infoButton.
        switch (rowType) {
            case 0:
                view = inflater.inflate(R.layout.settings_hint_item, null);
                holder.title = (TextView) view;
                break;
            case 1:
                view = inflater.inflate(R.layout.settings_header_item, null);
                holder.title = (TextView) view.findViewById(R.id.item_title);
                break;
            case 2:
                view = inflater.inflate(R.layout.settings_checkable_item, null);
                holder.title = (TextView) view.findViewById(R.id.item_name);
                holder.checkBox = (CheckBox) view.findViewById(R.id.item_check);
                holder.infoButton = (ImageView) view.findViewById(R.id.item_info_button);
                break;
        }
        view.setTag(holder);
        return view;
    }

    public void bindPlaceholderView(Context context, View view, int section, int position, MangaSourceEntry data) {

    }

    public void bindItemView(Context context, View view, MangaSourceEntry data, int position) {
        int rowType = getRowType(data);
        SourceRowHolder holder = (SourceRowHolder) view.getTag();
        final MangaSource source = data.getSource();
        switch (rowType) {
            case 0:
                holder.title.setText(data.getSubtitle());
                break;
            case 1:
                holder.title.setText(data.getTitle());
                break;
            case 2:
                holder.title.setText(source.getSourceName());

                holder.checkBox.setChecked(data.isCheckable());

                // A new listener is set on every bind, so a recycled button always opens the
                // dialog for the source currently bound to the row.
                holder.infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (activityRef != null) {
                            infoDialog.setTitle(source.getSourceName());
                            // Html.fromHtml parses the description's markup, and toString keeps
                            // only its text.
                            infoDialog.setMessage(Html.fromHtml(source.getDescription()).toString());
                            infoDialog.show(activityRef.get());
                        }
                    }
                });

                // Both branches set the text color and the checkbox state, because a recycled view
                // may carry the state of a different source.
                if (!source.getStatus().equals(MangaSourceStatus.ENABLED)) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.settings_item_text_disabled));
                    holder.checkBox.setEnabled(false);
                } else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.settings_item_text));
                    holder.checkBox.setEnabled(true);
                }
                break;
        }
    }

    /**
     * The title flag is checked first, so an entry that shows both a title and a subtitle becomes
     * a header row (1). An entry showing neither becomes a source row (2).
     */
    public int getRowType(MangaSourceEntry data) {
        if (data.isTitleShown())
            return 1;
        else if (data.isSubtitleShown())
            return 0;
        return 2;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three row types, 0 to 2, returned by getRowType.
        return 3;
    }

    public boolean isRowSelectable(MangaSourceEntry data) {
        // The status check runs only for source rows, because && skips it for the other types.
        return getRowType(data) == 2 && data.getSource().getStatus().equals(MangaSourceStatus.ENABLED);
    }

    @Override
    public boolean isEnabled(MangaSourceEntry data) {
        return isRowSelectable(data);
    }

    @Override
    public int getItemViewType(MangaSourceEntry data) {
        return getRowType(data);
    }

    /**
     * Caches child views so binding avoids repeated findViewById calls.
     */
    static class SourceRowHolder {
        private TextView title;
        private CheckBox checkBox;
        private ImageView infoButton;
    }
}
