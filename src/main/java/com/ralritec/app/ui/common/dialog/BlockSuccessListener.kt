package com.ralritec.app.ui.common.dialog

// Runs the block callback, if any, once the user answers the confirmation.
class BlockSuccessListener(
        private val responseListener: BlockUserResponseListener) : MessageDialog.ResultListener {

    /**
     * Runs for any answer, whatever `which` is. A null callback is skipped.
     */
    override fun onResult(which: Int) {
        responseListener.blockListener.onBlocked?.run()
    }
}
