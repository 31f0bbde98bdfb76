/*
 * Shows or hides every item of a menu except one given item, whose visibility is left as it was.
 */
@file:JvmName("MenuUtils")

package com.ralritec.app.ui.common.actions

import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment

fun Fragment.setMenuItemsVisibility(menu: Menu, exception: MenuItem, visible: Boolean) {
	for (i in 0 until menu.size()) {
		val item = menu.getItem(i)
		// Items are compared with equality against the exception.
		if (item != exception) item.isVisible = visible
	}
}
