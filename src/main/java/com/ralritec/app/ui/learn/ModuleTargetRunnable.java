/*
 * Shows a tap target hint on the first list row's module icon in a CourseFragment, using the
 * accent color and a shadow, and stores the shown view in the fragment so it can be dismissed
 * later. ModuleTargetListener receives its tap and dismissal callbacks.
 */
package com.ralritec.app.ui.learn;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.core.models.Module;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

class ModuleTargetRunnable implements Runnable {
    final CourseFragment courseFragment;
    final Module module;

    ModuleTargetRunnable(CourseFragment fragment, Module module) {
        courseFragment = fragment;
        this.module = module;
    }

    @Override
    public void run() {
        RecyclerView.ViewHolder vh = courseFragment.recyclerView.findViewHolderForAdapterPosition(0);
        // Runs later from a post, so it checks that row 0 is bound and the view is still active;
        // otherwise it returns without showing anything.
        if (vh == null || !courseFragment.isViewActive()) {
            return;
        }

        FragmentActivity activity = courseFragment.getActivity();
        TapTarget builder = TapTarget.forView(vh.itemView.findViewById(R.id.module_icon), courseFragment.getResources().getString(R.string.discover_module_title), courseFragment.getResources().getString(R.string.discover_module_text));
        builder.outerCircleColor(R.color.app_accent_color);
        builder.outerCircleAlpha(0.96F);
        builder.tintTarget(false);
        builder.transparentTarget(true);
        builder.drawShadow(true);
        // The target radius is 66 on tablet devices and 44 otherwise.
        builder.targetRadius(courseFragment.getApp().isTabletDevice() ? 66 : 44);
        courseFragment.tapTargetView = TapTargetView.showFor(
                activity, builder, new ModuleTargetListener(this));
    }
}
