/*
 * Inflates a fixed error layout into a frame and switches its title, message and action button
 * between preset error states; callers attach the button's click handler separately through
 * setErrorAction.
 */
package com.ralritec.app.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.ralritec.R

class ErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    val root: View = View.inflate(context, R.layout.view_error, this)
    private val titleView: TextView = root.findViewById(R.id.error_view_title)
    private val messageView: TextView = root.findViewById(R.id.error_view_message)
    private val actionButton: Button = root.findViewById(R.id.error_view_action)

    fun showNoConnection() {
        // Only the title and message are changed here; the action button keeps whatever visibility
        // it had.
        titleView.visibility = GONE
        messageView.visibility = VISIBLE
        messageView.setText(R.string.error_no_connection_message)
    }

    fun showUnknownError() {
        titleView.visibility = VISIBLE
        messageView.visibility = VISIBLE
        titleView.setText(R.string.error_unknown_title)
        messageView.setText(R.string.error_unknown_text)
    }

    fun showUserBlocked() {
        // The button is hidden, and none of these methods sets it visible again.
        actionButton.visibility = GONE
        titleView.visibility = GONE
        messageView.visibility = VISIBLE
        messageView.setText(R.string.profile_user_blocked)
    }

    fun setErrorAction(call: () -> Unit) {
        actionButton.setOnClickListener(ErrorActionListener(call))
    }
}
