/*
 * Handles the module hint's callbacks: a tap on the target stores module_target_clicked and opens
 * the module as a normal module tap would, and any dismissal clears the fragment's tapTargetView.
 */
package com.ralritec.app.ui.learn;

import com.getkeepsafe.taptargetview.TapTargetView;

class ModuleTargetListener extends TapTargetView.Listener {
    final ModuleTargetRunnable runnable;

    ModuleTargetListener(ModuleTargetRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onTargetClick(TapTargetView view) {
        super.onTargetClick(view);
        runnable.courseFragment.getApp().getSettings().putBoolean("module_target_clicked", true);
        runnable.courseFragment.onModuleClick(runnable.module, runnable.courseFragment.getCourseSession().getProgressTracker().getModuleState(runnable.module.getId()));
    }

    @Override
    public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
        super.onTargetDismissed(view, userInitiated);
        runnable.courseFragment.tapTargetView = null;
    }
}
