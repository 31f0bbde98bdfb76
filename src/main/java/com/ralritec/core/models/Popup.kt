/*
 * Holds a popup's texts, image reference, button labels, actions and type, and passes them through
 * Android Parcels. writeToParcel writes all twelve constructor fields in declaration order, and
 * Creator.createFromParcel reads them back positionally in that same order, so the two must change
 * together.
 */
package com.ralritec.core.models

import android.os.Parcel
import android.os.Parcelable

open class Popup(
  val id: Int = 0,
  var title: String? = null,
  var message: String? = null,
  val imageUrl: String? = null,
  var imageRes: Int = 0,
  var positiveLabel: String? = null,
  val positiveAction: String? = null,
  var negativeLabel: String? = null,
  val negativeAction: String? = null,
  val dismissLabel: String? = null,
  val type: String? = null,
  val isDismissable: Boolean = false
) : Parcelable {
  companion object {
    const val TYPE_ACTION = "action"
    const val TYPE_PRO = "pro"
    const val TYPE_POLL = "poll"
    const val TYPE_GOAL_POLL = "goalPoll"

    @JvmField
    val CREATOR: Parcelable.Creator<Popup> = Creator()
  }

  /**
   * Fills only title, message and positiveLabel; every other field keeps its default, such as id 0
   * and isDismissable false.
   */
  constructor(
    title: String?,
    message: String?,
    positiveLabel: String?
  ) : this() {
    this.title = title
    this.message = message
    this.positiveLabel = positiveLabel
  }

  override fun describeContents() = 0
  override fun writeToParcel(dest: Parcel?, flags: Int) {
    dest!!.writeInt(id)
    dest.writeString(title)
    dest.writeString(message)
    dest.writeString(imageUrl)
    dest.writeInt(imageRes)
    dest.writeString(positiveLabel)
    dest.writeString(positiveAction)
    dest.writeString(negativeLabel)
    dest.writeString(negativeAction)
    dest.writeString(dismissLabel)
    dest.writeString(type)
    // The boolean is written as 1 or 0; createFromParcel treats any non-zero int as true.
    dest.writeInt(if (isDismissable) 1 else 0)
  }

  class Creator : Parcelable.Creator<Popup> {
    override fun createFromParcel(parcel: Parcel?): Popup {
      return Popup(
        parcel!!.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0
      )
    }

    override fun newArray(size: Int): Array<Popup?> {
      return arrayOfNulls(size)
    }

  }
}
