package com.ralritec.app.ui.common.dialog

import app.bundle.StringUtils
import com.android.volley.Response
import com.ralritec.R
import com.ralritec.core.web.ServiceResult

// After a successful block command, this message is displayed.
// Once the user answers it, it calls the callback; a failed request shows a connection error.
class BlockUserResponseListener(
        val blockListener: BlockUserListener,
        private val dialog: LoadingDialog) : Response.Listener<ServiceResult> {

    /**
     * The loading dialog is dismissed before either branch. Any unsuccessful result shows the
     * no-connection error and never runs onBlocked.
     */
    override fun onResponse(result: ServiceResult) {
        dialog.dismiss()
        if (result.isSuccessful) {
            val activity = blockListener.activity
            // This dialog has only a close button, with no negative one. BlockSuccessListener runs
            // for whichever answer comes back.
            MessageDialog.createFull(
                    activity,
                    StringUtils.sanitizeBidi(activity.getString(R.string.block_successful_title_format, blockListener.userName)),
                    activity.getString(R.string.block_successful_message),
                    activity.getString(R.string.action_close),
                    null,
                    BlockSuccessListener(this))
                    .showDialog(activity.supportFragmentManager)
        } else {
            MessageDialog.showNoConnectionError(blockListener.activity, blockListener.activity.supportFragmentManager)
        }
    }
}
