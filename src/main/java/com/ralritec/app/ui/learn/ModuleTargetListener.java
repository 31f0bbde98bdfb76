package com.ralritec.app.ui.learn;

import d.b.a.d_2;

class ModuleTargetListener extends d_2.m {
    final ModuleTargetRunnable runnable;

    ModuleTargetListener(ModuleTargetRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void c(d_2 view) {
        super.c(view);
        // Stores the flag read by showModuleTarget so the hint is not shown again, then opens the
        // highlighted module.
        runnable.courseFragment.getApp().getSettings().putBoolean("module_target_clicked", true);
        runnable.courseFragment.onModuleClick(runnable.module, runnable.courseFragment.getCourseSession().getCourseProgress().getModuleState(runnable.module.getId()));
    }

    @Override
    public void d(d_2 view, boolean userInitiated) {
        super.d(view, userInitiated);
        // Drops the fragment's reference so onGridSpanChanged stops acting on this view.
        runnable.courseFragment.tapTargetView = null;
    }
}
