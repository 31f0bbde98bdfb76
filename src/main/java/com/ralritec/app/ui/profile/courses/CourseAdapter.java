/*
 * Lists courses as RecyclerView rows, each with a name, an icon, the viewer's progress in that
 * course and, when the menu is enabled, a cache status indicator. The owning screen fills the list
 * through setCourses and may set the Profile whose skills supply progress. It later calls
 * updateProgress or updateCacheProgress with a course id, which posts a named payload so only that
 * part of the row is redrawn instead of the whole row. Row clicks and menu-button clicks go to the
 * Listener given at construction.
 */
package com.ralritec.app.ui.profile.courses;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;

import app.bundle.StringUtils;
import app.courses.CourseCacheManager;

import java.util.ArrayList;
import java.util.List;

public class CourseAdapter extends RecyclerView.Adapter<CourseAdapter.CourseViewHolder> {

    /**
     * Replaced wholesale by setCourses, which stores the given list itself, and shortened in place
     * by removeCourse.
     */
    private List<CourseInfo> courses;
    private Listener listener;
    /**
     * Optional; while it is null, rows read skills from the signed-in user's profile held by the
     * UserManager.
     */
    private Profile profile;
    /**
     * Passed to every view holder; when false, the menu button and cache icon are hidden and cache
     * status is never refreshed.
     */
    private boolean showMenu;

    public CourseAdapter(Listener listener, boolean showMenu) {
        this.listener = listener;
        this.showMenu = showMenu;
        // Item ids come from course ids in getItemId, so each course must appear at most once in
        // the list.
        setHasStableIds(true);
        courses = new ArrayList<>();
    }

