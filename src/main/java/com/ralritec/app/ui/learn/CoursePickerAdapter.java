/*
 * Lists courses grouped into CourseSection objects, each taking a header row followed by its
 * course rows, with each section's start position coming from SectionedAdapter. A course row loads
 * its icon, then shows either the user's progress or the learner count and, when showMenu is set,
 * the cache state from CourseCacheManager. When one course changes, callers use
 * notifyCourseProgressChanged or a payload so the holder reruns only updateProgress or
 * updateCacheStatus instead of a full bind. Clicks go to the CoursePickerListener, if one is set.
 */
package com.ralritec.app.ui.learn;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ralritec.app.ui.base.SectionedAdapter;
import com.ralritec.app.ui.common.widgets.ThemeUtils;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Profile;
import com.ralritec.core.models.UserCourse;

import app.bundle.StringUtils;
import app.courses.CourseCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Courses in titled sections. Rows show the signed-in user's progress; with showMenu they also
 * show the offline cache state and a menu button.
 */
public class CoursePickerAdapter extends SectionedAdapter<RecyclerView.ViewHolder> {

    /**
     * Fixed for the adapter's lifetime: holders read it once at creation to show or hide the menu
     * button and cache icon, and updateCacheStatus reads it to skip cache work.
     */
    private final boolean showMenu;
    /**
     * May stay null, in which case row and menu clicks are ignored.
     */
    private CoursePickerListener listener;

    public CoursePickerAdapter(boolean showMenu) {
        this.showMenu = showMenu;
    }

    public void setListener(CoursePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Adapter position of the course's row, or -1 when no section holds it.
     */
    public int getPositionOfCourse(int courseId) {
        // A section's header row sits at its start position and its courses follow, so in a
        // section starting at 5 the course at index 2 is at 5 + 1 + 2 = 8. The first match in
        // getSections order wins, so a course listed in two sections is found in the earlier one.
        for (Section section : getSections()) {
            List<?> items = section.getItems();
            for (int i = 0; i < items.size(); i++) {
                // Every item is cast to CourseInfo, so the sections are expected to hold only
                // courses.
                if (((CourseInfo) items.get(i)).getId() == courseId) {
                    return section.getStartPosition() + 1 + i;
                }
            }
        }
        return -1;
    }

    /**
     * Rebinds the course's progress only.
     */
    public void notifyCourseProgressChanged(CourseInfo course) {
        int position = getPositionOfCourse(course.getId());
        if (position != -1) {
            // The "progress" payload reaches the three-argument onBindViewHolder, which reruns
            // only updateProgress, so the icon is not reloaded. A course that is not shown is
            // skipped.
            notifyItemChanged(position, "progress");
        }
    }

    /**
     * A payload other than "progress" or "cache_progress" changes nothing on a bound course row,
     * while header rows still get a full bind.
     */
    public void notifyItemWithPayload(int position, Object payload) {
        notifyItemChanged(position, payload);
    }

    /**
     * Call after the items of a section were reordered or replaced in place.
     */
    public void refresh() {
        recalculatePositions();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 1 is taken as a section header; every other type builds a course row.
        if (viewType == 1) {
            return new HeaderViewHolder(inflater.inflate(R.layout.view_course_picker_header, parent, false));
        }
        return new CourseViewHolder(inflater.inflate(R.layout.view_course_picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below expect the section object at a header position and a CourseInfo at a
        // course position.
        Object item = getItemAt(position);
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).bind((CourseSection) item);
        } else {
            ((CourseViewHolder) holder).bind((CourseInfo) item);
        }
    }

    /**
     * "cache_progress" refreshes only the cache indicator and "progress" only the progress bar.
     * No payload means a full bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Headers have no partial updates, so they are always fully rebound, as are rows with no
        // payload. RecyclerView may merge several payloads into one list, so both checks below can
        // run in one call.
        if (payloads.isEmpty() || !(holder instanceof CourseViewHolder)) {
            onBindViewHolder(holder, position);
            return;
        }
        CourseViewHolder courseHolder = (CourseViewHolder) holder;
        if (payloads.contains("cache_progress")) {
            courseHolder.updateCacheStatus();
        }
        if (payloads.contains("progress")) {
            courseHolder.updateProgress();
        }
    }

    public interface CoursePickerListener {
        void onCourseClick(CourseInfo course);

        void onCourseMenuClick(CourseInfo course, View anchorView);
    }

    public static class CourseSection extends SectionedAdapter.Section<CourseInfo> {

        private final String title;
        private final List<CourseInfo> items = new ArrayList<>();

        public CourseSection(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void addCourse(CourseInfo course) {
            items.add(course);
        }

        /**
         * The section's own list: sorting or editing it changes the section.
         */
        @Override
        public List<CourseInfo> getItems() {
            return items;
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.section_title);
        }

