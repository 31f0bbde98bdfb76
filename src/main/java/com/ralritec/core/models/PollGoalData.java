/*
 * Goal entry with an id, title, share text, image URL and action URL that can be passed through an
 * Android Parcel. writeToParcel and the parcel constructor handle the fields in the same order,
 * which is what lets an instance be rebuilt from its parcel.
 */
package com.ralritec.core.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PollGoalData implements Parcelable {
    /**
     * Android's Parcelable machinery calls this static factory to rebuild instances. It delegates
     * to the protected parcel constructor.
     */
    public static final Creator<PollGoalData> CREATOR = new Creator<PollGoalData>() {
        @Override
        public PollGoalData createFromParcel(Parcel parcel) {
            return new PollGoalData(parcel);
        }

        @Override
        public PollGoalData[] newArray(int size) {
            return new PollGoalData[size];
        }
    };
    private String actionUrl;
    private String imageUrl;
    private String shareText;
    private String title;
    /**
     * The 0 default is overwritten when an instance is read from a parcel.
     */
    private int id = 0;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must match the write order exactly: int id, then title, shareText, imageUrl and
     * actionUrl. Reordering either side shifts each string into the wrong field.
     */
    protected PollGoalData(Parcel parcel) {
        this.id = parcel.readInt();
        this.title = parcel.readString();
        this.shareText = parcel.readString();
        this.imageUrl = parcel.readString();
        this.actionUrl = parcel.readString();
    }

    public String getActionUrl() {
        return this.actionUrl;
    }

    public int getId() {
        return this.id;
    }

    public String getImageUrl() {
        return this.imageUrl;
    }

    public String getShareText() {
        return this.shareText;
    }

    public String getTitle() {
        return this.title;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the title, which may be null.
     */
    @Override
    public String toString() {
        return this.title;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.shareText);
        parcel.writeString(this.imageUrl);
        parcel.writeString(this.actionUrl);
    }
}
