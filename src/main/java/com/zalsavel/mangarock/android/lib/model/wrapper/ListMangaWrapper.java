/*
 * Pairs a Manga list with a long timestamp in public fields.
 */
package com.zalsavel.mangarock.android.lib.model.wrapper;

import com.zalsavel.mangarock.android.lib.model.Manga;

import java.util.List;

public class ListMangaWrapper {
	
	public List<Manga> mangas;
	
	public long timestamp;

}
