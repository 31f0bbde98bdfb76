/*
 * Reuses the lesson type form to edit an existing lesson's header. It prefills the title, language
 * and type from "argLesson" in the arguments and relabels the next button as done. Instead of
 * searching or opening the creation screen, a valid form is handed to a NextListener. setListener
 * must be called before the button is pressed, since onClick uses the listener without a null
 * check.
 */
package com.ralritec.app.ui.factory.lesson;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralritec.R;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.UserLesson;

import java.util.List;

public class EditLessonHeaderFragment extends CreateLessonSelectTypeFragment {

    private NextListener listener;

    public void setListener(NextListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_button) {
            if (!validateInput()) {
                // Passes the title, the course language ID, the type index and the language index,
                // each spinner position reduced by one for the placeholder. Choosing "other" gives
                // the language index courses.size().
                listener.onNext(
                        headerLayout.getEditText().getText().toString(),
                        getCourseLanguage(languageSpinner.getSelectedItemPosition() - 1),
                        typeSpinner.getSelectedItemPosition() - 1,
                        languageSpinner.getSelectedItemPosition() - 1
                );
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs after the parent has bound every view and filled the spinners, so the fields
        // below can be prefilled.
        nextButton.setText(getString(R.string.action_done));

        Bundle args = getArgsOrEmpty();
        if (args != null) {
            UserLesson lesson = args.getParcelable("argLesson");
            if (lesson != null) {
                EditText header = headerLayout.getEditText();
                header.setText(lesson.getName());

                List<CourseInfo> courses = getApp().getAdManager().getLessonFactoryCourses();
                String language = lesson.getLanguage();
                if (language != null) {
                    for (int i = 0; i < courses.size(); i++) {
                        CourseInfo ci = courses.get(i);
                        if (ci.getLanguage().equals(lesson.getLanguage())) {
                            // One is added because of the placeholder at position 0. If a non-null
                            // language matches no course, the parent's "argLanguage" selection
                            // stays in place.
                            languageSpinner.setSelection(i + 1);
                            break;
                        }
                    }
                } else {
                    // Other
                    languageSpinner.setSelection(languageSpinner.getCount() - 1);
                }

                String typeText = lesson.getTypeText(getContext());
                // The type is matched by its display text against the spinner items, so the
                // placeholder at position 0 is only chosen if its text equals the lesson's type
                // text. If nothing matches, the selection is left unchanged.
                for (int i = 0; i < typeSpinner.getAdapter().getCount(); i++) {
                    if (typeSpinner.getItemAtPosition(i).equals(typeText)) {
                        typeSpinner.setSelection(i);
                        break;
                    }
                }
            }
        }
    }

    public interface NextListener {
        void onNext(String title, String language, int type, int languageIndex);
    }

}
