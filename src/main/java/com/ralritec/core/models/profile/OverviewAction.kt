/*
 * Lists overview actions and parcels each one as its constant name.
 */
package com.ralritec.core.models.profile

import android.os.Parcel
import android.os.Parcelable

enum class OverviewAction : Parcelable {
    SHOW_PROJECTS_POPUP, SHOW_BACKGROUND_POPUP;

    companion object CREATOR : Parcelable.Creator<OverviewAction> {
        override fun createFromParcel(parcel: Parcel): OverviewAction {
            // The string must match a constant name exactly, or valueOf throws
            // IllegalArgumentException.
            return valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<OverviewAction?> {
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
