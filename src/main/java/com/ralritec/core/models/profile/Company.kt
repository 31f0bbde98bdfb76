/*
 * Represents a company that can be listed as a search item and sent through a Parcel as id, name
 * and image URL, in that order.
 */
package com.ralritec.core.models.profile

import android.os.Parcel
import android.os.Parcelable
import com.ralritec.core.models.SearchItem

data class Company(val id: Int, var name: String, val imageUrl: String?): Parcelable, SearchItem {

    /**
     * Empty default: id 0, blank name, no image.
     */
    constructor(): this(0, "", null)

    companion object CREATOR: Parcelable.Creator<Company> {
        override fun createFromParcel(parcel: Parcel): Company {
            // A null name read from the parcel becomes an empty string.
            return Company(parcel.readInt(), parcel.readString() ?: "", parcel.readString())
        }

        override fun newArray(size: Int): Array<Company?> {
            return arrayOfNulls(size)
        }

    }

    override fun getSearchItemName(): String = name

    /**
     * Name is a var in a data class, so renaming changes equals and hashCode.
     */
    override fun setSearchItemName(name: String) {
        this.name = name
    }

    override fun getSearchItemImageUrl(): String? = imageUrl

    override fun getSearchItemInfo(): String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(imageUrl)
    }


}
