/*
 * Searches for users matching a text snippet through one of several discussion endpoints, sending
 * the id field that each endpoint expects. Results reach the callback only when the request
 * succeeds and the activity that was current at call time is still resumed; otherwise the callback
 * is never called. Profiles whose ids are in the exclusion list are removed before the list is
 * passed on.
 */
package com.ralritec.app.ui.common.widgets;

import com.ralritec.app.App;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.core.models.Profile;
import com.ralritec.core.web.GetUsersProfileResult;
import com.ralritec.core.web.ParamMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MentionSearch {
    private App app;
    private int itemId;
    private String endpoint;
    private Integer type;

    public MentionSearch(App app, String endpoint, int itemId, Integer type) {
        this.app        = app;
        this.endpoint   = endpoint;
        this.itemId     = itemId;
        this.type       = type;
    }
    public void searchUsers(String snippet, final List<Integer> exclusions, final SearchCallback callback) {
        ParamMap params = ParamMap.create();

        // Each endpoint names its item id differently, and only the lesson comment search also
        // sends type. An unrecognised endpoint is still requested, with no parameters.
        switch (endpoint) {
            case "Discussion/SearchMentionUsers":
                params.add("postId", itemId).add("query", snippet);
                break;

            case "Discussion/SearchPostCommentMentionUsers":
                params.add("postId", itemId).add("query", snippet);
                break;

            case "Discussion/SearchCodeCommentMentionUsers":
                params.add("codeId", itemId).add("query", snippet);
                break;

            case "Discussion/SearchLessonCommentMentionUsers":
                params.add("quizId", itemId).add("type", type).add("query", snippet);
                break;

            case "Discussion/SearchUserLessonCommentMentionUsers":
                params.add("lessonId", itemId).add("query", snippet);
                break;
        }

        // Captured before the request, so the check in the callback refers to the activity that
        // started the search.
        final BaseActivity activity = app.getCurrentActivity();

        app.getWebService().request(GetUsersProfileResult.class, endpoint, params, result -> {
            if (result.isSuccessful() && activity.isResumed()) {
                if (null != exclusions && exclusions.size() > 0) {
                    ArrayList<Profile>		profiles= result.getUsers();
                    // Removal goes through the iterator so entries can be dropped during the walk;
                    // the result's own list is edited in place.
                    Iterator<Profile>		iter	= profiles.iterator();
                    Profile					profile;
                    Integer					profileId;

                    while (iter.hasNext()) {
                        profile		= iter.next();
                        profileId	= profile.getId();

                        if (exclusions.contains(profileId)) {
                            iter.remove();
                        }
                    }

                    callback.onResult(profiles);
                } else {
                    callback.onResult(result.getUsers());
                }
            }
        });
    }

    public interface SearchCallback {
        void onResult(ArrayList<Profile> users);
    }
}
