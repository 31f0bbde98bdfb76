package com.ralritec.core.models

import android.os.Parcel
import android.os.Parcelable

class PollGoalPopup(
  var goals: List<PollGoalData>
) : PollPopup() {
  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel?, flags: Int) {
    // Count first, then each goal, then the popup's settable fields; createFromParcel reads in
    // this same order. The vals (id, the actions, type, choices...) have no setter and come back
    // as defaults.
    dest!!.writeInt(goals.size)
    for (goal in goals) {
      dest.writeParcelable(goal, flags)
    }
    dest.writeString(title)
    dest.writeString(message)
    dest.writeInt(imageRes)
    dest.writeString(positiveLabel)
    dest.writeString(negativeLabel)
    dest.writeInt(pollId)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<PollGoalPopup> = Creator()
  }

  class Creator : Parcelable.Creator<PollGoalPopup> {
    override fun createFromParcel(parcel: Parcel?): PollGoalPopup {
      val goalsSize = parcel!!.readInt()
      val goals = ArrayList<PollGoalData>(goalsSize)
      // Counts down from the stored size; a size of zero yields an empty list.
      var i = goalsSize
      while (i != 0) {
        goals.add(parcel.readParcelable(PollGoalPopup::class.java.classLoader))
        i--
      }

      return PollGoalPopup(goals).apply {
        title = parcel.readString()
        message = parcel.readString()
        imageRes = parcel.readInt()
        positiveLabel = parcel.readString()
        negativeLabel = parcel.readString()
        pollId = parcel.readInt()
      }
    }

    override fun newArray(size: Int): Array<PollGoalPopup?> {
      return arrayOfNulls(size)
    }

  }
}
