/*
 * Carries one Manga, a list of new chapter ids and three boolean flags as public fields.
 */
package com.zalsavel.mangarock.android.lib.model.wrapper;

import com.zalsavel.mangarock.android.lib.model.Manga;

import java.util.List;

public class MangaInfoWrapper {
	
	public Manga manga;
	public List<Integer> newChapterIds;
	public boolean isNotAvailable;
	public boolean isInvalid;
	public boolean isNotUpdated;
}
