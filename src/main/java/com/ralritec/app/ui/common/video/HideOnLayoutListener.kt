/*
 * Deferred form of FullScreenVideoDialog.hideWithTransition. On the first layout change of the
 * view it is attached to, it removes itself so it fires once and fades that view to GONE over 500
 * ms within the given ViewGroup.
 */
package com.ralritec.app.ui.common.video

import android.view.View
import android.view.ViewGroup
import androidx.transition.TransitionManager
import androidx.transition.Fade

class HideOnLayoutListener(viewGroup: ViewGroup) : View.OnLayoutChangeListener {
    private val viewGroup = viewGroup

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        v.removeOnLayoutChangeListener(this)
        val transition = Fade()
        transition.duration = 500
        transition.addTarget(v)
        TransitionManager.beginDelayedTransition(this.viewGroup, transition)
        v.visibility = View.GONE
    }
}
