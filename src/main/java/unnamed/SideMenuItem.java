/*
 * Mutable model for one side-menu row. The id and header flag are fixed at construction, and the
 * title, image and selection can be set. Icon, count and hidden have getters only, so they keep
 * their initial 0 or false.
 */
package unnamed;

/**
 * A row of the side menu: a section header or an item that picks a screen. A resource id of 0
 * means none; the main screen's menu sets only titles, the account row's image and the selection.
 */
public class SideMenuItem {
    private final int id;
    private final boolean header;
    private String title;
    private int iconRes;
    private int selectedIconRes;
    private int imageRes;
    private int count;
    /**
     * Only setSelected changes this and nothing here clears other rows, so keeping just one row
     * selected is up to the caller.
     */
    private boolean selected;
    private boolean hidden;

    public SideMenuItem(int id, String title, boolean header) {
        this.id = id;
        this.title = title;
        this.header = header;
    }

    public int getId() {
        return id;
    }

    public boolean isHeader() {
        return header;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getSelectedIconRes() {
        return selectedIconRes;
    }

    public int getImageRes() {
        return imageRes;
    }

    public void setImageRes(int imageRes) {
        this.imageRes = imageRes;
    }

    public int getCount() {
        return count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return hidden;
    }
}
