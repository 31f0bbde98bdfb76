package com.ralritec.app.ui.learn;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.core.models.Module;

import d.b.a.c_2;
import d.b.a.d_2;

/**
 * Builds the module hint anchored on the module icon and hands it the listener that records the
 * tap.
 */
class ModuleTargetRunnable implements Runnable {
    final CourseFragment courseFragment;
    final Module module;

    ModuleTargetRunnable(CourseFragment fragment, Module module) {
        courseFragment = fragment;
        this.module = module;
    }

    @Override
    public void run() {
        RecyclerView.ViewHolder vh = courseFragment.recyclerView.b0(0);
        // If no view holder is found or the view is inactive, nothing is shown. The clicked flag
        // stays unset, so a later load tries again.
        if (vh == null || !courseFragment.isViewActive()) {
            return;
        }

        FragmentActivity activity = courseFragment.getActivity();
        c_2 builder = c_2.j(vh.itemView.findViewById(R.id.module_icon), courseFragment.getResources().getString(R.string.discover_module_title), courseFragment.getResources().getString(R.string.discover_module_text));
        builder.m(R.color.app_accent_color);
        builder.l(0.96F);
        builder.r(false);
        builder.u(true);
        builder.g(true);
        // Tablets get a larger value than phones.
        builder.q(courseFragment.getApp().isTablet() ? 66 : 44);
        // Kept on the fragment so grid span changes can act on the shown hint.
        courseFragment.tapTargetView = d_2.w(
                activity, builder, new ModuleTargetListener(this));
    }
}
