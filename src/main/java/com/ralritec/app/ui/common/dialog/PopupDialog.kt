/*
 * Shows a non-cancelable popup whose content comes from an activity-scoped PopupViewModel, with
 * the Popup stored in the arguments used as the fallback. While the result is loading, only the
 * loader and the close button show. Once the result arrives, the server popup or the fallback is
 * marked shown in the auth cache and bound to the views. The buttons dismiss the dialog and report
 * to a listener found in onAttach. Instances must come from the companion factories, because the
 * view model and onViewCreated read the arguments with !!. A flag in the companion, shared by
 * every instance, keeps showIfNotShowing from adding a second popup until one is dismissed.
 */
package com.ralritec.app.ui.common.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.core.models.NetworkError
import com.ralritec.core.models.Popup
import com.ralritec.core.models.Result
import me.relex.photodraweeview.PhotoDraweeView

class PopupDialog : DialogFragment() {

    interface PopupListener {
        fun onPositiveAction(impressionId: String?)

        fun onNegativeAction()
    }

    /**
     * The ViewModel is scoped to the activity, so the factory, and therefore the location
     * argument, is used only when no PopupViewModel exists yet in that activity's store.
     */
    private val viewModel: PopupViewModel by activityViewModels {
        PopupViewModel.PopupViewModelFactory(arguments!!.getString(ARG_LOCATION))
    }

    private var listener: PopupListener? = null

    /**
     * Assigned in onViewCreated, and isActionAllowed compares against it, so that comparison only
     * works once the view has been created.
     */
    private lateinit var fallbackPopup: Popup

    private lateinit var closeButton: View

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A parent fragment that implements the listener takes precedence over the activity. If
        // neither implements it, button callbacks are silently skipped.
        val parent = parentFragment
        when {
            parent is PopupListener -> listener = parent
            context is PopupListener -> listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, R.style.RoundedPopUp)
        val impressionId = arguments?.getString(ARG_IMPRESSION_ID)
        val showingFromPrompt = !impressionId.isNullOrBlank()
        val activity = activity
        // The prompt impression is logged only on first creation, not after a restore, and only
        // when an impression id is present and the host is a BaseActivity.
        if (showingFromPrompt && savedInstanceState == null && activity is BaseActivity) {
            activity.logAction("SignupPromptPopup_$impressionId")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_popup, container, true)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clears the shared flag so the next showIfNotShowing call can add a popup again.
        isShowing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back presses and outside touches do not dismiss the popup, so it closes only through its
        // buttons.
        isCancelable = false

        val loadingView: LoadingView = view.findViewById(R.id.loading_view)
        val scrollView: NestedScrollView = view.findViewById(R.id.scroll_view)
        closeButton = view.findViewById(R.id.close_button)
        closeButton.setOnClickListener {
            dismiss()
        }

        fallbackPopup = arguments!!.getParcelable<Parcelable>(ARG_POPUP_DEFAULT)!! as Popup

