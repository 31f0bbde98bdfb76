/*
 * Screen for linking an outside account by username, set up by a "service" argument that must be
 * "FreeCodeCamp" or "LinkedIn". onCreateView applies that service's branding. For LinkedIn it also
 * stores a URL prefix in the view model and keeps that prefix in the input field. The connect
 * button hands the raw text to UrlConnectViewModel.submitUsername. onActivityCreated observes the
 * view model's results and turns Loading, Success and each ConnectError into a loading dialog,
 * message dialogs or an input error. On success it also posts ConnectionsUpdateEvent(true) on the
 * default EventBus.
 */
package com.ralritec.app.ui.accounts

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import app.courses.core.events.ConnectionsUpdateEvent
import app.courses.core.extensions.exhaustive
import com.google.android.material.textfield.TextInputLayout
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.dialog.LoadingDialog
import com.ralritec.app.ui.common.dialog.MessageDialog
import com.ralritec.app.ui.common.navigation.Destination
import com.ralritec.app.ui.common.navigation.SimpleDestination
import com.ralritec.core.models.Result
import org.greenrobot.eventbus.EventBus

class UrlConnectAccountFragment : AppFragment() {


    /**
     * The factory hands the service argument to the view model. The !! throws if the fragment was
     * built without that argument, which newInstance always supplies.
     */
    private val viewModel by viewModels<UrlConnectViewModel> { UrlConnectViewModel.Factory(arguments?.getString("service")!!) }

    private lateinit var usernameInputLayout: TextInputLayout
    private lateinit var usernameEditText: EditText
    private lateinit var connectLoading: LoadingDialog


    companion object {
        @JvmStatic
        fun newInstance(service: String): Destination {
            // Builds a navigation destination for this fragment, with the service in its arguments
            // and FLAG_ACTIVITY_NO_HISTORY set on it.
            val dest = SimpleDestination.of(UrlConnectAccountFragment::class.java)
            dest.withArgs(bundleOf("service" to service))
            dest.withFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            return dest
        }
    }

