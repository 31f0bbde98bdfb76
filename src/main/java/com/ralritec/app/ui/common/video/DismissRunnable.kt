/*
 * Runnable that DismissListener.onDismiss posts; when it runs, it calls back into that listener's
 * run method.
 */
package com.ralritec.app.ui.common.video

internal class DismissRunnable(dismissListener: DismissListener) : Runnable {

    private val listener = dismissListener

    override fun run() {
        this.listener.run()
    }
}
