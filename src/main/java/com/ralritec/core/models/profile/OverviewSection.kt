/*
 * Lists the sections of a profile overview, each parceled as its constant name and restored by
 * that name.
 */
package com.ralritec.core.models.profile

import android.os.Parcel
import android.os.Parcelable

enum class OverviewSection : Parcelable {
    ABOUT, PROJECTS, BACKGROUND, BADGES, SKILLS, ACTIVITIES, CHALLENGES;

    companion object CREATOR: Parcelable.Creator<OverviewSection> {
        override fun createFromParcel(parcel: Parcel): OverviewSection {
            // Reading throws IllegalArgumentException when the stored name matches no constant, so
            // renaming a constant breaks parcels written under the old name.
            return OverviewSection.valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<OverviewSection?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.name)
    }

}