        void bind(CourseSection section) {
            titleView.setText(section.getTitle());
            // An empty section keeps its row but shows no title.
            titleView.setVisibility(section.getItems().isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private class CourseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final SimpleDraweeView icon;
        private final TextView nameView;
        private final TextView detailsView;
        private final ProgressBar progressView;
        private final ProgressBar cacheProgressView;
        private final ImageView cacheStatusView;
        /**
         * Set by bind and read by the click handler and both update methods, which assume the
         * holder was bound first.
         */
        private CourseInfo course;

        CourseViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.course_icon);
            nameView = itemView.findViewById(R.id.course_name);
            detailsView = itemView.findViewById(R.id.course_details);
            progressView = itemView.findViewById(R.id.course_progress);
            cacheProgressView = itemView.findViewById(R.id.cache_progress);
            cacheStatusView = itemView.findViewById(R.id.cache_status);
            View menuButton = itemView.findViewById(R.id.menu_button);

            // One listener serves both the row and the menu button; onClick tells them apart by
            // view id.
            menuButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
            // Because showMenu never changes, these visibilities are set once here;
            // cacheProgressView stays hidden until updateCacheStatus sees a download in progress.
            menuButton.setVisibility(showMenu ? View.VISIBLE : View.GONE);
            cacheStatusView.setVisibility(showMenu ? View.VISIBLE : View.GONE);
            cacheProgressView.setVisibility(View.GONE);

            ThemeUtils.tintProgressBar(progressView);
            ThemeUtils.tintProgressBar(cacheProgressView);
        }

        void bind(CourseInfo course) {
            this.course = course;
            nameView.setText(course.getName());

            // The cached thumbnail shows first when there is one, else the remote one.
            ImageRequest thumbnail = ImageRequest.fromUri("file://" +
                    CourseCacheManager.courseThumbnailPath(nameView.getContext(), course.getId()));
            ImageRequest remote = ImageRequest.fromUri(App.getInstance().getWorkManager().thumbnailUrl(course.getId()));
            // Fresco tries the requests in array order. setOldController hands over the recycled
            // row's previous controller so Fresco can reuse it rather than build from scratch.
            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(new ImageRequest[]{thumbnail, remote})
                    .setOldController(icon.getController())
                    .build();
            icon.setController(controller);

            // Both updates run on every full bind, so a recycled row never keeps the previous
            // course's progress or cache state.
            updateProgress();
            updateCacheStatus();
        }

        /**
         * Courses the user takes show their progress; the others show their learner count.
         */
        void updateProgress() {
            Profile profile = App.getInstance().getUserManager().getProfile();
            UserCourse skill = profile != null ? profile.getSkill(course.getId()) : null;
            // A missing profile or a course the user has not started falls back to the learner
            // count. The progress cast truncates, so 0.999 shows as 99, not 100.
            if (skill != null) {
                progressView.setVisibility(View.VISIBLE);
                detailsView.setVisibility(View.GONE);
                // Progress is a fraction, so 0.42 shows as 42 of 100.
                progressView.setProgress((int) (skill.getProgress() * 100f));
            } else {
                progressView.setVisibility(View.GONE);
                detailsView.setVisibility(View.VISIBLE);
                detailsView.setText(detailsView.getContext().getString(R.string.course_learners_format,
                        StringUtils.formatCompact(course.getLearners(), false)));
            }
        }

        /**
         * 1 not cached, 2 downloading, 3 cached, 4 cached at an older version.
         */
        void updateCacheStatus() {
            // Without showMenu the cache views were hidden at creation and stay hidden, so no
            // cache lookup is made.
            if (!showMenu) {
                return;
            }
            CourseCacheManager cacheManager = App.getInstance().getExperimentHelper();
            // The course version is passed along so a copy cached at an older version can be told
            // apart from a current one.
            int status = cacheManager.getDownloadStatus(course.getId(), course.getVersion());
            if (status == 2) {
                cacheStatusView.setVisibility(View.GONE);
                cacheProgressView.setVisibility(View.VISIBLE);
                // The download fraction becomes a percentage, so 0.5 fills half the bar; returning
                // here leaves the hidden status icon as it was.
                cacheProgressView.setProgress((int) (cacheManager.getProgress(course.getId()) * 100f));
                return;
            }

            // Status 1 and any value not listed fall through to the default icon.
            switch (status) {
                case 3:
                    cacheStatusView.setImageResource(R.drawable.ic_cloud_done_black_48dp);
                    break;
                case 4:
                    cacheStatusView.setImageResource(R.drawable.ic_cloud_download_black_48dp);
                    break;
                default:
                    cacheStatusView.setImageResource(R.drawable.ic_cloud_queue_black_48dp);
                    break;
            }
            cacheProgressView.setVisibility(View.GONE);
            cacheStatusView.setVisibility(View.VISIBLE);
            // The tint is applied again after every image change, using the accent colour resolved
            // from the current theme.
            cacheStatusView.setColorFilter(ColorUtils.resolveThemeColor(cacheStatusView.getContext(), R.attr.colorAccent), PorterDuff.Mode.SRC_IN);
        }

        @Override
        public void onClick(View view) {
            if (listener == null) {
                return;
            }
            // The menu button is passed as the anchor so the listener can position what it shows
            // against it.
            if (view.getId() == R.id.menu_button) {
                listener.onCourseMenuClick(course, view);
            } else {
                listener.onCourseClick(course);
            }
        }
    }
}
