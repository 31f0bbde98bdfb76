/*
 * First step of lesson creation: it collects a title, a course language and a lesson type, checks
 * them, then either offers similar existing lessons or moves on to LessonCreationFragment. Both
 * spinners start with a placeholder entry at position 0. Every selected position is therefore
 * reduced by one before it is used as a course or type index, and the language list ends with an
 * "other language" entry after the courses. onViewCreated binds the views and fills the spinners,
 * and onClick, validateInput and buildLesson read those views afterwards. A lesson search runs
 * only for titles of three or more characters, and an OK result from the similar-lessons screen
 * clears the back stack.
 */
package com.ralritec.app.ui.factory.lesson;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;
import java.util.Collections;

public class CreateLessonSelectTypeFragment extends LessonFactoryBaseFragment implements View.OnClickListener {

    protected TextInputLayout headerLayout;
    protected Spinner languageSpinner;
    protected Spinner typeSpinner;
    protected Button nextButton;
    private View languageErrorLine;
    private View typeErrorLine;
    private EditText headerInput;

    /**
     * Builds the lesson from the current form. For example, type position 2 gives type 1, and
     * language position 3 looks up course index 2. The "other" entry maps to index courses.size(),
     * one past the last course.
     */
    private UserLesson buildLesson() {
        // Get selected language from spinner
        // First item in list [string: "Language"] not a course, that is why the array index -1
        String languageID = getCourseLanguage(languageSpinner.getSelectedItemPosition() - 1);
        return new UserLesson(headerInput.getText().toString(), typeSpinner.getSelectedItemPosition() - 1, languageID);
    }

    /**
     * Searches for similar lessons, or continues to lesson creation
     */
    private void searchOrContinue(String query, String lang) {
        // The bundle is filled before the search starts and is captured by the callback, so every
        // path passes the same language index and lesson.
        Bundle args = new Bundle();
        args.putInt("argLI", languageSpinner.getSelectedItemPosition() - 1);
        args.putParcelable("argLesson", buildLesson());

        // Titles shorter than three characters skip the search. For example, "ab" goes straight to
        // creation, while "abc" is searched.
        if (!(query.length() < 3)) {
            // The search asks for the first 20 matches, starting at index 0, filtered by the
            // selected course language.
            ParamMap dataParams = ParamMap.create();
            dataParams
                    .add("query", query)
                    .add("index", 0)
                    .add("count", 20)
                    .add("language", lang);

            // Find similar lessons where the query filters by title
            LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.showDialog(getChildFragmentManager());

            getApp().getWebService().request(GetItemResult.class, "SearchLessons", dataParams, result -> {
                // The dialog is dismissed first, so it closes whether or not the request
                // succeeded.
                loadingDialog.dismiss();
                ArrayList<Collection.Item> lessons = result.getLessons();
                if (result.isSuccessful() && lessons.size() > 0) {
                    ArrayList<Collection.Item> validLessons = new ArrayList<>();
                    for (Collection.Item i : lessons) {
                        // Results with item type 1 are dropped. The similar-lessons screen opens
                        // only if some item is left after that.
                        if (i.getItemType() != 1) validLessons.add(i);
                    }
                    // If nothing is left, continue to lesson creation
                    if (validLessons.size() > 0) {
                        args.putParcelableArrayList("arg_similar_lessons", validLessons);
                        // Opened for a result, so an OK reply with code 2028 reaches
                        // onActivityResult and clears the back stack.
                        navigateForResultWithBundle(SimilarContentFragment.class, args, 2028);
                    } else {
                        navigateToPageDelayed(LessonCreationFragment.class, args);
                    }
                } else {
                    // A failed or empty search does not block the user, who goes on to lesson
                    // creation as if no search had run.
                    navigateToPageDelayed(LessonCreationFragment.class, args);
                }
            });
        } else {
            navigateToPageDelayed(LessonCreationFragment.class, args);
        }
    }

