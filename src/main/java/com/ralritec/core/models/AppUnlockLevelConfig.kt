/*
 * Mutable pairing of an unlock level id with a lessons count.
 */
package com.ralritec.core.models

data class AppUnlockLevelConfig(
  var id: Int,
  var lessonsCount: Int
)
