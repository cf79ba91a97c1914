/*
 * Stored in MangaSource.status; the constant names must match the strings fromJson passes to
 * valueOf.
 */
package com.zalsavel.mangarock.android.lib.model;

/**
 * State of a source on the catalogue server. Only ENABLED sources can be picked; a DISABLED one
 * is still listed.
 */
public enum MangaSourceStatus {
    ENABLED,
    DISABLED,
    REMOVED
}
