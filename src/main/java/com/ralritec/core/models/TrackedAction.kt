/*
 * Records an action name together with the date it occurred.
 */
package com.ralritec.core.models

import java.util.Date

data class TrackedAction(
  val date: Date,
  val action: String
)
