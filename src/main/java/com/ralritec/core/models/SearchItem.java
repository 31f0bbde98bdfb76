/*
 * Parcelable contract for searchable items, supplying an image URL, a renamable name and an info
 * string.
 */
package com.ralritec.core.models;

import android.os.Parcelable;

public interface SearchItem extends Parcelable {
    String getSearchItemImageUrl();

    String getSearchItemName();

    void setSearchItemName(String name);

    String getSearchItemInfo();
}
