/*
 * Holds one source list entry: a source, a title line or a subtitle line. Each factory sets only
 * its own fields, so a title entry has a null source and a source entry has both shown flags
 * false.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.MangaSource;

public class MangaSourceEntry {

  /**
   * Defaults to false and no factory sets it, so only setCheckable makes an entry checkable.
   */
  private boolean checkable;

  private MangaSource source;

  private boolean titleShown;
  private String title;

  private boolean subtitleShown;
  private String subtitle;

  public static MangaSourceEntry ofSource(MangaSource source){
    MangaSourceEntry entry = new MangaSourceEntry();
    entry.setSource(source);
    return entry;
  }

  /**
   * Setting titleShown true marks a title entry; subtitleShown stays false and source stays null.
   */
  public static MangaSourceEntry ofTitle(String title){
    MangaSourceEntry entry = new MangaSourceEntry();
    entry.setTitleShown(true);
    entry.setTitle(title);
    return entry;
  }

  /**
   * Setting subtitleShown true marks a subtitle entry; titleShown stays false.
   */
  public static MangaSourceEntry ofSubtitle(String subtitle){
    MangaSourceEntry entry = new MangaSourceEntry();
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

  public MangaSource getSource() {
    return source;
  }

  public void setSource(MangaSource source) {
    this.source = source;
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
