/*
 * Routes learn, course and courses links by segment 1, trying in order a collection id, a numeric
 * lesson id and then a course alias. Whatever does not resolve ends on the learn start screen, so
 * every path returns true.
 */
package com.ralritec.app.ui.deeplink;

import com.ralritec.app.ui.HomeActivity;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.learn.CollectionFragment;
import com.ralritec.app.ui.learn.CourseFragment;
import com.ralritec.app.ui.learn.CourseLessonTabFragment;
import com.ralritec.app.ui.learn.LearnFragment;
import com.ralritec.app.ui.learn.LessonFragment;
import app.bundle.BundleBuilder;
import com.ralritec.core.models.CourseInfo;

import java.util.List;

public class LearnRouteHandler implements DeepLinkHandler {

    @Override
    public boolean handle(List<String> pathSegments, BaseActivity activity) {
        if (pathSegments.size() > 1) {
            // learn/collection/7 opens CollectionFragment with collection_id 7. A missing or zero
            // id falls through to the checks below, where the word collection is tried as a lesson
            // id and then as a course alias.
            if (pathSegments.get(1).toLowerCase().equals("collection")) {
                int id = DeepLinkRouter.parseSegmentId(pathSegments, 2);
                if (id != 0) {
                    BundleBuilder bundleBuilder = new BundleBuilder();
                    bundleBuilder.putInt("collection_id", id);
                    activity.openFragmentWithArgs(CollectionFragment.class, bundleBuilder.getBundle());
                    return true;
                }
            }

            // learn/55 opens lesson 55 directly, with no course.
            int lessonId = DeepLinkRouter.parseSegmentId(pathSegments, 1);
            if (lessonId > 0) {
                BundleBuilder bundleBuilder = new BundleBuilder();
                bundleBuilder.putInt("lesson_id", lessonId);
                activity.openFragmentWithArgs(LessonFragment.class, bundleBuilder.getBundle());
                return true;
            }

            // The segment is looked up as a course alias exactly as written, without lower-casing;
            // null means no course matched.
            CourseInfo course = activity.getApp().getAdManager().findCourseByAlias(pathSegments.get(1));
            if (course != null) {
                // A positive segment 2 opens that lesson in the course lesson tabs, so
                // learn/abc/12 with course abc opens lesson 12. Otherwise the course itself opens.
                if (pathSegments.size() > 2) {
                    int subLessonId = DeepLinkRouter.parseSegmentId(pathSegments, 2);
                    if (subLessonId > 0) {
                        BundleBuilder bundleBuilder = new BundleBuilder();
                        bundleBuilder.putInt("lesson_id", subLessonId);
                        activity.openFragmentWithArgs(CourseLessonTabFragment.class, bundleBuilder.getBundle());
                        return true;
                    }
                }

                // Inside HomeActivity, start tab 0 is selected before the course fragment is
                // opened on top.
                if (activity instanceof HomeActivity)
                    ((HomeActivity) activity).selectStartTab(0);
                activity.openFragmentWithArgs(CourseFragment.class, CourseFragment.createArgsWithName(course.getId(), course.getName()));
                return true;
            }
        }

        if (activity instanceof HomeActivity) {
            ((HomeActivity) activity).openStartTab(0);
        } else {
            activity.openFragment(LearnFragment.class);
        }
        return true;
    }
}
