/*
 * Holds one list entry that is either a value, optionally checkable, or a title or subtitle line.
 * Each static factory sets only the fields for its kind and every other field keeps its default,
 * so a title entry has a null value and a value entry has both shown flags false.
 */
package unnamed;

public class ListEntry {

  private boolean checkable = false;

  private Object value;

  private boolean titleShown;
  private String title;

  private boolean subtitleShown;
  private String subtitle;

  public static ListEntry ofValue(Object value){
    ListEntry entry = new ListEntry();
    entry.setValue(value);
    return entry;
  }

  /**
   * Same as ofValue plus the given checkable flag; ofValue leaves checkable false.
   */
  public static ListEntry ofCheckableValue(Object value, boolean checkable){
    ListEntry entry = new ListEntry();
    entry.setValue(value);
    entry.setCheckable(checkable);
    return entry;
  }

  /**
   * The shown flag is what marks this entry as a title; the subtitle flag stays false and the
   * value null.
   */
  public static ListEntry ofTitle(String title){
    ListEntry entry = new ListEntry();
    entry.setTitleShown(true);
    entry.setTitle(title);
    return entry;
  }

  /**
   * Likewise, only subtitleShown is set true, marking a subtitle entry.
   */
  public static ListEntry ofSubtitle(String subtitle){
    ListEntry entry = new ListEntry();
    entry.setSubtitleShown(true);
    entry.setSubtitle(subtitle);
    return entry;
  }

  public boolean isCheckable() {
    return checkable;
  }

  public void setCheckable(boolean checkable) {
    this.checkable = checkable;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public boolean isTitleShown() {
    return titleShown;
  }

  public void setTitleShown(boolean titleShown) {
    this.titleShown = titleShown;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isSubtitleShown() {
    return subtitleShown;
  }

  public void setSubtitleShown(boolean subtitleShown) {
    this.subtitleShown = subtitleShown;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

}
