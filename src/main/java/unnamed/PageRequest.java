/*
 * Serializable holder for one page's load parameters: manga id, page index, page size, offset, a
 * more-pages flag and a title. The Manga-taking constructor derives the id from the manga. The
 * id-taking constructor leaves the manga null.
 */
package unnamed;

import com.zalsavel.mangarock.android.lib.model.Manga;

import java.io.Serializable;

public class  PageRequest implements Serializable{
    private int pageIndex;
    private int mangaId;
    private Manga manga;
    private String title;
    private int pageSize;
    private int pageOffset;
    private boolean hasMore;
    
    
    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    public PageRequest(String title, int pageIndex, Manga manga, int pageSize, int pageOffset, boolean hasMore){
        
        this.pageIndex = pageIndex;
        this.manga = manga;
        // The id is read from the manga, so a null manga throws here. For requests built this way,
        // getMangaId() and getManga() always agree.
        this.mangaId = manga.getId();
        this.pageSize = pageSize;
        this.pageOffset = pageOffset;
        this.hasMore = hasMore;
        this.setTitle(title);
    }
    /**
     * The manga field stays null here, so getManga() returns null for requests created through
     * this constructor.
     */
    public PageRequest(String title, int pageIndex, int mangaId, int pageSize, int pageOffset, boolean hasMore){
        this.pageIndex = pageIndex;
        this.mangaId = mangaId;
        this.pageSize = pageSize;
        this.pageOffset = pageOffset;
        this.hasMore = hasMore;
        this.setTitle(title);
    }

    public Manga getManga()
    {
        return manga;
    }

    public int getMangaId()
    {
        return mangaId;
    }

    public int getPageSize()
    {
        return pageSize;
    }


    public int getPageOffset()
    {
        return pageOffset;
    }

    public void setPageOffset(int pageOffset)
    {
        this.pageOffset = pageOffset;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

}
