package com.ralritec.core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A skill on a profile. isMine is null for list headers built with Skill(String), true for the
 * user's own skills and false for suggestions. Two skills are equal when their ids match.
 */
public class Skill implements Parcelable {
    private int id;
    private String name;
    private String iconUrl;
    private Boolean isMine;

    public Skill() {
    }

    /**
     * A header row carrying only a title; its id is 0 and isMine is null.
     */
    public Skill(String name) {
        this.name = name;
    }

    protected Skill(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.iconUrl = in.readString();
        byte mine = in.readByte();
        this.isMine = mine == -1 ? null : mine != 0;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean isMine() {
        return isMine;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMine(Boolean mine) {
        isMine = mine;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Skill)) {
            return false;
        }
        return id == ((Skill) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * isMine is written as -1 for null, else 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.iconUrl);
        dest.writeByte((byte) (isMine == null ? -1 : isMine ? 1 : 0));
    }

    public static final Parcelable.Creator<Skill> CREATOR = new Parcelable.Creator<Skill>() {
        @Override
        public Skill createFromParcel(Parcel source) {
            return new Skill(source);
        }

        @Override
        public Skill[] newArray(int size) {
            return new Skill[size];
        }
    };
}
