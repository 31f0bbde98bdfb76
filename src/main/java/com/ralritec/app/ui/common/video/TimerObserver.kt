/*
 * Copies each time string into the timer TextView; a null value shows empty text.
 */
package com.ralritec.app.ui.common.video

import android.widget.TextView
import androidx.lifecycle.Observer

internal class TimerObserver(textView: TextView) : Observer<String> {

    private val timerTextView = textView

    override fun onChanged(time: String?) {
        this.timerTextView.text = time
    }
}
