/*
 * Three states a level can have with respect to unlocking.
 */
package com.ralritec.core.models

enum class AppUnlockLevelState {
  LOCKED, TO_UNLOCK, ALREADY_UNLOCKED
}
