/*
 * Carries one lesson's text, author details, review state, counters and linked lessons, and
 * flattens it into an Android Parcel so it can be passed between screens. The Parcel constructor
 * and writeToParcel form a pair that reads and writes every field in one fixed order; nested Part
 * and Collection.Item values go through their own CREATORs. The three-argument constructor starts
 * a draft, and the setters fill in the rest. Part is a nested parcelable holding one page of a
 * lesson split into parts.
 */
package com.ralritec.core.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralritec.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A lesson written by a user, or a course lesson shown the same way. itemType follows
 * Collection.Item: 2 keeps its text in content, 3 is split into parts. status is the review
 * state of a submission: 0 draft, 1 pending, 2 declined, 3 approved. type indexes the
 * lesson_type names.
 */
public class UserLesson implements Parcelable {
    private int id;
    private int ancestorId;
    private int userId;
    private String name;
    private String content;
    private int status;
    private int type;
    private String language;
    private boolean isPro;
    private String iconUrl;
    private String color;
    private String userName;
    private String avatarUrl;
    private String badge;
    private int level;
    private int xp;
    private Date date;
    private boolean isBookmarked;
    private int comments;
    private int viewCount;
    private String url;
    private int accessLevel;
    private int itemType;
    /**
     * Pages of a part-based lesson, each with its own id and text; stays null until set or read
     * from a parcel that carried a list.
     */
    private List<Part> parts;
    private Collection.Item nextLesson;
    /**
     * Declared as ArrayList rather than List, matching its getter and setter; addRelevantLesson
     * appends to it in place.
     */
    private ArrayList<Collection.Item> relevantLessons;
    private List<Collection.Item> implementations;

    /**
     * Leaves every reference field null and every number 0, so such a lesson has no parts, linked
     * items or date until they are set.
     */
    public UserLesson() {
    }

