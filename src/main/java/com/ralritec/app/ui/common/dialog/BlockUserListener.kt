package com.ralritec.app.ui.common.dialog

import android.content.DialogInterface
import com.ralritec.app.App
import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.core.web.ParamMap
import com.ralritec.core.web.ServiceResult

// Called when the user responds to the "block" popup.
// On confirmation it shows a loading dialog and sends the block request.
class BlockUserListener(val activity: BaseActivity,
        val userId: Int,
        val userName: String,
        val onBlocked: Runnable?) : MessageDialog.ResultListener {

    /**
     * Only the positive button acts; any other answer does nothing. The loading dialog stays open
     * until BlockUserResponseListener dismisses it.
     */
    override fun onResult(which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val dialog = LoadingDialog()
            dialog.showDialog(activity.supportFragmentManager)
            // Sends the block request for userId with block set to true.
            App.getInstance().webService.request(
                    ServiceResult::class.java,
                    "Profile/BlockUser",
                    ParamMap.create().add("userId", userId)
                            .add("block", true),
                    BlockUserResponseListener(this, dialog))
        }
    }
}
