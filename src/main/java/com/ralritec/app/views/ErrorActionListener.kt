package com.ralritec.app.views

/**
 * Adapts a Kotlin lambda to a click listener, running it on every click.
 */
internal class ErrorActionListener constructor(private val call: () -> Unit) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {
         call()
    }
}