    /**
     * This observer touches connectLoading and usernameInputLayout. It depends on onCreateView
     * having run first, which it does before onActivityCreated.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) = super.onActivityCreated(savedInstanceState).also {
        viewModel.results.observe(viewLifecycleOwner){ result ->
            when(result){
                is Result.Success ->{
                    connectLoading.dismiss()
                    MessageDialog.createWithOptions(context,
                            R.string.url_connect_account_success_title,
                            R.string.url_connect_account_success_message,
                            R.string.action_ok, -1, object : MessageDialog.ResultListener {
                        override fun onResult(result: Int) {
                            // Whichever option closes the success dialog, the result is ignored
                            // and the back stack is cleared.
                            clearBackStack()
                        }
                    }).showDialog(childFragmentManager)

                    EventBus.getDefault().post(ConnectionsUpdateEvent(true))
                }

                is Result.Error -> {
                    connectLoading.dismiss()
                    when(result.error){
                        ConnectError.EMPTY_USERNAME -> {
                            // A single space puts the layout into its error state while showing no
                            // readable message.
                            usernameInputLayout.error = " "
                        }
                        ConnectError.USER_NOT_FOUND ->{
                            MessageDialog.create(context,
                                    R.string.url_connect_account_incorrect_user_title,
                                    R.string.url_connect_account_incorrect_user_message,
                                    R.string.action_ok).showDialog(childFragmentManager)
                        }
                        ConnectError.ACCOUNT_CONFLICT ->{
                            MessageDialog.create(context,
                                    R.string.url_connect_account_existing_username_title,
                                    R.string.error_social_conflict,
                                    R.string.action_ok).showDialog(childFragmentManager)
                        }
                        ConnectError.UNDEFINED ->{
                            // Every failure that is not classified is shown as a no-connection
                            // error.
                            MessageDialog.showNoConnectionError(context, childFragmentManager)
                        }
                    }.exhaustive
                }

                is Result.Loading ->{
                    connectLoading.showDialog(childFragmentManager)
                }
            }.exhaustive
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.adaptive_fragment_url_connect_account, container, false) as ViewGroup

        // Unknown service values reach the else branch below and throw IllegalArgumentException,
        // so the screen cannot be built for them.
        val service = arguments?.getString("service")!!

        usernameInputLayout = rootView.findViewById(R.id.username_input_layout)
        usernameEditText = rootView.findViewById(R.id.username_edit_text)
        connectLoading = LoadingDialog()

        val backgroundLayout = rootView.findViewById<ViewGroup>(R.id.background_layout)
        val logoImageView = rootView.findViewById<ImageView>(R.id.logo_image_view)
        val titleTextView = rootView.findViewById<TextView>(R.id.title_text_view)
        val descriptionTextView = rootView.findViewById<TextView>(R.id.description_text_view)

        val titleRes: Int
        val descriptionRes: Int
        val logoRes: Int
        val backgroundRes: Int
        // Each service chooses its title, description, logo and background colour. FreeCodeCamp
        // sets a username hint. LinkedIn disables the hint and uses a URL prefix instead.
        when(service) {
            "FreeCodeCamp" -> {
                titleRes = R.string.fcc_title
                descriptionRes = R.string.fcc_description
                logoRes = R.drawable.fcc_logo
                backgroundRes = R.color.fcc_background_color
                usernameInputLayout.hint = getString(R.string.fcc_username_hint)
            }
            "LinkedIn" -> {
                titleRes = R.string.linkedin_title
                descriptionRes = R.string.linkedin_description
                logoRes = R.drawable.linkedin_logo
                backgroundRes = R.color.linkedin_background_color
                usernameInputLayout.isHintEnabled = false
                // This must be set before the prefix block below reads it. The view model keeps it
                // so submitUsername can cut it off the typed text.
                viewModel.prefix = getString(R.string.linkedin_url_prefix)
            }
            else ->{
                throw IllegalArgumentException()
            }
        }

        backgroundLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), backgroundRes))
        logoImageView.setImageResource(logoRes)
        titleTextView.setText(titleRes)
        descriptionTextView.setText(descriptionRes)

        // Only LinkedIn has a prefix. The field starts out holding just the prefix, with the
        // cursor at its end. The watcher then restores the prefix whenever an edit removes it.
        viewModel.prefix?.let {prefix ->
            usernameEditText.setText(prefix)
            Selection.setSelection(usernameEditText.text, usernameEditText.text.length)
            usernameEditText.addTextChangedListener(UsernameWatcher(prefix, this))
        }

        rootView.findViewById<View>(R.id.skip_button).setOnClickListener {
            clearBackStack()
        }

        rootView.findViewById<View>(R.id.connect_button).setOnClickListener {
            // Sends the full text, prefix included; the view model removes the prefix before
            // checking the name.
            viewModel.submitUsername(usernameEditText.text.toString())
        }

        return rootView
    }

    override fun onDestroyView() = super.onDestroyView().also {

    }

    // Puts the prefix back when the user edits it away
    private class UsernameWatcher(private val prefix: String, private val fragment: UrlConnectAccountFragment) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        /**
         * Calling setText here fires this watcher again. On that second pass the text contains the
         * prefix, so the watcher does nothing and no loop forms.
         */
        override fun afterTextChanged(s: Editable?) {
            if (!s.toString().contains(prefix)) {
                fragment.usernameEditText.setText(prefix)
                Selection.setSelection(fragment.usernameEditText.text, fragment.usernameEditText.text.length)
            }
        }
    }

    /**
     * Navigation is blocked only when the device is not a tablet.
     */
    override fun isBlockingNavigation() = app.isTabletDevice.not()

    override fun shouldShowToolbar() = false

    override fun allowsSkip() = false
}
