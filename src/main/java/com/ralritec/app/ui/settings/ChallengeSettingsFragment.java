/*
 * Lets the user turn challenge play on or off for each course. When the view is created it fetches
 * the profile and shows a switch for every known course, with play enabled on those whose id
 * appears among the profile's challenge skills. The loading view moves between loading, hidden and
 * error modes, and its retry repeats the fetch. Flipping a switch updates the local course, sends
 * a toggle request, and restores the previous state if the request fails.
 */
package com.ralritec.app.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.app.views.loading.LoadingView;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ProfileResult;
import com.ralritec.core.web.ServiceResult;

import java.util.ArrayList;
import java.util.List;

public class ChallengeSettingsFragment extends AppFragment {

    private LoadingView loadingView;
    private ChallengeAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once in onCreate, so it outlives view recreation.
        // loadChallengeSkills empties it before each load.
        adapter = new ChallengeAdapter();

        setTitleRes(R.string.page_title_settings_challenges);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the settings layout
        View view = inflater.inflate(R.layout.fragment_settings_challenges, container, false);

        // Set up list view
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        // Set up loading view for error/loading mode
        loadingView = (LoadingView) view.findViewById(R.id.loading_view);
        loadingView.setErrorRes(R.string.error_unknown_text);
        // Retry reruns the same load, which clears the list first.
        loadingView.setOnRetryListener(this::loadChallengeSkills);

        // Start loading the challenge skills
        loadChallengeSkills();

        return view;
    }

    @Override
    public boolean shouldShowToolbar() {
        return false;
    }

    private void loadChallengeSkills() {
        // Clearing first keeps the list empty while loading or after an error, instead of showing
        // old courses.
        adapter.clear();
        // 1: loading
        loadingView.setMode(1);
        // The callback runs with a result that may be unsuccessful, so both branches must move the
        // loading view out of loading mode.
        getApp().getWebService().request(ProfileResult.class, "Profile/GetProfile", null, (result) -> {

            if (result.isSuccessful()) {
                // 0: hidden
                loadingView.setMode(0);

                // Enable play on the courses that are among the profile's challenge skills
                List<CourseInfo> contributedCourses = new ArrayList<>();
                // Every known course is listed, but only those matching a challenge skill are
                // enabled here. For example, with courses 1, 2 and 3 and challenge skill 2, only
                // course 2 is set enabled, while 1 and 3 keep whatever flag the copy carried.
                for (CourseInfo course : getApp().getAdManager().getCourseInfos()) {
                    // The flag is set on the copy that goes to the adapter, not on the object
                    // returned by getCourseInfos.
                    course = course.copy();
                    for (CourseInfo ch : result.getProfile().getChallengeSkills()) {
                        if (ch.getId() == course.getId()) {
                            course.setPlayEnabled(true);
                            break;
                        }
                    }

                    contributedCourses.add(course);
                }

                adapter.setCourses(contributedCourses);

            } else {
                // 2: error
                loadingView.setMode(2);
            }
        });
    }

    private class ChallengeAdapter extends RecyclerView.Adapter<ChallengeAdapter.ChallengeViewHolder> {

        private List<CourseInfo> courses;

        private ChallengeAdapter() {
            courses = new ArrayList<>();
        }

        @Override
        public void onBindViewHolder(ChallengeViewHolder holder, int position) {
            holder.bind(courses.get(position));
        }

        @Override
        public ChallengeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_settings_challenge, parent, false);
            return new ChallengeViewHolder(view);
        }

        public void clear() {
            courses.clear();
            notifyDataSetChanged();
        }

        public void setCourses(List<CourseInfo> list) {
            // The given list is kept by reference, so a later clear() empties that same list
            // object.
            courses = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return courses.size();
        }

        public class ChallengeViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
            private SimpleDraweeView iconView;
            private SwitchCompat switchView;
            private CourseInfo course;

            public ChallengeViewHolder(View itemView) {
                super(itemView);

                iconView = (SimpleDraweeView) itemView.findViewById(R.id.course_icon);
                switchView = (SwitchCompat) itemView.findViewById(R.id.course_switch);
                // The listener is set once per holder. bind calls setChecked, which can fire this
                // listener, so onCheckedChanged has to ignore calls that match the stored flag.
                switchView.setOnCheckedChangeListener(this);
            }

            public void bind(CourseInfo course) {
                this.course = course;
                switchView.setText(course.getLanguageName());
                switchView.setChecked(course.isPlayEnabled());
                iconView.setImageURI(getApp().getWorkManager().getCourseIconUrl(course.getId()));
            }

            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                // Do not work on settings changes that were triggered through the binding
                if (course.isPlayEnabled() == checked) {
                    return;
                }

                // Toggle play and update on the backend
                course.setPlayEnabled(checked);
                getApp().getWebService().request(ServiceResult.class,
                        "Profile/TogglePlay",
                        ParamMap.create()
                                .add("courseId", course.getId())
                                .add("enable", checked),
                        result -> {
                            // On failure the flag is flipped back before setChecked. The guard
                            // above then sees matching state, and no second request is sent.
                            if (!result.isSuccessful()) {
                                // revert settings for unsuccessful response
                                course.setPlayEnabled(!checked);
                                switchView.setChecked(course.isPlayEnabled());
                            }
                        });
            }
        }
    }
}
