/*
 * Holds a recruiter's company profile and last access date, and moves it between Android
 * components as a Parcelable. The parcel constructor and writeToParcel must handle the same fields
 * in the same order: user id, seven strings, the date as a long, then the logo URL. Adding a field
 * means changing both at the same position. Public access is read-only.
 */
package com.ralritec.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class RecruiterInfo implements Parcelable {
    private int userId;
    private String companyName;
    private String companyDescription;
    private String companyUrl;
    private String companyCountry;
    private String companyState;
    private String companyCity;
    private String employeesNumberRange;
    private Date lastAccessDate;
    private String companyLogoUrl;

    protected RecruiterInfo(Parcel in) {
        userId = in.readInt();
        companyName = in.readString();
        companyDescription = in.readString();
        companyUrl = in.readString();
        companyCountry = in.readString();
        companyState = in.readString();
        companyCity = in.readString();
        employeesNumberRange = in.readString();
        // -1 stands for a missing date and is turned back into null, matching what writeToParcel
        // writes.
        long tempDate = in.readLong();
        lastAccessDate = tempDate != -1 ? new Date(tempDate) : null;
        companyLogoUrl = in.readString();
    }

    public String getCompanyCity() {
        return companyCity;
    }

    public String getCompanyCountry() {
        return companyCountry;
    }

    public String getCompanyDescription() {
        return companyDescription;
    }

    public String getCompanyLogoUrl() {
        return companyLogoUrl;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyState() {
        return companyState;
    }

    public String getCompanyUrl() {
        return companyUrl;
    }

    public String getEmployeesNumberRange() {
        return employeesNumberRange;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(userId);
        dest.writeString(companyName);
        dest.writeString(companyDescription);
        dest.writeString(companyUrl);
        dest.writeString(companyCountry);
        dest.writeString(companyState);
        dest.writeString(companyCity);
        dest.writeString(employeesNumberRange);
        // Writes -1 when there is no date. Example: a date at epoch millisecond 1000 is written as
        // 1000 and restored as new Date(1000).
        dest.writeLong(lastAccessDate != null ? lastAccessDate.getTime() : -1);
        dest.writeString(companyLogoUrl);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances. newArray only allocates an
     * array of nulls.
     */
    public static final Creator<RecruiterInfo> CREATOR = new Creator<RecruiterInfo>() {
        @Override
        public RecruiterInfo createFromParcel(Parcel in) {
            return new RecruiterInfo(in);
        }

        @Override
        public RecruiterInfo[] newArray(int size) {
            return new RecruiterInfo[size];
        }
    };
}
