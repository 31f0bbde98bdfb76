/*
 * Shared base for lesson factory screens. It looks up a course's language, submits a lesson to
 * "Factory/SaveLesson" with status 1, and shows a success or retry dialog. It also supplies an
 * arguments bundle that is never null. isUploading is cleared when the response arrives.
 */
package com.ralritec.app.ui.factory.lesson;

import android.os.Bundle;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;

import java.util.List;

public class LessonFactoryBaseFragment extends AppFragment {
    protected boolean isUploading;

    /**
     * courseId is used directly as an index into the factory course list. The result is null when
     * courseId is not below the list size.
     */
    protected String getCourseLanguage(int courseId) {
        List<CourseInfo> list = getApp().getAdManager().getLessonFactoryCourses();
        
        if (courseId < list.size()) {
            return list.get(courseId).getLanguage();
        }
        else
            return null;
    }

    /**
     * A lesson with an id and a nonzero status is submitted as a new copy whose ancestor is the
     * old id. The status is saved after that step and then set to 1. On failure the saved status
     * is restored before the retry dialog. A retry sees id 0 and skips the conversion.
     */
    protected void uploadLesson(UserLesson lesson) {
        if (lesson.getId() > 0 && lesson.getStatus() != 0) {
            lesson.setAncestorId(lesson.getId());
            lesson.setId(0);
        }
        int previousStatus = lesson.getStatus();
        lesson.setStatus(1);
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.showDialog(getChildFragmentManager());
        int[] arr = new int[lesson.getRelevantLessons() == null ? 0 : lesson.getRelevantLessons().size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = lesson.getRelevantLessons().get(i).getId();
        }
        getApp().getWebService().request(GetItemResult.class, "Factory/SaveLesson",
                ParamMap.create().add("lesson", lesson).add("relevantLessons", arr),
                result -> {
                    loadingDialog.dismiss();
                    // Cleared on any response, success or failure.
                    isUploading = false;
                    if (result.isSuccessful()) {
                        showUploadSuccessDialog();
                    }
                    else {
                        lesson.setStatus(previousStatus);
                        showUploadErrorDialog(lesson);
                    }
                });
    }

    public void showUploadSuccessDialog() {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(getString(R.string.factory_success_popup_title));
        builder.setMessage(getString(R.string.factory_success_popup_message));
        builder.setPositiveButton(R.string.action_ok);
        builder.setCancelable(true);
        // The listener ignores the result, so any way of closing the dialog passes
        // LessonFactoryFragment and SubmittedLessonsFragment to clearAndNavigateDelayed.
        builder.setListener(result -> clearAndNavigateDelayed(new Class[]{LessonFactoryFragment.class}, SubmittedLessonsFragment.class, null));
        MessageDialog dialog = builder.create();
        dialog.show(getChildFragmentManager(), null);
    }

    public void showUploadErrorDialog(UserLesson lesson) {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.lf_unsuccessful_submit);
        builder.setMessage(R.string.error_unknown_text);
        builder.setPositiveButton(R.string.action_retry);
        builder.setCancelable(true);
        // Only the positive result (-1) retries, with the same lesson object and its restored
        // status.
        builder.setListener(result -> {
            if (result == -1) {
                uploadLesson(lesson);
            }
        });
        MessageDialog dialog = builder.create();
        dialog.show(getChildFragmentManager(), null);

    }

    /**
     * When there are no arguments, a new detached bundle is returned, so anything written into it
     * is not kept on the fragment.
     */
    protected Bundle getArgsOrEmpty() {
        if (getArguments() != null) return getArguments();
        else return new Bundle();
    }
}
