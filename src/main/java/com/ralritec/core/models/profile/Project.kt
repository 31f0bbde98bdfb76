/*
 * Describes one profile project, usable as a search item, and parcels it field by field.
 * writeToParcel and createFromParcel must keep the same order: the strings first, then forks
 * behind a presence flag, the counts, isPublic as 1 or 0, and the two dates.
 */
package com.ralritec.core.models.profile

import android.os.Parcel
import android.os.Parcelable
import com.ralritec.core.models.SearchItem
import java.util.Date

data class Project(val id: Int, val publicId: String, val type: String, var name: String,
                   val description: String?, val url: String?, val language: String, val forks: Int?, val votes: Int,
                   val comments: Int, val isPublic: Boolean, val createdDate: Date, val modifiedDate: Date) : Parcelable, SearchItem {

    companion object CREATOR : Parcelable.Creator<Project> {
        /**
         * PROJECT_TYPE_NATIVE is the value isNative tests type against, and all three constants
         * sit on the CREATOR companion.
         */
        const val PROJECT_TYPE_NATIVE = "Native"
        const val PROJECT_TYPE_GITHUB = "GitHub"
        const val PROJECT_TYPE_EXTERNAL = "External"

        override fun createFromParcel(parcel: Parcel): Project {
            return Project(parcel.readInt(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    parcel.readInt(), parcel.readInt(), parcel.readInt() != 0,
                    parcel.readSerializable() as Date, parcel.readSerializable() as Date)
        }

        override fun newArray(size: Int): Array<Project?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Exact, case-sensitive match, so "native" gives false.
     */
    val isNative: Boolean
        get() = type == PROJECT_TYPE_NATIVE

    override fun getSearchItemName(): String = name

    override fun setSearchItemName(name: String) {
        this.name = name
    }

    override fun getSearchItemImageUrl(): String? = null

    override fun getSearchItemInfo(): String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(publicId)
        parcel.writeString(type)
        parcel.writeString(name)
        parcel.writeString(description)
        parcel.writeString(url)
        parcel.writeString(language)
        // a presence flag, followed by the value only when there is one
        if (forks != null) {
            parcel.writeInt(1)
            parcel.writeInt(forks)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(votes)
        parcel.writeInt(comments)
        // Stored as an int: true becomes 1, and the reader treats any nonzero value as true.
        parcel.writeInt(if (isPublic) 1 else 0)
        parcel.writeSerializable(createdDate)
        parcel.writeSerializable(modifiedDate)
    }

}