    /**
     * A null spinner is skipped. Any selection, including a call to setSelection or choosing the
     * placeholder again, hides the matching error line.
     */
    public void setupSpinner(Spinner spinner, View errorLine, ArrayList<String> items) {
        if (spinner != null) {
            final ArrayAdapter adapter = new ArrayAdapter<>(getContext(), R.layout.view_spinner_item, items);
            // The closed spinner uses the app's item layout, while the open list uses the
            // platform's simple one-line item.
            adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
            spinner.setAdapter(adapter);

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    errorLine.setVisibility(View.GONE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Validates the title and the spinner selections
     *
     * @return true if there is error in the input form
     */
    protected boolean validateInput() {
        // Checks run in order and only the first failure is shown. For example, an empty title is
        // reported even if both spinners are still on their placeholders. The return value is
        // inverted: true means the form is invalid.
        if (headerInput.getText() == null || headerInput.getText().toString().isEmpty()) {
            // A single space is a non-empty message, so the layout shows its error state with no
            // visible text.
            headerLayout.setError(" ");
        } else if (headerInput.getText().length() > getResources().getInteger(R.integer.lesson_title_max_length)) {
            headerLayout.setError(" ");
        } else if (languageSpinner.getSelectedItemPosition() == 0) {
            showLanguageError();
        } else if (typeSpinner.getSelectedItemPosition() == 0) {
            showTypeError();
        } else {
            return false;
        }
        return true;
    }

    public void showLanguageError() {
        languageErrorLine.setVisibility(View.VISIBLE);
    }

    public void showTypeError() {
        typeErrorLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached after the user confirms on the similar-lessons screen opened with code 2028.
        if (resultCode == Activity.RESULT_OK && requestCode == 2028) clearBackStack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_button) {
            if (!validateInput()) {
                // The language is looked up again here because searchOrContinue takes it as a
                // separate search parameter.
                String lang = getCourseLanguage(languageSpinner.getSelectedItemPosition() - 1);
                searchOrContinue(headerInput.getText().toString(), lang);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleRes(R.string.lf_title);
        // The observer is attached to this fragment's lifecycle under the "factory" key.
        getLifecycle().addObserver(new TimeTrackerObserver("factory"));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_create_lesson_select_type, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        headerLayout = view.findViewById(R.id.lesson_header_input_layout);
        languageSpinner = view.findViewById(R.id.lesson_language_spinner);
        languageErrorLine = view.findViewById(R.id.language_spinner_error_line);
        typeSpinner = view.findViewById(R.id.lesson_type_spinner);
        typeErrorLine = view.findViewById(R.id.type_spinner_error_line);
        nextButton = view.findViewById(R.id.next_button);
        headerInput = headerLayout.getEditText();
        //noinspection ConstantConditions
        headerInput.setOnTouchListener((v, event) -> {
            headerLayout.setError("");
            return false;
        });

        nextButton.setOnClickListener(this);

        ArrayList<String> langArray = new ArrayList<>();
        langArray.add(getString(R.string.factory_spinner_language_item));

        // programmatically add course languages
        for (int i = 0; i < getApp().getAdManager().getLessonFactoryCourses().size(); i++) {
            langArray.add(getApp().getAdManager().getLessonFactoryCourses().get(i).getLanguageName());
        }

        langArray.add(getString(R.string.lf_other_language));

        ArrayList<String> typeArray = new ArrayList<>(4);
        typeArray.add(getString(R.string.lf_choose_type));
        // The type list is the placeholder followed by the lesson_type array, so position minus
        // one is the type index.
        Collections.addAll(typeArray, getResources().getStringArray(R.array.lesson_type));

        setupSpinner(languageSpinner, languageErrorLine, langArray);
        setupSpinner(typeSpinner, typeErrorLine, typeArray);

        // "argLanguage" is a raw spinner position that counts the placeholder. The default of 0
        // leaves the placeholder selected.
        int languageIndex = getArgsOrEmpty().getInt("argLanguage", 0);
        languageSpinner.setSelection(languageIndex);
    }
}
