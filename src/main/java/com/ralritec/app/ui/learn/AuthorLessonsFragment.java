/*
 * Lists one author's lessons on the collection screen, sending a "GetLessonsByAuthor" request
 * keyed by the user id taken from the fragment arguments. The title uses the author name passed in
 * the arguments. When no name was passed, the user profile is fetched and the title is set when
 * the response arrives.
 */
package com.ralritec.app.ui.learn;

import android.os.Bundle;

import com.ralritec.R;
import com.ralritec.core.web.GetUserResult;
import com.ralritec.core.web.ParamMap;

public class AuthorLessonsFragment extends CollectionFragment {

    private String userName;
    private int userId;

    @Override
    protected ParamMap buildParams() {
        return ParamMap.create()
                .add("userId", userId);
    }

    @Override
    protected void loadTitle() {
        Bundle args = getArguments();
        // With no arguments at all, userName is null and the title is resolved through the profile
        // request.
        userName = args != null ? args.getString("user_name") : null;
        if (userName != null) {
            setTitle(getString(R.string.page_title_author_lessons_format, userName));
            return;
        }
        getApp().getWebService().request(GetUserResult.class, "Profile/GetUser",
                ParamMap.create().add("id", userId), result -> {
                    // The response can arrive after the view is torn down, so it is dropped in
                    // that case; a failed request leaves the title unset.
                    if (!isViewActive()) {
                        return;
                    }
                    if (result.isSuccessful()) {
                        userName = result.getUser().getName();
                        setTitle(getString(R.string.page_title_author_lessons_format, userName));
                    }

                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments userId stays 0, and both the lesson and profile requests are sent with
        // that id.
        if (getArguments() != null) {
            userId = getArguments().getInt("user_id");
        }
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    protected String getRequestName() {
        return "GetLessonsByAuthor";
    }
}
