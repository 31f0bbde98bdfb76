/*
 * Carries one certificate of a profile and passes it through an Android Parcel. writeToParcel puts
 * the fields in a fixed order, and CREATOR reads them back in that same order, with the issuing
 * Company nested inline.
 */
package com.ralritec.core.models.profile

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Certificate(val id: Int, val startDate: Date?, val expireDate: Date?, val url: String?,
                       val name: String, val authority: Company): Parcelable {

    companion object CREATOR : Parcelable.Creator<Certificate> {
        override fun createFromParcel(parcel: Parcel): Certificate {
            // Arguments are evaluated left to right, so each read lines up with its write, and a
            // missing date comes back as null.
            return Certificate(parcel.readInt(), parcel.readSerializable() as Date?,
                    parcel.readSerializable() as Date?,
                    parcel.readString(), parcel.readString()!!,
                    Company.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<Certificate?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeSerializable(startDate)
        parcel.writeSerializable(expireDate)
        parcel.writeString(url)
        parcel.writeString(name)
        authority.writeToParcel(parcel, 0)
    }

}
