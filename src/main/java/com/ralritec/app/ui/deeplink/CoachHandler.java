/*
 * Routes a coach deep link. When the code-coach level is unlocked, a numeric second path segment
 * opens the judge tab screen for that task with an empty task name, and anything else opens the
 * task list. When the level is locked, only the locked toast is shown.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.judge.JudgeTabFragment;
import com.ralritec.app.ui.judge.LearnJudgeTasksFragment;
import app.bundle.BundleBuilder;
import com.ralritec.core.models.AppUnlockLevel;

import java.util.List;

public class CoachHandler extends PlaygroundHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        if (activity.getApp().getLessonProgressManager().isLevelUnlocked(AppUnlockLevel.CODE_COACH)) {
            if (pathSegments.size() > 1) {
                int taskId = 0;
                try {
                    // Non-numeric text leaves taskId at 0, so coach/abc falls through to the task
                    // list.
                    taskId = Integer.valueOf(pathSegments.get(1).trim());
                } catch (NumberFormatException e) { }
                if (taskId != 0) {
                    BundleBuilder bundleBuilder = new BundleBuilder();
                    bundleBuilder.putInt("task_id", taskId);
                    bundleBuilder.putString("task_name", "");
                    activity.openFragmentWithArgs(JudgeTabFragment.class, bundleBuilder.getBundle());
                    return true;
                }
            }
            activity.openFragment(LearnJudgeTasksFragment.class);
        } else {
            activity.showLockedToast();
        }
        // Every branch, the locked one included, reports the link as handled.
        return true;
    }
}