    /**
     * A new draft with a title, a type and the language of its course (null for other topics).
     */
    public UserLesson(String name, int type, String language) {
        this.name = name;
        this.type = type;
        this.language = language;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; parcel values carry no
     * names, so one mismatch shifts every later read.
     */
    protected UserLesson(Parcel in) {
        this.id = in.readInt();
        this.ancestorId = in.readInt();
        this.userId = in.readInt();
        this.name = in.readString();
        this.content = in.readString();
        this.status = in.readInt();
        this.type = in.readInt();
        this.language = in.readString();
        // Booleans travel as one byte, 1 for true and 0 for false, matching the writeByte calls.
        this.isPro = in.readByte() != 0;
        this.iconUrl = in.readString();
        this.color = in.readString();
        this.userName = in.readString();
        this.avatarUrl = in.readString();
        this.badge = in.readString();
        this.level = in.readInt();
        this.xp = in.readInt();
        // Reads the millisecond timestamp and turns the -1 marker back into a null date.
        long timestamp = in.readLong();
        this.date = timestamp != -1 ? new Date(timestamp) : null;
        this.isBookmarked = in.readByte() != 0;
        this.comments = in.readInt();
        this.viewCount = in.readInt();
        this.url = in.readString();
        this.accessLevel = in.readInt();
        this.itemType = in.readInt();
        // createTypedArrayList gives null when a null list was written, so parts, relevantLessons
        // and implementations keep their null state across the parcel.
        this.parts = in.createTypedArrayList(Part.CREATOR);
        // The class loader lets the parcel find the nested item's CREATOR from the class name that
        // writeParcelable stored.
        this.nextLesson = in.readParcelable(Collection.Item.class.getClassLoader());
        this.relevantLessons = in.createTypedArrayList(Collection.Item.CREATOR);
        this.implementations = in.createTypedArrayList(Collection.Item.CREATOR);
    }

    /**
     * Appends one item, starting the list when there is none yet.
     */
    public void addRelevantLesson(Collection.Item item) {
        // The list is null after the default constructor or after reading a parcel that had none,
        // so it is created on first use.
        if (relevantLessons == null) {
            relevantLessons = new ArrayList<>();
        }
        relevantLessons.add(item);
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public int getAncestorId() {
        return ancestorId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getBadge() {
        return badge;
    }

    /**
     * A "#RRGGBB" colour for the icon background, or null.
     */
    public String getColor() {
        return color;
    }

    public int getComments() {
        return comments;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getId() {
        return id;
    }

    public List<Collection.Item> getImplementations() {
        return implementations;
    }

    public int getItemType() {
        return itemType;
    }

    public String getLanguage() {
        return language;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public Collection.Item getNextLesson() {
        return nextLesson;
    }

    public List<Part> getParts() {
        return parts;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change this lesson.
     */
    public ArrayList<Collection.Item> getRelevantLessons() {
        return relevantLessons;
    }

    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    /**
     * The display name of type from the lesson_type array, or null when type is outside it.
     */
    public String getTypeText(Context context) {
        // For example, with a four-entry array, type 2 gives the third name, while -1 or 4 give
        // null instead of throwing.
        String[] types = context.getResources().getStringArray(R.array.lesson_type);
        return type >= 0 && type < types.length ? types[type] : null;
    }

    public String getUrl() {
        return url;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getXp() {
        return xp;
    }

    public boolean isBookmarked() {
        return isBookmarked;
    }

    public boolean isPro() {
        return isPro;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public void setAncestorId(int ancestorId) {
        this.ancestorId = ancestorId;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public void setBookmarked(boolean bookmarked) {
        isBookmarked = bookmarked;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextLesson(Collection.Item nextLesson) {
        this.nextLesson = nextLesson;
    }

    public void setParts(List<Part> parts) {
        this.parts = parts;
    }

    public void setPro(boolean pro) {
        isPro = pro;
    }

    public void setRelevantLessons(ArrayList<Collection.Item> relevantLessons) {
        this.relevantLessons = relevantLessons;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setXp(int xp) {
        this.xp = xp;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Field order must match the Parcel constructor. A null date is written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeInt(this.ancestorId);
        dest.writeInt(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.content);
        dest.writeInt(this.status);
        dest.writeInt(this.type);
        dest.writeString(this.language);
        dest.writeByte((byte) (this.isPro ? 1 : 0));
        dest.writeString(this.iconUrl);
        dest.writeString(this.color);
        dest.writeString(this.userName);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.badge);
        dest.writeInt(this.level);
        dest.writeInt(this.xp);
        dest.writeLong(this.date != null ? this.date.getTime() : -1);
        dest.writeByte((byte) (this.isBookmarked ? 1 : 0));
        dest.writeInt(this.comments);
        dest.writeInt(this.viewCount);
        dest.writeString(this.url);
        dest.writeInt(this.accessLevel);
        dest.writeInt(this.itemType);
        // writeTypedList writes each element through its own writeToParcel without a class name,
        // which is why the reader passes the CREATOR explicitly.
        dest.writeTypedList(this.parts);
        // Unlike the typed lists, writeParcelable also stores the class name, so it is read back
        // with readParcelable and a class loader.
        dest.writeParcelable(this.nextLesson, flags);
        dest.writeTypedList(this.relevantLessons);
        dest.writeTypedList(this.implementations);
    }

    /**
     * Lets Android rebuild single lessons and arrays of lessons from parcels, for example when a
     * lesson is placed in an Intent or Bundle.
     */
    public static final Parcelable.Creator<UserLesson> CREATOR = new Parcelable.Creator<UserLesson>() {
        @Override
        public UserLesson createFromParcel(Parcel source) {
            return new UserLesson(source);
        }

        @Override
        public UserLesson[] newArray(int size) {
            return new UserLesson[size];
        }
    };

    /**
     * One page of a lesson split into parts. Each part has its own id, under which its comments
     * are kept, and its own text.
     */
    public static class Part implements Parcelable {
        private int id;
        private String textContent;

        public Part() {
        }

        /**
         * Reads the id and then the text, the same order in which writeToParcel writes them.
         */
        protected Part(Parcel in) {
            this.id = in.readInt();
            this.textContent = in.readString();
        }

        public int getId() {
            return id;
        }

        public String getTextContent() {
            return textContent;
        }

        @Override
        public int describeContents() {
            // 0 because a part holds only an int and a string.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.id);
            dest.writeString(this.textContent);
        }

        /**
         * Used by the UserLesson parcel constructor, through createTypedArrayList, to rebuild the
         * parts list.
         */
        public static final Parcelable.Creator<Part> CREATOR = new Parcelable.Creator<Part>() {
            @Override
            public Part createFromParcel(Parcel source) {
                return new Part(source);
            }

            @Override
            public Part[] newArray(int size) {
                return new Part[size];
            }
        };
    }
}