        viewModel.result.observe(viewLifecycleOwner) { result: Result<Popup?, NetworkError> ->

            val isLoading = result is Result.Loading
            if (isLoading) {
                // 1: loading indicator shown
                loadingView.setMode(1)
                // The close button stays reachable while loading, even if it is hidden later for
                // the fallback popup.
                closeButton.visibility = View.VISIBLE
                return@observe
            }

            // 0: loading indicator hidden
            loadingView.setMode(0)
            scrollView.visibility = View.VISIBLE

            // Falls back for any non-Success result, such as an error, and also for a Success that
            // carries null data.
            val usingFallback =
                result !is Result.Success || result.data == null

            val popup =
                if (usingFallback) {
                    fallbackPopup
                } else {
                    (result as Result.Success).data as Popup
                }

            closeButton.visibility =
                if (isActionAllowed(popup)) View.VISIBLE else View.GONE

            // Recorded before the views are populated, once per emitted result.
            App.getInstance().authCache.markPopupShown(popup.id)

            populateViews(popup, view)
        }
    }

    fun showIfNotShowing(fragmentManager: FragmentManager) {
        // The flag is set right after commit, which runs asynchronously, so repeated calls before
        // the transaction executes are still skipped.
        if (!isShowing) {
            val ft = fragmentManager.beginTransaction()
            ft.add(this, null)
            ft.commit()

            isShowing = true
        }
    }

    private fun isActionAllowed(
        popup: Popup
    ): Boolean {
        // Only the fallback can be blocked, because server popups always pass. The unlock-lessons
        // instance passes false, so on its fallback the close button is hidden and the positive
        // button does not notify the listener. The impression instance passes true, so it always
        // allows the action.
        val isFallback = popup == fallbackPopup
        if (isFallback) {
            val forceNewUserAction = arguments!!.getBoolean(ARG_FORCE_ACTION)
            if (!forceNewUserAction) return false
        }

        return true
    }

    private fun populateViews(popup: Popup, view: View) {
        val iconImageView: PhotoDraweeView = view.findViewById(R.id.icon_image_view)
        when {
            // The image comes from the URL first, then from a non-zero resource id, and otherwise
            // the image view is hidden.
            popup.imageUrl != null -> iconImageView.setImageURI(popup.imageUrl)
            popup.imageRes != 0 -> iconImageView.setActualImageResource(popup.imageRes)
            else -> iconImageView.visibility = View.GONE
        }

        val titleTextView: TextView = view.findViewById(R.id.title_text_view)
        // A null title or message leaves whatever text the layout defines.
        if (popup.title != null) {
            titleTextView.text = popup.title
        }

        val descriptionTextView: TextView = view.findViewById(R.id.description_text_view)
        if (popup.message != null) {
            descriptionTextView.text = popup.message
        }

        val positiveActionButton: Button = view.findViewById(R.id.positive_action_button)
        if (popup.positiveLabel != null) {
            positiveActionButton.text = popup.positiveLabel
        }
        positiveActionButton.setOnClickListener {
            dismiss()

            // The dialog is dismissed first, then the listener gets the impression id, which is
            // null for the unlock-lessons instance.
            val ok = isActionAllowed(popup)
            if (ok) listener?.onPositiveAction(arguments?.getString(ARG_IMPRESSION_ID))
        }

        val negativeActionButton: Button = view.findViewById(R.id.negative_action_button)
        if (popup.negativeLabel != null) {
            negativeActionButton.text = popup.negativeLabel

            // This runs after the close-button visibility was set in the observer, so a negative
            // label always hides the close button.
            closeButton.visibility = View.GONE

            negativeActionButton.setOnClickListener {
                dismiss()

                listener?.onNegativeAction()
            }
        } else {
            negativeActionButton.visibility = View.GONE
        }
    }

    companion object {
        private var isShowing = false

        private const val ARG_LOCATION = "location"
        private const val ARG_FORCE_ACTION = "force_action"
        private const val ARG_POPUP_DEFAULT = "fallback_popup"
        private const val ARG_IMPRESSION_ID = "impression_id"

        private fun createInstance(
            location: String? = null,
            forceNewUserAction: Boolean = false,
            fallbackPopup: Popup,
            impressionId: String? = null
        ): PopupDialog {

            val args = bundleOf(
                ARG_LOCATION to location,
                ARG_FORCE_ACTION to forceNewUserAction,
                ARG_POPUP_DEFAULT to fallbackPopup,
                ARG_IMPRESSION_ID to impressionId
            )

            return PopupDialog().apply {
                arguments = args
            }
        }

        @JvmStatic
        fun newInstanceWithImpression(popup: Popup, impressionId: String?): PopupDialog =
            createInstance(forceNewUserAction = true, fallbackPopup = popup, impressionId = impressionId)

        @JvmStatic
        fun newUnlockLessonsInstance(fallbackPopup: Popup): PopupDialog =
            createInstance("unlock-lessons", fallbackPopup = fallbackPopup)
    }
}
