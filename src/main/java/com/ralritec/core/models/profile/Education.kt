/*
 * Holds one education entry and sends it through a Parcel. Fields are written in declaration order
 * and read back in the same order, with the school written by its own writeToParcel and rebuilt by
 * Company.createFromParcel from the same stream.
 */
package com.ralritec.core.models.profile

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Education(val id: Int, val startDate: Date, val endDate: Date?, val countryCode: String?,
                     val city: String?, val degree: String, val school: Company) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Education> {
        override fun createFromParcel(parcel: Parcel): Education {
            // startDate is never null when written, so it is cast to a non-null Date, while
            // endDate may come back null.
            return Education(parcel.readInt(), parcel.readSerializable() as Date,
                    parcel.readSerializable() as Date?, parcel.readString(),
                    parcel.readString(), parcel.readString(), Company.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Education?> {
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
        parcel.writeString(degree)
        school.writeToParcel(parcel, 0)
    }

}
