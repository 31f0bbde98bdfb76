/*
 * Job posting that serves as a SearchItem and travels between Android components as a Parcelable.
 * The protected Parcel constructor and writeToParcel must handle the same fields in the same
 * order, and CREATOR ties them together for the framework. The search-item getters map onto the
 * title and the recruiter's company data. setSearchItemName writes the same title field that
 * getTitle returns. Only applied status and the search name can be changed here; every other field
 * is read-only.
 */
package com.ralritec.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.List;

public class JobPost implements SearchItem {
    private int id;
    private String title;
    private String description;
    private String requirements;
    private boolean isRemote;
    private boolean isApplied;
    private int recruiterUserId;
    private String recruitingContact;
    private String email;
    private int yearsOfExperience;
    private boolean isAuthorizedToWorkInUs;
    private String status;
    private String type;
    private String country;
    private String state;
    private String city;
    private List<Skill> skills;
    private int applicantsCount;
    private int shortlistedCount;
    private int messagedCount;
    private RecruiterInfo recruiter;
    private Date postDate;
    private Date applyDate;
    private Date deadline;

    private static final String TYPE_FULL_TIME = "FullTime";
    private static final String TYPE_INTERN = "Intern";
    private static final String STATUS_ACTIVE = "Active";
    private static final String STATUS_DRAFT = "Draft";
    private static final String STATUS_DELETED = "Deleted";
    private static final String STATUS_SUSPENDED = "Suspended";

    /**
     * Reads fields in exactly the order writeToParcel writes them. Booleans come back from a byte,
     * where any nonzero value means true. skills, postDate, applyDate and deadline are never
     * parceled, so they are null after a round trip.
     */
    protected JobPost(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.requirements = in.readString();
        this.isRemote = in.readByte() != 0;
        this.isApplied = in.readByte() != 0;
        this.recruiterUserId = in.readInt();
        this.recruitingContact = in.readString();
        this.email = in.readString();
        this.yearsOfExperience = in.readInt();
        this.isAuthorizedToWorkInUs = in.readByte() != 0;
        this.status = in.readString();
        this.type = in.readString();
        this.applicantsCount = in.readInt();
        this.shortlistedCount = in.readInt();
        this.messagedCount = in.readInt();
        // The recruiter is rebuilt with RecruiterInfo's class loader, so RecruiterInfo must itself
        // be Parcelable.
        this.recruiter = in.readParcelable(RecruiterInfo.class.getClassLoader());
        this.country = in.readString();
        this.state = in.readString();
        this.city = in.readString();
    }

    public int getApplicantsCount() {
        return applicantsCount;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Date getDeadline() {
        return deadline;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public int getMessagedCount() {
        return messagedCount;
    }

    public Date getPostDate() {
        return postDate;
    }

    public RecruiterInfo getRecruiter() {
        return recruiter;
    }

    public int getRecruiterUserId() {
        return recruiterUserId;
    }

    public String getRecruitingContact() {
        return recruitingContact;
    }

    public String getRequirements() {
        return requirements;
    }

    @Override
    public String getSearchItemImageUrl() {
        // Dereferences recruiter without a null check, so this call and getSearchItemInfo need a
        // post whose recruiter is set.
        return recruiter.getCompanyUrl();
    }

    @Override
    public String getSearchItemInfo() {
        return recruiter.getCompanyName();
    }

    @Override
    public String getSearchItemName() {
        return title;
    }

    public int getShortlistedCount() {
        return shortlistedCount;
    }

    public List<Skill> getSkills() {
        return skills;
    }

    public String getState() {
        return state;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getYearsOfExperience() {
        return yearsOfExperience;
    }

    public boolean isApplied() {
        return isApplied;
    }

    public boolean isAuthorizedToWorkInUs() {
        return isAuthorizedToWorkInUs;
    }

    public boolean isRemote() {
        return isRemote;
    }

    public void setApplied(boolean applied) {
        isApplied = applied;
    }

    @Override
    public void setSearchItemName(String name) {
        this.title = name;
    }

    /**
     * Any field added here must be written at the matching position in the Parcel constructor. If
     * the two orders differ, every value after the mismatch is read into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.requirements);
        dest.writeByte((byte) (this.isRemote ? 1 : 0));
        dest.writeByte((byte) (this.isApplied ? 1 : 0));
        dest.writeInt(this.recruiterUserId);
        dest.writeString(this.recruitingContact);
        dest.writeString(this.email);
        dest.writeInt(this.yearsOfExperience);
        dest.writeByte((byte) (this.isAuthorizedToWorkInUs ? 1 : 0));
        dest.writeString(this.status);
        dest.writeString(this.type);
        dest.writeInt(this.applicantsCount);
        dest.writeInt(this.shortlistedCount);
        dest.writeInt(this.messagedCount);
        dest.writeParcelable(this.recruiter, flags);
        dest.writeString(this.country);
        dest.writeString(this.state);
        dest.writeString(this.city);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android framework finds this public static field by name when it rebuilds JobPost
     * instances from a Parcel.
     */
    public static final Parcelable.Creator<JobPost> CREATOR = new Parcelable.Creator<JobPost>() {
        public JobPost createFromParcel(Parcel source) {
            return new JobPost(source);
        }

        public JobPost[] newArray(int size) {
            return new JobPost[size];
        }
    };
}
