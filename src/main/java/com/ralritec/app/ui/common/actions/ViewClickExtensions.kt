/*
 * Puts a SingleClickListener on a view, which by default ignores repeat clicks within one second.
 */
package com.ralritec.app.ui.common.actions

import android.view.View

fun View.setOnSingleClickListener(delay: Int = 1_000, onSingleClick: (View) -> Unit) {
	setOnClickListener(SingleClickListener(delay) { onSingleClick(it) })
}
