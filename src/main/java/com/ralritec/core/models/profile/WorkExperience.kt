/*
 * Parcelable work-history entry. writeToParcel writes the id, the two dates as Serializable, three
 * strings and then the company, and CREATOR reads them back in exactly that order. The company is
 * handled inline on the same parcel through its own writeToParcel and createFromParcel.
 */
package com.ralritec.core.models.profile

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class WorkExperience(
    val id: Int,
    val startDate: Date,
    val endDate: Date?,
    val countryCode: String?,
    val city: String?,
    val position: String,
    val company: Company
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<WorkExperience> {
        override fun createFromParcel(parcel: Parcel): WorkExperience {
            // Reads must mirror writeToParcel one for one, so adding or reordering a field shifts
            // every later read.
            return WorkExperience(
                parcel.readInt(),
                parcel.readSerializable() as Date,
                parcel.readSerializable() as Date?,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                Company.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<WorkExperience?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeSerializable(startDate)
        parcel.writeSerializable(endDate)
        parcel.writeString(countryCode)
        parcel.writeString(city)
        parcel.writeString(position)
        company.writeToParcel(parcel, 0)
    }
}
