/*
 * Wraps a single name string as a search result and makes it parcelable, so it can be passed
 * between Android components. The name is its only state, and it is written and read as one
 * string, so the parcel constructor and writeToParcel must stay in step.
 */
package com.ralritec.core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A search result that is only a text, such as a degree or a job title. It has no image and no
 * info line.
 */
public class TextSearchItem implements SearchItem {
    private String name;

    public TextSearchItem(String name) {
        this.name = name;
    }

    /**
     * Reads back the one string that writeToParcel writes; a new field must be read here in the
     * same position as it is written.
     */
    protected TextSearchItem(Parcel in) {
        this.name = in.readString();
    }

    public String getName() {
        return name;
    }

    /**
     * Null rather than an empty string, so callers have to treat the image as absent.
     */
    @Override
    public String getSearchItemImageUrl() {
        return null;
    }

    @Override
    public String getSearchItemInfo() {
        return null;
    }

    @Override
    public String getSearchItemName() {
        return name;
    }

    @Override
    public void setSearchItemName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
    }

    public static final Parcelable.Creator<TextSearchItem> CREATOR = new Parcelable.Creator<TextSearchItem>() {
        @Override
        public TextSearchItem createFromParcel(Parcel source) {
            return new TextSearchItem(source);
        }

        @Override
        public TextSearchItem[] newArray(int size) {
            return new TextSearchItem[size];
        }
    };
}
