/*
 * Shows a full-screen, non-cancelable dialog that offers to continue or end a lesson, with texts
 * chosen by a variant number. The constructor stores the variant in the arguments and the listener
 * as the target fragment, and the getters read them back from there. A shared isShowing flag, set
 * by showDialog and cleared in onDismiss, keeps a second dialog from being added while one is up.
 * Each view creation looks up the views, wires both buttons to the listener and applies the
 * variant.
 */
package com.ralritec.app.ui.learn

import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.ralritec.R
import com.ralritec.app.App
import com.ralritec.app.ui.base.BaseActivity

class LessonQuitDialogFragment(variant: Int, clickListener: ClickListener?) :
    DialogFragment() {

    /**
     * The fragment manager restores the dialog through this constructor: the variant comes back
     * from the arguments and the listener, a fragment of the same manager, as the target fragment.
     */
    constructor() : this(0, null)

    /**
     * Runs for every constructor, so the no-argument one writes variant 0 and a null target.
     */
    init {
        arguments = Bundle().apply { putInt("variant", variant) }
        setTargetFragment(clickListener as Fragment?, 0)
    }

    private val variant get() = requireArguments().getInt("variant")
    /**
     * Cast on each access, so the target fragment must implement ClickListener.
     */
    val clickListener get() = targetFragment as ClickListener

    private var iconImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var descTextView: TextView? = null
    private var waitButton: Button? = null
    private var endButton: Button? = null

    companion object Factory {
        @JvmStatic
        fun newInstance(variant: Int, clickListener: ClickListener): LessonQuitDialogFragment {
            return LessonQuitDialogFragment(variant, clickListener)
        }

        /**
         * Lives in the companion, so it is shared by every instance of the dialog in the process
         * rather than kept per fragment.
         */
        @JvmField
        var isShowing = false
    }

    /**
     * All three versions set the same quit image and differ only in their string resources.
     */
    private fun applyVersion1() {
        iconImageView?.setImageResource(R.drawable.img_quit_prompt_version_1)
        titleTextView?.setText(R.string.lesson_quit_dialog_title_text_version_1)
        descTextView?.setText(R.string.lesson_quit_dialog_desc_text_version_1)
        waitButton?.setText(R.string.lesson_quit_dialog_button_text_1_version_1)
        endButton?.setText(R.string.lesson_quit_dialog_button_text_2_version_1)
    }

    private fun applyVersion2() {
        iconImageView?.setImageResource(R.drawable.img_quit_prompt_version_1)
        titleTextView?.setText(R.string.lesson_quit_dialog_title_text_version_2)
        descTextView?.setText(R.string.lesson_quit_dialog_desc_text_version_2)
        waitButton?.setText(R.string.lesson_quit_dialog_button_text_1_version_2)
        endButton?.setText(R.string.lesson_quit_dialog_button_text_2_version_2)
    }

    private fun applyVersion3() {
        iconImageView?.setImageResource(R.drawable.img_quit_prompt_version_1)
        titleTextView?.setText(R.string.lesson_quit_dialog_title_text_version_3)
        descTextView?.setText(R.string.lesson_quit_dialog_desc_text_version_3)
        waitButton?.setText(R.string.lesson_quit_dialog_button_text_1_version_3)
        endButton?.setText(R.string.lesson_quit_dialog_button_text_2_version_3)
    }

    fun applyVariant() {
        // Variants other than 1, 2 or 3, such as the 0 from the no-argument constructor, leave the
        // texts from the layout unchanged.
        when (variant) {
            1 -> applyVersion1()
            2 -> applyVersion2()
            3 -> applyVersion3()
        }
    }

    fun showDialog(fm: FragmentManager) {
        // isShowing is checked before adding and set right after, so a second call, even on
        // another instance, does nothing until onDismiss clears the flag.
        if (!isShowing) {
            val fragmentTransaction = fm.beginTransaction()
            fragmentTransaction.add(this, null)
            // commitAllowingStateLoss lets the dialog be added even after the activity state has
            // been saved, at the cost that the add can be lost on restore.
            fragmentTransaction.commitAllowingStateLoss()
            isShowing = true
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Window animations are set here, once the dialog's window exists.
        dialog?.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Detaching and re-attaching the fragment destroys and rebuilds its view, so onCreateView
        // and onViewCreated run again and the variant texts are applied to the new views.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
            newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
        ) {
            try {
                val transaction = fragmentManager!!.beginTransaction()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    transaction.setReorderingAllowed(false)
                }
                transaction.detach(this)
                transaction.attach(this)
                transaction.commit()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Logs quit_lesson each time the fragment is created, through a cast that requires a
     * BaseActivity host.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as BaseActivity).logAction("quit_lesson")
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside touches do not close the dialog; in this class only the two
        // buttons dismiss it.
        isCancelable = false
        return inflater.inflate(R.layout.fragment_lesson_quit_dialog, parent, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clearing the shared flag here lets showDialog add a dialog again.
        isShowing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        iconImageView = view.findViewById(R.id.lesson_quit_icon_image_view)
        titleTextView = view.findViewById(R.id.lesson_quit_title_text_view)
        descTextView = view.findViewById(R.id.lesson_quit_desc_text_view)
        waitButton = view.findViewById(R.id.lesson_quit_wait_button)
        endButton = view.findViewById(R.id.lesson_quit_end_button)

        view.findViewById<Button>(R.id.lesson_quit_wait_button).setOnClickListener {
            App.getInstance().getAnalyticsTracker().trackAction("lesson-quit-continue")
            clickListener.onContinue()
            dismiss()
        }

        view.findViewById<Button>(R.id.lesson_quit_end_button).setOnClickListener {
            App.getInstance().getAnalyticsTracker().trackAction("lesson-quit-end")
            clickListener.onEnd()
            // Unlike the continue button, which dismisses at once, ending dismisses 200 ms after
            // onEnd is called.
            Handler().postDelayed({ dismiss() }, 200)
        }

        applyVariant()
    }

    interface ClickListener {
        fun onContinue()
        fun onEnd()
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogTheme
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
