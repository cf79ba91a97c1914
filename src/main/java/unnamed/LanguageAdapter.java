/*
 * Builds rows for a language picker list from ListEntry items. Entries with a shown subtitle
 * become hint text rows (type 0). Every other entry is a selectable row whose value is a language
 * code, displayed as that language's name in its own language next to a check icon. createItemView
 * inflates a layout by type and tags it with a LanguageRowHolder, and bindItemView reads that tag
 * back to fill it.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synebex.us.R;

import java.util.Locale;

@SuppressWarnings("ALL")
public class LanguageAdapter implements TypedItemViewFactory<ListEntry> {
    private LayoutInflater inflater;

    @Override
    public View createView(Context context, int section, int position, ListEntry data, ViewGroup parent) {
        return createPlaceholderView(context, section, position, data, parent);
    }

    @Override
    public View createView(Context context, int position, ListEntry data, ViewGroup parent) {
        return createItemView(context, position, data, parent);
    }

    @Override
    public void bindView(Context context, View view, int section, int position, ListEntry data) {
        bindPlaceholderView(context, view, section, position, data);
    }

    @Override
    public void bindView(Context context, View view, ListEntry data, int position) {
        bindItemView(context, view, data, position);
    }

    public View createPlaceholderView(Context context, int section, int position, ListEntry data, ViewGroup parent) {
        return null;
    }

    public void bindPlaceholderView(Context context, View view, int section, int position, ListEntry data) {

    }

    public View createItemView(Context context, int position, ListEntry data, ViewGroup parent) {
        View view = null;
        if (inflater == null) {
            inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        int rowType = getRowType(data);
        LanguageRowHolder holder = new LanguageRowHolder();
        switch (rowType) {
            case 0:
                // The root of the hint layout is cast straight to TextView.
                view = inflater.inflate(R.layout.settings_hint_item, null);
                holder.label = (TextView) view;
                break;
            case 1:
                view = inflater.inflate(R.layout.single_selectable_item, null);
                holder.label = (TextView) view.findViewById(R.id.item_title);
                holder.checkIcon = (ImageView) view.findViewById(R.id.item_check);
                break;
        }
        view.setTag(holder);
        return view;
    }

    public void bindItemView(Context context, View view, ListEntry data, int position) {
        int rowType = getRowType(data);
        LanguageRowHolder holder = (LanguageRowHolder) view.getTag();
        switch (rowType) {
            case 0:
                holder.label.setText(data.getSubtitle());
                break;
            case 1:
                // Language rows require the value to be a String language code; any other value
                // fails this cast.
                String languageCode = (String) data.getValue();
                Locale locale = new Locale(languageCode);
                // Passing the locale itself names the language in that language, so "fr" yields
                // "français", which the next step turns into "Français". An empty name would make
                // substring(0, 1) throw.
                String languageName = locale.getDisplayLanguage(locale);
                // Capitalize languageName -- english becomes English
                holder.label.setText(languageName.substring(0, 1).toUpperCase(locale) + languageName.substring(1));
                // INVISIBLE rather than GONE keeps the icon's space, so rows with and without a
                // check keep the same layout.
                if (data.isCheckable()) {
                    holder.checkIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.checkIcon.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    public int getRowType(ListEntry data) {
        if (data.isSubtitleShown())
            return 0;
        return 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only language rows can be selected; hint rows are disabled.
     */
    public boolean isRowSelectable(ListEntry data) {
        return getRowType(data) == 1;
    }

    @Override
    public boolean isEnabled(ListEntry data) {
        return isRowSelectable(data);
    }

    @Override
    public int getItemViewType(ListEntry data) {
        return getRowType(data);
    }

    /**
     * Hint rows use only label; language rows use both fields.
     */
    static class LanguageRowHolder {
        TextView label;
        ImageView checkIcon;
    }
}
