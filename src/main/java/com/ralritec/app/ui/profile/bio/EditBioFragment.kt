/*
 * Lets the signed-in user edit their bio text and save it. A BioViewModel, built from a
 * ProfileRepository over ProfileApiService and the user id, supplies two results. The load result
 * fills the editor and switches the loading view between content, loading and error. The update
 * result drives a save dialog, posts profile events and leaves the screen. The save button sends
 * trimmed text to updateBio, retry calls loadDetails, and a counter tracks length on every edit.
 */
package com.ralritec.app.ui.profile.bio

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.viewModels
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.data.remote.RetroApiBuilder
import com.ralritec.app.data.remote.api.ProfileApiService
import com.ralritec.app.data.repository.ProfileRepository
import com.ralritec.app.ui.base.AppFragment
import com.ralritec.app.ui.common.actions.setOnSingleClickListener
import com.ralritec.app.ui.common.dialog.LoadingDialog
import com.ralritec.app.ui.common.dialog.MessageDialog
import com.ralritec.app.ui.common.widgets.BadgeUtils
import com.ralritec.app.views.AvatarDraweeView
import com.ralritec.app.views.ModAwareTextView
import com.ralritec.app.views.PostEditText
import com.ralritec.app.views.loading.LoadingView
import com.ralritec.core.models.Result
import app.courses.core.events.BioChangedEvent
import app.courses.common.events.ProfileRefreshEvent
import org.greenrobot.eventbus.EventBus
import java.util.Locale
import kotlin.random.Random

class EditBioFragment : AppFragment() {

    private lateinit var postEditText: PostEditText
    private lateinit var saveButton: Button
    private lateinit var writePageAvatarView: AvatarDraweeView
    private lateinit var charCounterTextView: TextView
    private lateinit var writePageUserNameTextView: ModAwareTextView
    private lateinit var saveLoading: LoadingDialog
    private lateinit var loadingView: LoadingView
    private lateinit var contentGroup: Group

    /**
     * Created lazily on first access and scoped to the fragment; the user id is read at that
     * moment.
     */
    private val viewModel by viewModels<BioViewModel> {
        BioViewModel.Factory(
            ProfileRepository(
                RetroApiBuilder.getClient(
                    "https://api2.service.example/v2/userinfo/",
                    true
                ).create(ProfileApiService::class.java)
            ),
            App.getInstance().userManager.userId
        )
    }

    /**
     * Refreshing content also reopens the keyboard on the editor.
     */
    override fun refreshContent() {
        super.refreshContent()
        showKeyboard()
    }

    override fun shouldShowToolbar(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleRes(R.string.title_edit_bio)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit_bio, container, false)
        initViews(view)
        return view
    }

    override fun onPause() {
        super.onPause()
        
        // Tracking is paused while the fragment is not in front and resumed in onResume.
        mainActivity.pauseTracking()
    }

    override fun onResume() {
        super.onResume()
        
        mainActivity.resumeTracking()
    }

    private fun initViews(view: View) {
        loadingView = view.findViewById(R.id.loading_view)
        contentGroup = view.findViewById(R.id.content_group)
        postEditText = view.findViewById(R.id.post_edit_text)
        saveButton = view.findViewById(R.id.save_button)
        writePageAvatarView = view.findViewById(R.id.write_page_avatar_view)
        charCounterTextView = view.findViewById(R.id.char_counter_text_view)
        writePageUserNameTextView = view.findViewById(R.id.write_page_user_name_text_view)
        // A single dialog instance is reused for every save attempt.
        saveLoading = LoadingDialog()

        saveButton.setOnSingleClickListener {
            // trim { it <= ' ' } strips leading and trailing spaces and control characters, e.g. "
            // hi\n" becomes "hi".
            viewModel.updateBio(postEditText.text.toString().trim { it <= ' ' })
        }
        loadingView.setErrorRes(R.string.error_unknown_text)
        loadingView.setOnRetryListener { viewModel.loadDetails() }
        app.userManager.let {
            writePageAvatarView.setUser(it.profile)
            writePageAvatarView.setImageURI(it.avatarUrl)
            writePageUserNameTextView.text = BadgeUtils.getBadgedName(context, it.userName, it.badge)
        }
        val bioHints = resources.getStringArray(R.array.overview_bio_hints_array)
        // Picks a random hint each time the view is built; Random.nextInt throws if the array is
        // empty.
        postEditText.setHint(bioHints[Random.nextInt(bioHints.size)])
        postEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every edit, including text set from loaded data, so the counter stays in
                // step with the field.
                updateCharCounter(s.toString())
            }

            override fun afterTextChanged(s: Editable?) { }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are attached after onCreateView has run initViews, so every view they touch
        // already exists.
        observeViewModel()
    }

    private fun observeViewModel() {
        // Loading view modes: 0 content, 1 loading, 2 error
        viewModel.getLoadResult().observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Success -> result.data?.let { res ->
                    val bio = res.bio ?: ""
                    // A null bio is shown as empty, and the cursor goes to the end of the loaded
                    // text.
                    postEditText.setTextWithTags(bio)
                    postEditText.setSelection(bio.length)
                    updateCharCounter(bio)
                    loadingView.setMode(0)
                    contentGroup.visibility = View.VISIBLE
                    showKeyboard()
                }
                is Result.Loading -> {
                    loadingView.setMode(1)
                    contentGroup.visibility = View.GONE
                }
                is Result.Error -> {
                    loadingView.setMode(2)
                    contentGroup.visibility = View.GONE
                }
            }
            // Re-measures the group after its visibility changes in any branch.
            contentGroup.requestLayout()
        }
        viewModel.getUpdateResult().observe(viewLifecycleOwner) { result ->
            when (result) {
                is Result.Success -> result.data.let { res ->
                    notifyBioChanged(res?.bio)
                    saveLoading.dismiss()
                    clearBackStack()
                }
                is Result.Loading -> saveLoading.showDialog(childFragmentManager)
                is Result.Error -> {
                    // The typed text stays in the editor, so the user can press save again.
                    MessageDialog.showUnknownError(context, childFragmentManager)
                    saveLoading.dismiss()
                }
            }
            contentGroup.requestLayout()
        }
    }

    private fun updateCharCounter(text: String) {
        // Shows the current length against the resource maximum, e.g. a 12-character bio shows "12
        // / " followed by that limit; Locale.ROOT keeps the digits ASCII.
        charCounterTextView.text =
            String.format(
                Locale.ROOT,
                "%d / %d",
                text.length,
                resources.getInteger(R.integer.bio_input_chars_max)
            )
    }

    private fun showKeyboard() {
        // Waits 200 ms before opening the keyboard; the no-argument Handler posts to the calling
        // thread's looper.
        Handler().postDelayed({ app.showKeyboard(postEditText) }, 200)
    }

    private fun notifyBioChanged(bio: String?) {
        // ProfileRefreshEvent is posted first, then BioChangedEvent with a null bio turned into
        // "".
        EventBus.getDefault().run {
            post(ProfileRefreshEvent())
            post(BioChangedEvent(bio ?: ""))
        }
    }
}
