/*
 * A click listener that drops clicks arriving within delayMillis of the last accepted click and
 * forwards the rest.
 */
package com.ralritec.app.ui.common.actions

import android.os.SystemClock
import android.view.View

internal class SingleClickListener(
		private var delayMillis: Int,
		private val onSingleClick: (View) -> Unit
) : View.OnClickListener {
	private var lastClickTime: Long = 0

	override fun onClick(v: View) {
		// Only accepted clicks reset the timer. With a delay of 1000, clicks at 5000 and 5400 ms
		// fire once, and a click at 6100 ms fires again.
		if (SystemClock.elapsedRealtime() - lastClickTime < delayMillis) return
		else lastClickTime = SystemClock.elapsedRealtime()

		onSingleClick.invoke(v)
	}
}
