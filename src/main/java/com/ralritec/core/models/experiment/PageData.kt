/*
 * Parcelable page content whose writer and reader must mirror each other exactly, since a Parcel
 * is read in sequence with no field names. Each nullable field other than strings is written as a
 * presence int, 1 or 0, followed by its value only when present. The reader reads that marker
 * first to decide whether a value follows. Goals are nested by calling Goal's own writer and
 * creator for each element, so any change to Goal's layout also changes this stream.
 */
package com.ralritec.core.models.experiment

import android.os.Parcel
import android.os.Parcelable

data class PageData(val value :String?,
                    val layout: Int,
                    val isForced: Boolean?,
                    val title: String?,
                    val subTitle: String?,
                    val skipBtnText: String?,
                    val doneBtnText: String?,
                    val message: String?,
                    val showBackBtn: Boolean?,
                    val goals: List<Goal>?,
                    val interval: Int?,
                    val count: Int):Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeString(value)
        parcel.writeInt(layout)

        // Three cases: true writes 1,1; false writes 1,0; null writes only 0.
        if (isForced != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (isForced) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(title)
        parcel.writeString(subTitle)
        parcel.writeString(skipBtnText)
        parcel.writeString(doneBtnText)
        parcel.writeString(message)

        if (showBackBtn != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (showBackBtn) 1 else 0)
        } else {
            parcel.writeInt(0)
        }

        // Writes the marker, the count, then each Goal's three values; two goals give 1, 2, then
        // six values.
        if (goals != null) {
            parcel.writeInt(1)
            parcel.writeInt(goals.size)
            goals.forEach {
                it.writeToParcel(parcel, 0)
            }
        } else {
            parcel.writeInt(0)
        }

        if (interval != null) {
            parcel.writeInt(1)
            parcel.writeInt(interval)
        } else {
            parcel.writeInt(0)
        }
        // count is non-null, so it is written last with no marker.
        parcel.writeInt(count)

    }

    companion object CREATOR : Parcelable.Creator<PageData> {
        override fun createFromParcel(parcel: Parcel): PageData {
            val value = parcel.readString()
            val layout = parcel.readInt()
            // A 0 marker means no value follows, so the next read starts at title.
            val isForced = if (parcel.readInt() != 0) {
                parcel.readInt() != 0
            } else null
            val title = parcel.readString()
            val subTitle = parcel.readString()
            val skipBtnText = parcel.readString()
            val doneBtnText = parcel.readString()
            val message = parcel.readString()
            val showBackBtn = if (parcel.readInt() != 0) {
                parcel.readInt() != 0
            } else null
            // A marker of 1 with count 0 gives an empty list, which differs from null when the
            // marker is 0.
            val goals = if (parcel.readInt() != 0) {
                var size = parcel.readInt()
                val list = ArrayList<Goal>(size)
                // Reads exactly size Goals so the cursor lands on the interval marker.
                while (size != 0) {
                    list.add(Goal.CREATOR.createFromParcel(parcel))
                    size--
                }
                list

            } else null
            val interval = if (parcel.readInt() != 0) {
                parcel.readInt()
            } else null

            val count = parcel.readInt()

            // Arguments follow the constructor order, which here matches the order in which the
            // fields were read.
            return PageData(value, layout, isForced, title, subTitle, skipBtnText, doneBtnText, message, showBackBtn, goals, interval, count)
        }

        override fun newArray(size: Int): Array<PageData?> {
            return arrayOfNulls(size)
        }
    }

}
