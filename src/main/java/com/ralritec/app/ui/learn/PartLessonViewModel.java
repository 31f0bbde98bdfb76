/*
 * Variant of the lesson view model for course lessons split into parts, fetched through
 * GetCourseLesson. Content and comment counts live in one LiveData per part, created lazily by
 * getContent and getCommentCounts. Once the lesson arrives, bindContent fills the LiveData already
 * created, and later ones are filled when first requested. Author lessons are not loaded for this
 * variant.
 */
package com.ralritec.app.ui.learn;

import android.util.SparseArray;

import androidx.lifecycle.MutableLiveData;

import com.android.volley.Response;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;

public class PartLessonViewModel extends LessonViewModel {

    private UserLesson partLesson;
    /**
     * Keyed by part index; an entry exists only after the UI has asked for that part.
     */
    private SparseArray<MutableLiveData<String>> partContents = new SparseArray<>();
    private SparseArray<MutableLiveData<Integer>> partCommentCounts = new SparseArray<>();

    private void refreshPartComments(int position) {

        if(partLesson == null) {

            return;

        }

        loadCommentCount(position);

    }

    /**
     * Requires the part's LiveData to exist already; before the lesson arrives it does nothing,
     * and bindContent fills it later.
     */
    private void refreshPartContent(int position) {

        if(partLesson == null) {

            return;

        }

        UserLesson.Part part = partLesson.getParts().get(position);

        partContents.get(position).setValue(part.getTextContent());

    }

    protected int getItemType() {

        return 3;

    }

    @Override
    protected void loadAuthorLessons(UserLesson ul) {
    }

    /**
     * Does not call super, so the base content and comment count stay unset here.
     */
    @Override
    protected void bindContent(UserLesson ul) {

        partLesson = ul;

        for(int part = 0; part < ul.getParts().size(); ++part) {

            if(partContents.get(part) != null) {

                refreshPartContent(part);

            }

            if(partCommentCounts.get(part) != null) {

                refreshPartComments(part);

            }

        }

    }

    @Override
    protected void requestLesson(int id, Response.Listener<GetItemResult> listener) {

        webService.request(GetItemResult.class, "GetCourseLesson", ParamMap.create().add("id", id), listener);

    }

    /**
     * Uses the part's own id as quizId; requires a loaded lesson and an existing count LiveData
     * for that position.
     */
    @Override
    public void loadCommentCount(int position) {

        webService.request(DiscussionPostResult.class,

                "Discussion/GetLessonCommentCount",

                ParamMap.create().
                        add("quizId", partLesson.getParts().get(position).getId()).
                        add("type", 0),

                result -> {

                    if(result.isSuccessful()) {

                        partCommentCounts.get(position).setValue(result.getCount());

                    }

                });

    }

    public UserLesson.Part getPart(int position) {

        return partLesson.getParts().get(position);

    }

    public MutableLiveData<Integer> getCommentCounts(int position) {

        MutableLiveData<Integer> result = partCommentCounts.get(position);

        if(result == null) {

            // The entry is stored before the refresh because the request callback writes into it.
            result = new MutableLiveData<>();

            partCommentCounts.put(position, result);
            refreshPartComments(position);

        }

        return result;

    }

    /**
     * Reports one part until the lesson is loaded.
     */
    public int getPartCount() {

        return partLesson != null ? partLesson.getParts().size() : 1;

    }

    public MutableLiveData<String> getContent(int part) {

        MutableLiveData<String> result = partContents.get(part);

        if(result == null) {

            result = new MutableLiveData<>();

            partContents.put(part, result);
            refreshPartContent(part);

        }

        return result;

    }

}
