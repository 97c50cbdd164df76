/*
 * Orders albums newest first by their creation dates.
 */
package com.welretec.android.utils;

import com.welretec.android.models.KSAlbum;

import java.util.Comparator;

public class KSAlbumCreatedAtComparator implements Comparator<KSAlbum> {
    @Override
    public int compare(KSAlbum album1, KSAlbum album2) {
        // The swapped operands give descending order: a later date sorts before an earlier one.
        return album2.getCreatedAt().compareTo(album1.getCreatedAt());
    }
}
