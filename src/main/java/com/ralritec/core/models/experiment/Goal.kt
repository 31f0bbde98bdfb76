/*
 * Parcelable goal pairing a duration in seconds with display text and a selection flag, written
 * and read back field by field in the same order.
 */
package com.ralritec.core.models.experiment

import android.os.Parcel
import android.os.Parcelable

data class Goal(val seconds: Int, val text: String,val isSelected:Boolean):Parcelable  {

    override fun describeContents(): Int {
       return  0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(seconds)
        parcel.writeString(text)
        // The Boolean is stored as an int: 1 for true, 0 for false.
        parcel.writeInt(if (isSelected) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Goal> {
        override fun createFromParcel(parcel: Parcel): Goal {
            return Goal(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt()!=0
            )
        }

        override fun newArray(size: Int): Array<Goal?> {
            return arrayOfNulls(size)
        }
    }

}
