/*
 * Shows a preview of the user lesson stored under "argLesson" in the fragment arguments, rendering
 * its content with a ContentViewLayoutBuilder that has ads turned off. When the lesson's course
 * allows it, run-code clicks in that content open playground sessions. onCreate reads the lesson
 * and title, onCreateView builds the editor only when a lesson exists, and onDestroyView releases
 * the editor. The continue button opens RelevantContentFragment for a result with the same
 * arguments. An OK result that carries a lesson replaces the held lesson, writes it back into the
 * arguments and finishes with that result.
 */
package com.ralritec.app.ui.factory.lesson;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralritec.R;
import com.ralritec.app.content.format.ContentViewLayoutBuilder;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.UserLesson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import kotlin.Unit;

public class CreateLessonPreviewFragment extends LessonFactoryBaseFragment {

    protected ViewGroup textContainer;
    protected Button continueButton;
    /**
     * Null when the arguments hold no lesson; then setupEditor is skipped and the text container
     * stays empty.
     */
    protected UserLesson lesson;
    private ContentViewLayoutBuilder editor;

    /**
     * Removes the opening and closing tags [h1] to [h3], [b], [u] and [i]. For example
     * "[h2]Hi[/h2] [b]x[/b]" becomes "Hi x". Other bracketed text such as [h4] or [code] is kept.
     */
    static public String stripMarkup(String content) {
        String pattern = "\\[(/)?(h[1-3]|b|u|i)\\]";
        return content.replaceAll(pattern, "");
    }

    /**
     * The code argument is treated as a language name, not as source text. If it names one of the
     * editor languages or html, css, js or jsx, it replaces the lesson's language. For example, a
     * lesson in "py" clicked with "css" opens a css session. Null or unknown names keep the lesson
     * language. The index is passed on unchanged as the sample to open.
     */
    public void launchPlayground(int language, String code) {
        String pgLanguage = lesson.getLanguage();
        if (code != null) {
            ArrayList<String> languages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.code_editor_languages)));
            Collections.addAll(languages, "html", "css", "js", "jsx");
            if (languages.contains(code)) {
                pgLanguage = code;
            }
        }
        navigateToDestination(CodeSession.forSampleWithLanguage(language, pgLanguage));
    }

    public void launchPlaygroundWithCode(String code) {
        // Passes the clicked snippet as editable code with markup tags stripped, always in the
        // lesson's own language.
        navigateToDestination(CodeSession.forCodeTextWithLanguage(stripMarkup(code), lesson.getLanguage()));
    }

    protected void setupEditor(ViewGroup container) {
        editor = new ContentViewLayoutBuilder(this);
        editor.setAdsEnabled(false);

        // Find if course supports the playground
        boolean isPlaygroundEnabled = true;
        // The first course whose language equals the lesson's decides. When no course matches,
        // including when the lesson has no language, the playground stays enabled by default.
        for (CourseInfo ci : getApp().getAdManager().getLessonFactoryCourses()) {
            if (ci.getLanguage().equals(lesson.getLanguage())) {
                isPlaygroundEnabled = ci.isPlaygroundEnabled();
                break;
            }
        }
        if (!isPlaygroundEnabled) {
            // With the playground off, no run-code handlers are registered, so clicks cannot open
            // a session.
            editor.setMode(2);
        } else {
            editor.setOnRunCodeClick((langIndex, code) -> {
                launchPlayground(langIndex, code);
                return Unit.INSTANCE;
            });
            editor.setPreviewOnRunCodeClick(code -> {
                launchPlaygroundWithCode(code);
                return Unit.INSTANCE;
            });
            // The handlers above are still registered for a lesson with no language, but the
            // editor mode is then left at the builder's default.
            if (lesson.getLanguage() != null) {
                editor.setMode(1);
            }
        }
        editor.setCompact(getMainActivity().isCompact());
        String content = lesson.getContent();
        if (content != null) {
            editor.setContent(content);
        }
        container.addView(editor.build());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result for request 3017, started by the continue button below, is handled.
        // Other codes, cancels or a missing Intent are ignored.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 3017) {
            // This local variable shadows the field until it is assigned to it below.
            UserLesson lesson = data.getParcelableExtra("extra_user_lesson");
            if (lesson != null) {
                this.lesson = lesson;
                // Updating the arguments keeps the returned lesson for later reads of "argLesson",
                // such as when the fragment is recreated.
                getArgsOrEmpty().putParcelable("argLesson", this.lesson);
                setResultAndFinish(Activity.RESULT_OK, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The lesson must be read here, before onCreateView, because the view setup depends on it.
        lesson = getArgsOrEmpty().getParcelable("argLesson");
        if (lesson != null) {
            setTitle(lesson.getName());
        } else {
            // Without a lesson, the title falls back to an "arg_lesson_name" argument and then to
            // the literal "User Lesson".
            setTitle(getArgsOrEmpty().getString("arg_lesson_name", "User Lesson"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_lesson_preview, container, false);
        textContainer = result.findViewById(R.id.text_container);

        if (lesson != null) setupEditor(textContainer);

        continueButton = result.findViewById(R.id.btn_text_continue);
        continueButton.setOnClickListener(v -> {
            // The whole argument bundle, including "argLesson", is passed on, and the reply
            // arrives in onActivityResult with code 3017.
            navigateForResultWithBundle(RelevantContentFragment.class, getArgsOrEmpty(), 3017);
        });

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // editor stays null when no lesson was present, so destroy runs only for a builder that
        // was created.
        if (editor != null) editor.destroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


}