    /**
     * Linear search by id; returns -1 when the course is not in the list.
     */
    private int indexOfCourse(int courseId) {
        for (int i = 0; i < courses.size(); i++) {
            if (courses.get(i).getId() == courseId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, int position) {
        holder.bind(courses.get(position));
    }

    @Override
    public void onBindViewHolder(CourseViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            if (payloads.contains("cache_progress")) {
                holder.updateCacheStatus();
            }

            if (payloads.contains("progress")) {
                holder.updateProgress();
            }
        }
    }

    /**
     * Called for each cache progress event; the row re-reads the download status itself, so no
     * progress value is passed along.
     */
    public void updateCacheProgress(int courseId) {
        notifyItemChanged(indexOfCourse(courseId), "cache_progress");
    }

    @Override
    public CourseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.view_course_picker_item, parent, false);
        return new CourseViewHolder(itemView, listener, showMenu);
    }

    /**
     * Posts the "progress" payload so only the progress bar of that course's row is recalculated
     * from the current skill.
     */
    public void updateProgress(int courseId) {
        notifyItemChanged(indexOfCourse(courseId), "progress");
    }

    /**
     * Finds the row through CourseInfo equality in indexOf; the removal notification uses the
     * position found before the element is removed.
     */
    public void removeCourse(CourseInfo course) {
        int position = courses.indexOf(course);
        courses.remove(position);
        notifyItemRemoved(position);
    }

    public void setCourses(List<CourseInfo> courses) {
        this.courses = courses;
        notifyDataSetChanged();
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    @Override
    public long getItemId(int position) {
        return courses.get(position).getId();
    }

    public interface Listener {

        void onMenuClick(CourseInfo course, View anchor);

        void onCourseClick(CourseInfo course);
    }

    /**
     * Non-static so that bind and updateProgress read the adapter's current profile field each
     * time they run.
     */
    public class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Listener listener;
        private TextView nameView;
        private TextView detailsView;
        private ProgressBar progressView;
        private ProgressBar cacheProgressView;
        private ImageView cacheStatusView;
        private SimpleDraweeView icon;
        private CourseInfo course;
        private boolean showMenu;

        private CourseViewHolder(View itemView, Listener listener, boolean showMenu) {
            super(itemView);

            this.showMenu = showMenu;
            this.listener = listener;
            icon = (SimpleDraweeView) itemView.findViewById(R.id.course_icon);
            nameView = (TextView) itemView.findViewById(R.id.course_name);
            detailsView = (TextView) itemView.findViewById(R.id.course_details);
            ViewGroup detailsContainer = (ViewGroup) itemView.findViewById(R.id.course_details_container);
            progressView = (ProgressBar) itemView.findViewById(R.id.course_progress);
            cacheProgressView = (ProgressBar) itemView.findViewById(R.id.cache_progress);
            cacheStatusView = (ImageView) itemView.findViewById(R.id.cache_status);
            // The cache progress bar starts hidden; updateCacheStatus shows it for only one
            // download status.
            cacheProgressView.setVisibility(View.GONE);

            ImageButton menu = (ImageButton) itemView.findViewById(R.id.menu_button);
            menu.setOnClickListener(this);
            itemView.setOnClickListener(this);

            cacheStatusView.setVisibility(showMenu ? View.VISIBLE : View.GONE);
            menu.setVisibility(showMenu ? View.VISIBLE : View.GONE);

            // Without the menu button at the row's end, the details container gets a right margin
            // instead, so its text keeps a gap from the edge.
            if (!showMenu) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) detailsContainer.getLayoutParams();
                params.rightMargin = detailsContainer.getResources().getDimensionPixelSize(R.dimen.profile_course_container_padding);
            }

            ThemeUtils.tintProgressBar(progressView);
            ThemeUtils.tintProgressBar(cacheProgressView);
        }

        public void bind(CourseInfo course) {
            this.course = course;
            nameView.setText(course.getName());

            // Fresco tries the requests in order and shows the first one it can serve, so a
            // locally cached thumbnail file is preferred over the remote icon URL.
            ImageRequest thumbnail = ImageRequest.fromUri("file://" +
                    CourseCacheManager.courseThumbnailPath(nameView.getContext(), course.getId()));
            ImageRequest iconRequest = ImageRequest.fromUri(App.getInstance().getWorkManager().getCourseIconUrl(course.getId()));

            // Passing the old controller lets a recycled row hand its previous controller to the
            // builder rather than starting from nothing.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(new ImageRequest[]{thumbnail, iconRequest})
                    .setOldController(icon.getController())
                    .build();
            icon.setController(controller);

            detailsView.setText(itemView.getContext().getString(R.string.course_learners_format, StringUtils.formatCompact(course.getLearners(), false)));

            detailsView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            UserCourse skill;

            // The profile given to the adapter wins; otherwise the signed-in user's profile
            // supplies the skill.
            if (profile != null) {
                skill = profile.getSkill(course.getId());
            } else {
                skill = App.getInstance().getUserManager().getProfile().getSkill(course.getId());
            }

            // Progress is a fraction scaled by 100, e.g. 0.42 becomes 42; a course without a skill
            // shows 0.
            progressView.setProgress((int) ((skill != null ? skill.getProgress() : 0) * 100f));
            updateCacheStatus();
        }

        void updateCacheStatus() {
            if (!showMenu) {
                return;
            }
            CourseCacheManager courseCacheManager = App.getInstance().getExperimentHelper();
            int state = courseCacheManager.getDownloadStatus(course.getId(), course.getVersion());
            // Status 2 shows the cache progress bar in place of the icon and returns early, so the
            // reset below does not hide it again. Every other status, including one not listed,
            // falls through to show the icon tinted with the theme accent color. When no case
            // matches, the icon keeps its previous image.
            switch (state) {
                case 1:
                    cacheStatusView.setImageResource(R.drawable.ic_cloud_queue_black_48dp);
                    break;
                case 2:
                    cacheProgressView.setVisibility(View.VISIBLE);
                    cacheStatusView.setVisibility(View.GONE);
                    // Same scaling as course progress, e.g. a cache progress of 0.5 is shown as
                    // 50.
                    cacheProgressView.setProgress((int) (courseCacheManager.getProgress(course.getId()) * 100));
                    return;
                case 3:
                    cacheStatusView.setImageResource(R.drawable.ic_cloud_done_black_48dp);
                    break;
                case 4:
                    cacheStatusView.setImageResource(R.drawable.ic_cloud_download_black_48dp);
                    break;
            }
            cacheProgressView.setVisibility(View.GONE);
            cacheStatusView.setVisibility(View.VISIBLE);
            cacheStatusView.setColorFilter(ColorUtils.resolveThemeColor(cacheStatusView.getContext(), R.attr.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        void updateProgress() {
            // Same profile fallback as bind, written as one expression; only the progress bar is
            // touched.
            UserCourse skill = (profile != null ? profile : App.getInstance().getUserManager().getProfile()).getSkill(course.getId());
            progressView.setProgress(skill == null ? 0 : (int) (skill.getProgress() * 100f));
        }

        @Override
        public void onClick(View view) {
            // The menu button and the whole row share this listener; the button's id tells them
            // apart, and any other view counts as a row click.
            if (view.getId() == R.id.menu_button) {
                listener.onMenuClick(course, view);
            } else {
                listener.onCourseClick(course);
            }
        }
    }
}
