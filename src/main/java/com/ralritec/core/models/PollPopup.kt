/*
 * Extends Popup with a settable poll id plus read-only submitMessage and choices.
 */
package com.ralritec.core.models

open class PollPopup() : Popup() {
  var pollId: Int = 0
  var submitMessage: String? = null
    private set
  val choices: List<PollChoice> = listOf()
}
