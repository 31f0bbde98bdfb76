/*
 * Shows the launcher screen and hands the start-up decision to LauncherViewModel, then finishes
 * once the view model picks either a target screen or deep-link handling.
 */
package com.ralritec.app.ui.launcher

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.activity.viewModels
import com.ralritec.R
import com.ralritec.app.ui.base.BaseActivity
import com.ralritec.app.ui.notifications.DeepLinkHandler

class LauncherActivity : BaseActivity() {

    private val viewModel: LauncherViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            WebView(this) // created before super.onCreate; the instance itself is not kept
        }
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Launcher)
        val isTaskRoot = isTaskRoot

        // Task-root status decides in the view model whether a target screen is chosen or the
        // intent is handled as a deep link.
        viewModel.start(isTaskRoot, intent)

        viewModel.launchTargets.observe(this) {
            openActivity(it)
            finish()
        }

        viewModel.deepLinkEvents.observe(this) {
            // Drops the Intent that the view model stored in the data store, then routes the deep
            // link through the home activity when one exists and through this activity otherwise.
            app.dataStore.remove(Intent::class.java)
            val activity = if (app.getHomeActivity() != null) app.getHomeActivity() else this
            DeepLinkHandler(activity).handleIntent(intent)
            finish()
        }
    }
}
