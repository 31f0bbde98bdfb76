/*
 * Shows a lesson preview with a horizontal card of related lessons, and offers either an edit menu
 * or a submit button, depending on the argAllowEdit argument. The lesson comes from the argLesson
 * argument. Its related lessons are used directly when present; otherwise they are fetched from
 * Factory/GetLesson by id and cached back on the lesson. Editing opens LessonCreationFragment with
 * request code 3015. A lesson it returns replaces the current one, rebuilds the editor and
 * refreshes the card. The edited flag then makes back navigation notify the current activity, and
 * makes the next edit start from the changed lesson.
 */
package com.ralritec.app.ui.factory.lesson;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.learn.CollectionAdapter;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;

public class LessonPreviewAndSubmitFragment extends CreateLessonPreviewFragment {
    private View progressBar;
    /**
     * Set only once a lesson returned from the editor has replaced the current one.
     */
    private boolean edited = false;
    private boolean allowEdit;
    private View relevantsCard;
    private RecyclerView relevantLessonsRecycler;
    private CollectionAdapter relevantAdapter;

    /**
     * An empty local list counts as missing, so a lesson with zero related items but an id above
     * zero still triggers a server request; with no id and no local items the card is left as it
     * is.
     */
    private void loadRelevantLessons() {
        if (lesson.getRelevantLessons() != null && lesson.getRelevantLessons().size() > 0) {
            showRelevantLessons(lesson.getRelevantLessons());
        } else if (lesson.getId() > 0) {
            progressBar.setVisibility(View.VISIBLE);
            getApp().getWebService().request(GetItemResult.class,
                    "Factory/GetLesson",
                    ParamMap.create().add("id", lesson.getId()), getItemResult -> {
                        // The spinner is hidden before the success check, so a failed request also
                        // clears it and leaves the card unchanged.
                        progressBar.setVisibility(View.GONE);
                        if (getItemResult.isSuccessful()) {
                            ArrayList<Collection.Item> items = getItemResult.getLesson().getRelevantLessons();
                            if (items != null && items.size() > 0) {
                                showRelevantLessons(items);
                                // Caching the fetched list on the lesson lets later calls, and the
                                // lesson passed on to the editor, skip this request.
                                lesson.setRelevantLessons(items);
                            }
                        }
                    });
        }
    }


    /**
     * Each call builds a fresh adapter and layout manager, so the result-handling path calls this
     * only when no adapter exists yet.
     */
    private void showRelevantLessons(ArrayList<Collection.Item> items) {
        relevantAdapter = new CollectionAdapter();
        relevantAdapter.setLanguageColors(ColorUtils.loadLanguageColors(getResources()));
        relevantsCard.setVisibility(View.VISIBLE);
        relevantLessonsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        relevantLessonsRecycler.setAdapter(relevantAdapter);
        relevantAdapter.setItems(items);
    }

    @Override
    public boolean onBackPressed() {
        // The current activity is told about the save only when the lesson was replaced, before
        // the normal back handling runs.
        if (edited) getApp().getCurrentActivity().handlePostSaved();
        return super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK, and 3015 is the request code used when opening
        // LessonCreationFragment from the edit menu.
        if (resultCode == -1 && data != null && requestCode == 3015) {
            UserLesson uLesson = data.getParcelableExtra("extra_user_lesson");
            if (uLesson != null) {
                lesson = uLesson;
                // The old editor views are removed before setupEditor runs, so the new content is
                // not added after the old content.
                textContainer.removeAllViews();
                setupEditor(textContainer);
                edited = true;
                if (lesson.getRelevantLessons() != null && lesson.getRelevantLessons().size() > 0) {
                    // An existing adapter just gets the new items, which avoids rebuilding the
                    // recycler setup.
                    if (relevantAdapter != null) {
                        relevantAdapter.setItems(lesson.getRelevantLessons());
                        relevantsCard.setVisibility(View.VISIBLE);
                    } else {
                        showRelevantLessons(lesson.getRelevantLessons());
                    }
                } else {
                    // When the returned lesson has no related items, the adapter is emptied and
                    // the card hidden, so stale entries do not stay on screen.
                    if (relevantAdapter != null) relevantAdapter.setItems(new ArrayList<>());
                    relevantsCard.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu appears only for an existing lesson when editing is allowed and the status is
        // not 1; with status 3 the first item is relabelled with the clone action.
        if (lesson != null && allowEdit && lesson.getStatus() != 1) {
            inflater.inflate(R.menu.lesson_factory_menu, menu);
            menu.getItem(0).setVisible(true);
            if (lesson.getStatus() == 3)
                menu.getItem(0).setTitle(getString(R.string.action_clone));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit_lesson) {
            if (edited) {
                // After an edit, the args still hold the original lesson, so the edited one is
                // written over them before LessonCreationFragment opens.
                getArgsOrEmpty().putParcelable("argLesson", lesson);
            }
            navigateForResultWithBundle(LessonCreationFragment.class, getArgsOrEmpty(), 3015);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The lesson must be read from the args before loadRelevantLessons runs, because that
        // method reads it.
        lesson = getArgsOrEmpty().getParcelable("argLesson");
        progressBar = view.findViewById(R.id.progress_bar);
        relevantsCard = view.findViewById(R.id.relevants_cardView);
        relevantLessonsRecycler = view.findViewById(R.id.relevant_lessons_recyclerView);
        loadRelevantLessons();
        allowEdit = getArgsOrEmpty().getBoolean("argAllowEdit", false);
        // In edit mode the continue button is hidden; otherwise it becomes a submit button that
        // uploads the lesson as currently shown.
        if (allowEdit) {
            continueButton.setVisibility(View.GONE);
        } else {
            continueButton.setText(getString(R.string.action_submit));
            continueButton.setOnClickListener(view_ -> uploadLesson(lesson));
        }
    }
}
