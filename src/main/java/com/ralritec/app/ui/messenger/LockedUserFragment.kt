/*
 * Shows only the static fragment_user_locked layout, inflated without attaching it to the
 * container, and adds no behaviour of its own.
 */
package com.ralritec.app.ui.messenger

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ralritec.R
import com.ralritec.app.ui.base.AppFragment

class LockedUserFragment : AppFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_user_locked, container, false)
    }
}
