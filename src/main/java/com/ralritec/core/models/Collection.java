/*
 * Collection model with id, type, name, description, image, background color, an item list and an
 * unlock state, plus a nested Parcelable Item. The static isCourseCollection treats every negative
 * id as a course collection, so ID_MY_COURSES and ID_CODE_COACH qualify while
 * ID_COMMUNITY_CHALLENGES does not. Item writes its fields to a Parcel in a fixed order, and its
 * Parcel constructor reads them back in the same order.
 */
package com.ralritec.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class Collection {
    /**
     * Item's type constants are separate from Collection's: Item.TYPE_COURSE is 1 while
     * Collection.TYPE_COURSE is 2, so use the constant of the class whose field is being compared.
     */
    public static class Item implements Parcelable {
        public static final int TYPE_COURSE_COLLECTION = 5;
        public static final int TYPE_COURSE = 1;
        public static final int TYPE_LESSON = 2;
        public static final int TYPE_COURSE_LESSON = 3;
        public static final int TYPE_FACTORY = 4;
        public static final int TYPE_JUDGE = 6;

        /**
         * The no-argument constructor marks the item as a lesson and the three-argument one as a
         * course; in both, type and itemId stay 0.
         */
        public Item() {
            this.itemType = TYPE_LESSON;
        }

        public Item(int id, String name, String iconUrl) {
            this.id = id;
            this.name = name;
            this.iconUrl = iconUrl;
            this.itemType = TYPE_COURSE;
        }


        private Date date;
        private String color;
        private String badge;
        private String userName;
        private String language;
        private boolean isBookmarked;
        private int id;
        private int type;
        private int itemId;
        private int itemType;
        private int viewCount;
        private int comments;
        private String name;
        private String iconUrl;
        private float progress;
        private boolean comingSoon;

        public Date getDate() {
            return date;
        }

        public String getColor() {
            return color;
        }

        public String getBadge() {
            return badge;
        }

        public String getUserName() {
            return userName;
        }

        public String getLanguage() {
            return language;
        }

        public int getId() {
            return id;
        }

        public int getType() { return type; }

        public int getItemType() {
            return itemType;
        }

        public boolean isBookmarked() { return isBookmarked; }

        public int getViewCount() {
            return viewCount;
        }

        public int getComments() { return comments; }

        public String getName() {
            return name;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public float getProgress() { return progress; }

        public int getItemId() { return itemId; }

        public boolean isComingSoon() {
            return comingSoon;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setType(int type) { this.type = type; }

        public void setItemId(int itemId) { this.itemId = itemId; }

        public void setItemType(int itemType) {
            this.itemType = itemType;
        }

        public void setViewCount(int viewCount) {
            this.viewCount = viewCount;
        }

        public void setComments(int comments) { this.comments = comments; }

        public void setName(String name) {
            this.name = name;
        }

        public void setIconUrl(String imageUrl) {
            this.iconUrl = imageUrl;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }

        public void setBookmarked(boolean bookmaked) {
            this.isBookmarked = bookmaked;
        }

        public void setComingSoon(boolean v) {
            this.comingSoon = v;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // A null date is written as -1 and read back as null, so a Date of exactly -1 ms would
            // also come back as null.
            dest.writeLong(date != null ? date.getTime() : -1);
            // Booleans travel as a single byte, 1 for true and 0 for false.
            dest.writeByte((byte) (isBookmarked ? 1 : 0));
            dest.writeInt(this.id);
            // itemType is written before type; both are ints, so reordering either side without
            // the other would silently swap their values.
            dest.writeInt(this.itemType);
            dest.writeInt(this.type);
            dest.writeInt(this.itemId);
            dest.writeInt(this.viewCount);
            dest.writeInt(this.comments);
            dest.writeString(this.name);
            dest.writeString(this.iconUrl);
            dest.writeString(this.color);
            dest.writeString(this.language);
            dest.writeString(this.userName);
            dest.writeString(this.badge);
            // Reads in the constructor below must stay in this order; adding a field means adding
            // the write and the read at the same position.
            dest.writeFloat(this.progress);
            dest.writeByte((byte) (comingSoon ? 1 : 0));
        }

        /**
         * Mirrors writeToParcel field by field, in the same order.
         */
        protected Item(Parcel in) {
            long timestamp = in.readLong();
            this.date = timestamp != -1 ? new Date(timestamp) : null;

            isBookmarked = in.readByte() != 0;

            this.id = in.readInt();
            this.itemType = in.readInt();
            this.type = in.readInt();
            this.itemId = in.readInt();
            this.viewCount = in.readInt();
            this.comments = in.readInt();
            this.name = in.readString();
            this.iconUrl = in.readString();
            this.color = in.readString();
            this.language = in.readString();
            this.userName = in.readString();
            this.badge = in.readString();
            this.progress = in.readFloat();
            this.comingSoon = in.readByte() != 0;
        }

        /**
         * Parcelable requires a static CREATOR field so the platform can rebuild Items and arrays
         * of them from a Parcel.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_COURSE = 2;
    public static final int TYPE_JUDGE = 3;
    public static final int TYPE_COURSE_COLLECTION = 4;

    public static final int ID_COMMUNITY_CHALLENGES = 16;
    /**
     * TYPE_OFFLINE shares the value -1 with ID_MY_COURSES, but one is compared with type and the
     * other with id.
     */
    public static final int ID_MY_COURSES = -1;
    public static final int ID_CODE_COACH = -20;
    public static final int TYPE_OFFLINE = -1;

    private int id;
    private int type;
    private String name;
    private String description;
    private String imageUrl;
    private String backgroundColor;
    private List<Item> items;

    private AppUnlockLevelState unlockLevelState;

    /**
     * For example, -1 and -20 return true, while 16 and 0 return false.
     */
    public static boolean isCourseCollection(int id) {
        return id < 0;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the stored list itself, so changes made by the caller are visible here.
     */
    public List<Item> getItems() {
        return items;
    }

    public String getName() {
        return name;
    }

    public int getType() { return type; }

    public AppUnlockLevelState getUnlockLevelState() {
        return unlockLevelState;
    }

    public boolean isCourseCollection() {
        return isCourseCollection(id);
    }

    /**
     * Compares with Collection.TYPE_COURSE (2), the value setAsCourseList assigns, and not with
     * Item.TYPE_COURSE.
     */
    public boolean isCourseList() {
        return type == TYPE_COURSE;
    }

    public void setAsCourseList() { this.type = TYPE_COURSE; }

    /**
     * Writes the backgroundColor field that getBackgroundColor returns.
     */
    public void setColor(String color) {
        backgroundColor = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) { this.type = type; }

    public void setUnlockLevelState(AppUnlockLevelState unlockLevelState) {
        this.unlockLevelState = unlockLevelState;
    }
}
