/*
 * Hosts the editor where a lesson's formatted content is written, previewed and saved.
 * onCreateView parses the lesson's stored content into blocks, fills the editor with their styled
 * text, and then inserts the code and note blocks in a posted step. The formatting keyboard
 * reports taps to onKeyClick, which calls the editor's formatting methods. Saving sends the lesson
 * to "Factory/SaveLesson". Preview opens another screen with request code 3016, and
 * onActivityResult takes back the lesson it returns. savedText, the open header editor and
 * hasPendingChanges together decide whether leaving needs the confirmation dialog in
 * setVisibilityCallback.
 */
package com.ralritec.app.ui.factory.lesson;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.ralritec.R;
import com.ralritec.app.content.format.BlockParser;
import com.ralritec.app.content.format.ContentBlock;
import com.ralritec.app.content.format.ContentFormatter;
import com.ralritec.app.ui.common.dialog.LoadingDialog;
import com.ralritec.app.ui.common.dialog.MessageDialog;
import com.ralritec.app.util.timetracker.TimeTrackerObserver;
import com.ralritec.app.views.playground.LessonEditText;
import com.ralritec.app.views.playground.LessonKeyboardView;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public class LessonCreationFragment extends LessonFactoryBaseFragment implements  View.OnClickListener, LessonKeyboardView.OnKeyClickListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Tagged editor text at the last known saved point; isTransparent compares it with the current
     * text. It is captured after the initial load and again after a draft save without a callback.
     */
    private String savedText = "";
    /**
     * Set when a preview result brings back a different list of relevant lessons. Nothing in this
     * class resets it to false.
     */
    private boolean hasPendingChanges = false;

    private TextView lessonTitleView,lessonTypeView, lessonLanguageView;
    private Button previewButton, saveButton;
    private LessonEditText editor;
    private FrameLayout editHeaderContainer;

    private LessonKeyboardView keyboardView;

    private PopupMenu popupMenu;

    public UserLesson lesson;

    /**
     * Disabled text uses the primary colour on the dark theme and gray otherwise; enableButton
     * swaps these for its own pair.
     */
    private void disableButton(Button mButton) {
        mButton.setEnabled(false);
        mButton.setTextColor(getMainActivity().isDarkTheme() ? getResources().getColor(R.color.app_primary_color) : getResources().getColor(R.color.gray));
    }

    private void enableButton(Button mButton) {
        mButton.setEnabled(true);
        mButton.setTextColor(getMainActivity().isDarkTheme() ?  getResources().getColor(R.color.white_secondary) : getResources().getColor(R.color.app_primary_color));
    }

    private View rootView;

    /**
     * Cached root view height, so the keyboard check is redone only when the layout height
     * actually changes.
     */
    private int lastViewHeight;
    private boolean keyboardVisible;
    /**
     * Pixel margin read from a dimension resource, so small height differences are not taken as a
     * keyboard.
     */
    private int keyboardSlopHeight;

    // The keyboard counts as shown when the window is noticeably taller than the fragment's view.
    private boolean isKeyboardVisible() {
        // Before a view exists, the last cached answer is returned.
        if (rootView == null) return keyboardVisible;
        int viewHeight = rootView.getHeight();
        // A zero height from a view not yet measured is skipped so it does not overwrite the
        // cache. Example: window 2000, view 1200, navigation 0, slop 100 gives 2000 > 1300, so the
        // keyboard counts as visible.
        if (lastViewHeight != viewHeight && viewHeight != 0) {
            lastViewHeight = viewHeight;
            keyboardVisible = rootView.getRootView().getHeight() > lastViewHeight + getNavigationMode() + keyboardSlopHeight;
        }
        return keyboardVisible;
    }

    /**
     * Does nothing until the header popup has been created. When the selection already has size 3,
     * 4 or 5, only menu item 0, 1 or 2 stays enabled so that size can be cleared; with none of
     * these sizes, all three items are enabled.
     */
    private void updateMenuItems() {
        if (popupMenu == null) return;
        Menu menu = popupMenu.getMenu();
        if (editor.hasSizeAtSelection(3)) {
            menu.getItem(0).setEnabled(true);
            menu.getItem(1).setEnabled(false);
            menu.getItem(2).setEnabled(false);
        } else if (editor.hasSizeAtSelection(4)) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(1).setEnabled(true);
            menu.getItem(2).setEnabled(false);
        }
        else if (editor.hasSizeAtSelection(5)) {
            menu.getItem(0).setEnabled(false);
            menu.getItem(1).setEnabled(false);
            menu.getItem(2).setEnabled(true);
        }
        else {
            menu.getItem(0).setEnabled(true);
            menu.getItem(1).setEnabled(true);
            menu.getItem(2).setEnabled(true);
        }
    }

    /**
     * Undoes the edit_button path: removes the header editor child tagged "frTAG" if it exists,
     * hides its container and brings the navigation back.
     */
    private void hideEditHeader() {
        Fragment f = getChildFragmentManager().findFragmentByTag("frTAG");
        if (f != null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.remove(f);
            fragmentTransaction.commit();
        }
        editHeaderContainer.setVisibility(View.INVISIBLE);
        getMainActivity().showNavigation();
    }

    /**
     * Writes the tagged editor text into the lesson before sending it. A lesson that already has
     * an id and a nonzero status is sent as a new draft instead: status 0, the old id becomes the
     * ancestor, and the id is reset to 0. In that case the screen is not finished after the save.
     * The relevant lessons are sent as a plain array of their ids.
     */
    private void saveLessonWithCallback(VisibilityCallback callback) {
        lesson.setContent(editor.getTextWithTags());
        boolean saveIt = true;
        if (lesson.getId() > 0 && lesson.getStatus() != 0) {
            lesson.setStatus(0);
            lesson.setAncestorId(lesson.getId());
            lesson.setId(0);
            saveIt = false;
        }
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.showDialog(getChildFragmentManager());
        // A null relevant-lessons list becomes an empty array.
        int[] arr = new int[lesson.getRelevantLessons() == null ? 0 : lesson.getRelevantLessons().size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = lesson.getRelevantLessons().get(i).getId();
        }

        // The lambda needs an effectively final copy of the flag.
        boolean finalSaveIt = saveIt;
        getApp().getWebService().request(GetItemResult.class, "Factory/SaveLesson",
                ParamMap.create().add("lesson", lesson).add("relevantLessons", arr),
                result -> {
                    loadingDialog.dismiss();
                    if (result.isSuccessful()) {
                        // An id of 0 means a new or just-converted lesson, so the server-assigned
                        // id is adopted for later saves.
                        if (lesson.getId() == 0)
                            lesson.setId(result.getLesson().getId());
                        // For a new lesson or one that was already a draft, the updated lesson is
                        // returned as the result and the screen finishes. The callback or dialog
                        // branch below still runs afterwards.
                        if (finalSaveIt) {
                            Intent intent = new Intent();
                            intent.putExtra("extra_user_lesson", lesson);
                            setResultAndFinish(Activity.RESULT_OK, intent);
                        }
                        // When called from the leave dialog, the callback is told to proceed. A
                        // plain Save shows the draft dialog instead and marks the current text as
                        // saved.
                        if (callback != null) {
                            callback.run(true);
                            Toast.makeText(getContext(), R.string.lf_saved, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            showDraftSavedDialog();
                            savedText = editor.getTextWithTags();
                        }
                    }
                    else {
                        showSaveFailedDialog(callback);
                    }
                });
    }

    /**
     * Returns true when the text differs from the last saved text, when the header editor child is
     * present, or when the preview changed the relevant lessons.
     */
    @Override
    public boolean isTransparent() {
        return !savedText.equals(editor.getTextWithTags()) ||
                getChildFragmentManager().findFragmentByTag("frTAG") != null ||
                hasPendingChanges;
    }

    /**
     * Only the positive result (-1) clears the back stack; any other result just closes the
     * dialog.
     */
    public void showDraftSavedDialog() {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.lf_saved);
        builder.setMessage(R.string.lf_draft_saved_message);
        builder.setPositiveButton(R.string.action_exit);
        builder.setNegativeButton(R.string.lf_save_draft_negative_button);
        builder.setCancelable(true);
        builder.setListener(result -> {
            if (result == -1) {
                clearBackStack();
            }
        });
        MessageDialog dialog = builder.create();
        dialog.show(getChildFragmentManager(), null);
    }

    /**
     * A positive result (-1) retries the same save with the same callback, so a leave-triggered
     * save still reports through it.
     */
    public void showSaveFailedDialog(VisibilityCallback callback) {
        MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
        builder.setTitle(R.string.lf_unsuccessful_submit);
        builder.setMessage(R.string.error_unknown_text);
        builder.setPositiveButton(R.string.action_retry);
        builder.setCancelable(true);
        builder.setListener(result -> {
            if (result == -1) {
                saveLessonWithCallback(callback);
            }
        });
        MessageDialog dialog = builder.create();
        dialog.show(getChildFragmentManager(), null);
    }

    /**
     * Identifies the tapped key by comparing its label with entries 0–4 of a string array. Entries
     * 0 and 1 add or remove format blocks 6 and 7. Entries 2 and 3 add or toggle styles 1 and 2.
     * The key's selected state records which action ran last. Entry 4 opens the header-size popup.
     */
    @Override
    public void onKeyClick(View v) {
        String[] arr = getContext().getResources().getStringArray(R.array.autocomplete_lesson_formatting_buttons);
        String text = ((Button)v).getText().toString();
        if (text.equals(arr[0])) {
            if (v.isSelected())  editor.removeFormatAtCursor();
            else editor.insertFormatBlockAtSelection(6);
            v.setSelected(!v.isSelected());
        } else if (text.equals(arr[1])) {
            if (v.isSelected())  editor.removeFormatAtCursor();
            else editor.insertFormatBlockAtSelection(7);
            v.setSelected(!v.isSelected());
        } else if (text.equals(arr[2])) {
            if (v.isSelected())  editor.toggleStyleAtSelection(1);
            else editor.applyStyleAtSelection(1);
            v.setSelected(!v.isSelected());
        } else if (text.equals(arr[3])) {
            if (v.isSelected())  editor.toggleStyleAtSelection(2);
            else editor.applyStyleAtSelection(2);

            v.setSelected(!v.isSelected());
        } else if (text.equals(arr[4])) {
            // The selection is captured before the popup opens so the posted task can restore it.
            int s = editor.getSelectionStart();
            int e = editor.getSelectionEnd();

            // The popup is built once and reused. Each item toggles one size: h1 maps to 3, h2 to
            // 4 and h3 to 5. Each item clears the size if the selection already has it and applies
            // it otherwise.
            if (popupMenu == null) {
                popupMenu = new PopupMenu(getContext(), v);
                popupMenu.getMenuInflater().inflate(R.menu.header_popop_menu, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.h1:
                            if (editor.hasSizeAtSelection(3))
                                editor.clearSizeAtSelection(3);
                            else editor.applySizeAtSelection(3);
                            break;
                        case R.id.h2:
                            if (editor.hasSizeAtSelection(4))
                                editor.clearSizeAtSelection(4);
                            else editor.applySizeAtSelection(4);
                            break;
                        case R.id.h3:
                            if (editor.hasSizeAtSelection(5))
                                editor.clearSizeAtSelection(5);
                            else editor.applySizeAtSelection(5);
                            break;
                    }
                    return true;
                });
            }

            updateMenuItems();
            popupMenu.show();
            // Restore the selection after the popup has taken focus.
            new Handler().postDelayed(() -> {
                editor.setSelection(s, e);
            }, 200);
        }
        // Runs after every key, so the keyboard reflects the editor's state after the change.
        keyboardView.updateForSelection(editor);
    }

    /**
     * If the header editor is open, leaving first just closes it and the callback is not run.
     * Otherwise the user is asked. A result of -1 saves first and reports through the save path,
     * -3 cancels with run(false), and any other result proceeds without saving.
     */
    @Override
    public void setVisibilityCallback(VisibilityCallback callback) {
        Fragment f = getChildFragmentManager().findFragmentByTag("frTAG");
        if (f != null) {
            hideEditHeader();
        } else {
            MessageDialog.Builder builder = MessageDialog.newBuilder(getContext());
            builder.setTitle(R.string.lf_leave_dialog_title);
            builder.setMessage(R.string.lf_leave_dialog_text);
            builder.setNegativeButton(R.string.action_no);
            builder.setPositiveButton(R.string.action_yes);
            builder.setListener(which -> {
                if (which == -1)
                    saveLessonWithCallback(callback);
                else if (which == -3)
                    callback.run(false);
                else callback.run(true);
            });
            builder.create().show(getChildFragmentManager(), null);
        }
    }

    /**
     * Only request 3016 from the preview is handled. The returned lesson replaces the current one
     * and is stored back under "argLesson".
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3016) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    UserLesson receivedLesson = data.getParcelableExtra("extra_user_lesson");
                    if (receivedLesson != null) {
                        ArrayList<Collection.Item> lessons = lesson.getRelevantLessons();
                        ArrayList<Collection.Item> receivedLessons = receivedLesson.getRelevantLessons();

                        // Lists are compared position by position on ids. For example, [5, 7]
                        // against [7, 5] differs at index 0, so changes are flagged; reordering
                        // alone counts as a change.
                        if (lessons != null && receivedLessons != null && lessons.size() == receivedLessons.size()) {
                            for (int i = 0; i < lessons.size(); i++) {
                                if (lessons.get(i).getId() != receivedLessons.get(i).getId())
                                    hasPendingChanges = true;
                            }
                        }
                        else if ((lessons == null && receivedLessons != null) || (lessons != null && receivedLessons == null) ||
                                (lessons != null && receivedLessons != null && lessons.size() != receivedLessons.size()))
                            hasPendingChanges = true;

                        lesson = receivedLesson;
                        getArgsOrEmpty().putParcelable("argLesson", lesson);
                    }
                }
            }
        }
    }

    /**
     * Save sends the lesson with no callback, so the draft-saved dialog follows success. Preview
     * stores the trimmed content in the lesson before navigating with request code 3016.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_button:
                saveLessonWithCallback(null);
                break;
            case R.id.preview_button:
                lesson.setContent(editor.getTextWithTags().trim());
                navigateForResultWithBundle(CreateLessonPreviewFragment.class, getArgsOrEmpty(), 3016);
                break;
            case R.id.edit_button:
                // Opening the header editor hides the navigation; hideEditHeader restores it.
                editHeaderContainer.setVisibility(View.VISIBLE);
                getMainActivity().hideNavigation();

                FragmentManager fragmentManager = getChildFragmentManager();
                EditLessonHeaderFragment fragment = (EditLessonHeaderFragment) fragmentManager.findFragmentByTag("frTAG");
                // The child tagged "frTAG" is reused if present, otherwise a new one is added into
                // the container. The current arguments and a fresh listener are attached in either
                // case.
                if (fragment != null) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.show(fragment);
                    fragmentTransaction.commit();
                } else {
                    fragment = new EditLessonHeaderFragment();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.edit_header_container,
                            fragment, "frTAG");
                    fragmentTransaction.commit();
                }
                fragment.setArguments(getArgsOrEmpty());

                // On confirm, the header editor is closed and the new title, language and type go
                // into both the lesson and the header views. The language index is kept under
                // "argLI", and the soft keyboard is hidden.
                fragment.setListener((title, language, type, languageIndex) -> {
                    hideEditHeader();

                    lesson.setName(title);
                    lesson.setLanguage(language);
                    lesson.setType(type);

                    lessonTitleView.setText(title);
                    lessonLanguageView.setText(language);
                    lessonTypeView.setText(lesson.getTypeText(getContext()));

                    getArgsOrEmpty().putInt("argLI", languageIndex);

                    View view2 = getActivity().getCurrentFocus();
                    if (view2 != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    }
                });

                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.lf_title));

        Lifecycle lifecycle = getLifecycle();
        // Attaches a TimeTrackerObserver tagged "factory" to this fragment's lifecycle.
        lifecycle.addObserver(new TimeTrackerObserver("factory"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_create_lesson, container, false);
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        // Registered here and removed in onDestroyView; it drives the toolbar check in
        // onGlobalLayout.
        viewTreeObserver.addOnGlobalLayoutListener(this);

        keyboardSlopHeight = getResources().getDimensionPixelSize(R.dimen.keyboard_slop_height);

        // The lesson comes from the arguments under "argLesson", the same key that
        // onActivityResult writes.
        lesson = getArgsOrEmpty().getParcelable("argLesson");
        previewButton = (Button) rootView.findViewById(R.id.preview_button);
        saveButton = (Button) rootView.findViewById(R.id.save_button);
        editor = (LessonEditText) rootView.findViewById(R.id.editor);
        lessonTitleView = (TextView) rootView.findViewById(R.id.lesson_title);
        lessonTypeView = (TextView) rootView.findViewById(R.id.lesson_type);
        lessonLanguageView = (TextView) rootView.findViewById(R.id.lesson_language);
        ImageButton editButton = (ImageButton) rootView.findViewById(R.id.edit_button);
        editHeaderContainer = (FrameLayout) rootView.findViewById(R.id.edit_header_container);

        editor.setTextLengthCounter(rootView.findViewById(R.id.text_lenght_counter_textView));
        editor.setLanguage(lesson.getLanguage());
        editor.setTheme(getMainActivity().isDarkTheme() ? 2 : 1);

        previewButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        lessonTitleView.setText(lesson.getName());
        lessonTypeView.setText(lesson.getTypeText(getContext()));
        lessonLanguageView.setText(lesson.getLanguage());

        if (lesson != null && lesson.getContent() != null) {
            // The stored content is parsed into blocks and formatting tags are applied. Only the
            // text blocks' styled text is concatenated into the editor.
            List<ContentBlock> contentBlocks = new BlockParser().parseBlocks(lesson.getContent());
            new ContentFormatter(requireContext()).applyFormattingTags(contentBlocks);

            SpannableStringBuilder builder = new SpannableStringBuilder("");
            for (ContentBlock.TextContent textContent : CollectionsKt.filterIsInstance(contentBlocks, ContentBlock.TextContent.class)) {
                if (textContent.getStyledText() != null) {
                    builder.append(textContent.getStyledText());
                }
            }
            editor.setText(builder);

            // Each inserted block adds characters, so later block offsets are shifted accordingly.
            editor.post(() -> {
                int shift = 0;
                for (ContentBlock contentBlock : contentBlocks) {
                    contentBlock.setIndex(contentBlock.getIndex() + shift);
                    if (contentBlock instanceof ContentBlock.TextContent.CodeContent)
                        shift += editor.insertFormatBlock(6, contentBlock.getIndex(),
                                contentBlock.getIndex() + ((ContentBlock.TextContent.CodeContent)contentBlock).getStyledText().length());
                    else if (contentBlock instanceof ContentBlock.TextContent.NoteContent)
                        shift += editor.insertFormatBlock(7, contentBlock.getIndex(),
                                contentBlock.getIndex() + ((ContentBlock.TextContent.NoteContent)contentBlock).getStyledText().length());
                }
            });

            // Posted after the insertion task, so it runs later in the same queue. The snapshot
            // therefore already includes the inserted blocks, and isTransparent starts out false.
            editor.post(() -> savedText = editor.getTextWithTags());
        }


        editor.setOnSelectionChangedListener(() -> keyboardView.updateForSelection(editor));

        // The selection listener above reads this field when it fires, so assigning the keyboard
        // after registering it is fine.
        keyboardView = (LessonKeyboardView) rootView.findViewById(R.id.lesson_keyboard);
        keyboardView.setTheme(getMainActivity().isDarkTheme() ? 10 : 11);
        keyboardView.setListener(this);

        // The formatting keyboard is shown only while the editor has focus, and it is refreshed on
        // every focus change.
        editor.setOnFocusChangeListener((v, isFocused) -> {
            keyboardView.updateForSelection(editor);
            keyboardView.setVisibility(isFocused ?
                    View.VISIBLE : View.GONE);
        });

        // At first only the preview button depends on blank text; the save button keeps its layout
        // state.
        if (editor.getText().toString().trim().length() == 0)
            disableButton(previewButton);
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank text disables only the preview and leaves the save button unchanged.
                // Non-blank text enables both buttons within the editor's length limit and
                // disables both beyond it.
                if (editor.getText().toString().trim().length() == 0) {
                    disableButton(previewButton); return;
                }
                else if (editor.isUnderLengthLimit()) {
                    enableButton(saveButton);    enableButton(previewButton);
                } else {
                    disableButton(saveButton);   disableButton(previewButton);
                }
            }
        });

        getMainActivity().showNavigation();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Reverses the showNavigation call made when the view was created.
        getMainActivity().hideNavigation();
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    /**
     * On tablets nothing changes. On other devices the toolbar is hidden only when the keyboard is
     * visible in landscape; in portrait it stays visible.
     */
    @Override
    public void onGlobalLayout() {
        if (!getApp().isTabletDevice()) {
            setToolbarVisible(!isKeyboardVisible() ||
                    getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);

        }
    }
}
