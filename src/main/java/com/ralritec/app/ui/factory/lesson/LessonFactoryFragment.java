/*
 * Shows the lesson factory landing page, with one card to start a submission and one to list past
 * submissions. The first attempt to start shows a notice that cannot be cancelled. Accepting it
 * stores the "create_quiz_attention" flag and opens type selection, and later taps go straight
 * there.
 */
package com.ralritec.app.ui.factory.lesson;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;

import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.ui.common.dialog.MessageDialog;

import app.courses.StorageHelper;

public class LessonFactoryFragment extends AppFragment implements View.OnClickListener {
    /**
     * Assigned in onCreateView; onClick and the dialog depend on it being set first.
     */
    private StorageHelper preferences;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_submission:
                // The flag defaults to false, so the notice appears until it has been accepted
                // once.
                if (!preferences.getBoolean2("create_quiz_attention", false))
                    showCreateQuizDialog();
                else
                    navigateToPage(CreateLessonSelectTypeFragment.class);
                break;
            case R.id.your_submission:
                navigateToPage(SubmittedLessonsFragment.class);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.lf_page_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lesson_factory, container, false);
        preferences = getApp().getPreferences();
        CardView startSubmissionView = (CardView) v.findViewById(R.id.start_submission);
        CardView yourSubmissionView = (CardView) v.findViewById(R.id.your_submission);

        startSubmissionView.setOnClickListener(this);
        yourSubmissionView.setOnClickListener(this);
        return v;
    }


    /**
     * Cancelling is disabled, so the user has to pick a button. Only the positive result (-1)
     * stores the flag and navigates; the negative button leaves the flag unset, so the notice
     * returns on the next tap.
     */
    public void showCreateQuizDialog() {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.quiz_factory_create_challenge_dialog_title);
        builder.setMessage(R.string.quiz_factory_create_challenge_dialog_text);
        builder.setPositiveButton(R.string.quiz_factory_create_challenge_dialog_positive_button);
        builder.setNegativeButton(R.string.quiz_factory_create_challenge_dialog_negative_button);
        builder.setCancelable(false);
        builder.setListener(result -> {
            if (result == -1) {
                preferences.setBoolean("create_quiz_attention", true);
                navigateToPage(CreateLessonSelectTypeFragment.class);
            }
        });
        MessageDialog dialog = builder.create();
        dialog.show(getChildFragmentManager(), null);
    }
}
