/*
 * Each level carries a numeric id; fromId returns the matching level, or null for an unknown id.
 */
package com.ralritec.core.models

enum class AppUnlockLevel(val id: Int) {
  CODE_PLAYGROUND(1),
  PLAY_CHALLENGES(2),
  COMMUNITY_CHALLENGES(3),
  CODE_COACH(4);

  companion object {
    private val map = values().associateBy(AppUnlockLevel::id)
    @JvmStatic
    fun fromId(id: Int) = map[id]
  }
}
