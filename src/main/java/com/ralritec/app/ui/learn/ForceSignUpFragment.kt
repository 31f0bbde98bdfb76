/*
 * Shows a sign-up prompt whose one button opens registration with the source tag
 * OnboardingFinishForced. The screen reports itself as not skippable and claims every back press.
 */
package com.ralritec.app.ui.learn

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ralritec.R
import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.ui.base.AppFragment

class ForceSignUpFragment : AppFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_force_sign_up, container, false)

        // Requires the host activity to be a BaseActivity.
        view.findViewById<Button>(R.id.positive_button).setOnClickListener(View.OnClickListener {
            (activity as BaseActivity).openRegister("OnboardingFinishForced")
        })

        return view
    }

    /**
     * Tells AppFragment that this screen may not be skipped.
     */
    override fun allowsSkip(): Boolean {
        return false
    }

    override fun getImpressionKey(): String {
        return "SignupForcedPromptPage"
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Returns true on every back press, reporting it as handled here.
     */
    override fun onBackPressed(): Boolean {
        return true
    }
}
