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
    // Count first, then each goal; createFromParcel reads in this same order.
    dest!!.writeInt(goals.size)
    for (goal in goals) {
      dest.writeParcelable(goal, flags)
    }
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

      return PollGoalPopup(goals)
    }

    override fun newArray(size: Int): Array<PollGoalPopup?> {
      return arrayOfNulls(size)
    }

  }
}
