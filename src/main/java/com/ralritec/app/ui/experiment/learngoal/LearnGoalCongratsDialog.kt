/*
 * Shows a congratulations dialog when a learning goal is reached, giving the goal duration in
 * whole minutes and running an optional callback from its button. The duration lives in the
 * fragment arguments, while the callback is held only in a field. A shared companion flag stops
 * show from adding a second dialog until onDismiss clears it. Creating the dialog also writes an
 * onboarding source version to the app's auth cache.
 */
package com.ralritec.app.ui.experiment.learngoal

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.facebook.drawee.view.SimpleDraweeView
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.chips.Feature
import me.relex.photodraweeview.PhotoDraweeView


class LearnGoalCongratsDialog private constructor(
    durationSeconds: Long,
    private val onActionCallback: (() -> Unit)?
) : DialogFragment() {

    /**
     * The fragment manager restores the dialog through this constructor: the duration comes back
     * from the arguments, the callback does not.
     */
    constructor() : this(0, null)

    init {
        // The init block runs for both constructors, so a restored instance first writes 0 here
        // before its saved arguments take over.
        arguments = Bundle().apply { putLong("durationSeconds", durationSeconds) }
    }

    /**
     * Read on each access; requireArguments throws if no arguments are set.
     */
    private val durationSeconds get() = requireArguments().getLong("durationSeconds")

    companion object {
        // One flag is shared by all instances, so an open dialog blocks show on any other;
        // JvmField exposes it to Java as a plain static field.
        @JvmField
        var isShowing = false

        // Always builds the dialog with a null callback.
        @JvmStatic
        fun create(durationSeconds: Long): LearnGoalCongratsDialog = newInstance(durationSeconds)

        fun newInstance(durationSeconds: Long, onActionCallback: (() -> Unit)? = null) = LearnGoalCongratsDialog(
            durationSeconds, onActionCallback
        )
    }

    fun show(fragmentManager: FragmentManager) {
        if (!isShowing) {
            val transaction = fragmentManager.beginTransaction()
            transaction.add(this, null)
            // commit runs later, but the flag is set at once, so calls made before the transaction
            // executes are also skipped.
            transaction.commit()

            isShowing = true
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Any configuration change, rotation included, closes the dialog instead of laying it out
        // again.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.RoundedPopUp)

        // The version depends on whether OnboardingV4 is available, and it is written on every
        // creation, recreation included.
        val onboardingVersion = if (App.getInstance().userSession.isFeatureAvailable(Feature.OnboardingV4)) 28 else 26
        App.getInstance().authCache.sourceVersion = onboardingVersion
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_learn_goal_congrats, container, true)

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        isShowing = false
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val scrollView = view.findViewById<NestedScrollView>(R.id.scroll_view)
        val iconImageView: SimpleDraweeView = view.findViewById<PhotoDraweeView>(R.id.icon_image_view)
        val titleTextView: TextView = view.findViewById(R.id.title_text_view)
        val descriptionTextView: TextView = view.findViewById(R.id.description_text_view)
        val actionButton = view.findViewById<Button>(R.id.action_button)

        scrollView.visibility = View.VISIBLE

        iconImageView.setActualImageResource(R.drawable.goal_reached)

        titleTextView.text = getString(R.string.learn_goal_congrats_dialog_title)

        // Integer division drops the remainder: 150 seconds shows as 2 minutes, and anything under
        // 60 shows as 0.
        val minutes = (durationSeconds) / 60
        descriptionTextView.text = getString(R.string.learn_goal_congrats_dialog_message, minutes)

        actionButton.text = getString(R.string.learn_goal_congrats_dialog_button_title)
        actionButton.setOnClickListener {
            dismiss()
            // After recreation through the no-argument constructor the callback is null, so the
            // button then only closes the dialog.
            onActionCallback?.invoke()
        }

    }

}
