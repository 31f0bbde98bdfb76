/*
 * A RecyclerView adapter that lists a user's lessons as rows and can add one extra row after the
 * last lesson. That row is either a loading footer (view type 99) or a placeholder (view type 98).
 * Lessons are appended a page at a time, and single lessons can be removed or put back. The item
 * count is the number of lessons plus at most one extra row. showLoadingFooter and
 * setPlaceholderShown each turn the other row off, so only one extra row exists at a time. Rows
 * are drawn from adapter-level state (highlighted id, hideStatus, readOnly, language colors), and
 * clicks go to a LessonActionListener.
 */
package com.ralritec.app.ui.factory.lesson;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.core.models.UserLesson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class LessonAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context context;
    private LessonActionListener listener;
    private boolean loadingFooterShown = false;
    private boolean  placeholderShown = false;
    private HashMap<String, Integer> languageColors;
    private boolean useLanguageColors;
    private List<UserLesson> lessons = new ArrayList<>();
    private boolean readOnly;
    private boolean hideStatus;
    private int highlightedLessonId;

    /**
     * Status 1 and any unlisted code, including 0, use the same color, so a draft and a pending
     * lesson get the same background.
     */
    private int getStatusColor(int status) {
        switch (status) {
            case 1:
                return ContextCompat.getColor(context, R.color.challenge_draw_color);
            case 2:
                return ContextCompat.getColor(context, R.color.error_color);
            case 3:
                return ContextCompat.getColor(context, R.color.app_accent_color);
            default:
                return ContextCompat.getColor(context, R.color.challenge_draw_color);
        }
    }

    /**
     * Codes 0 to 3 each have their own label, and any other code falls back to the pending label.
     */
    private String getStatusText(int status) {
        int resId;
        switch (status) {
            case 0:
                resId = R.string.lf_submission_status_draft;
                break;
            case 1:
                resId = R.string.submission_status_pending;
                break;
            case 2:
                resId = R.string.submission_status_declined;
                break;
            case 3:
                resId = R.string.submission_status_approved;
                break;
            default:
                resId = R.string.submission_status_pending;
        }
        return context.getString(resId);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer and placeholder rows only show a fixed layout, so only lesson rows, whose
        // positions are below lessons.size(), need binding.
        if (holder instanceof LessonViewHolder) {
            ((LessonViewHolder) holder).bind(lessons.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These view type codes must match the values returned by getItemViewType. Both extra rows
        // reuse FooterViewHolder because there is nothing in them to bind.
        if (viewType == 99) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.forum_list_footer, parent, false));
        }
        else if (viewType == 98) {
            return new FooterViewHolder(LayoutInflater.from(context).inflate(R.layout.view_fab_placeholder, parent, false));
        }
        View view = LayoutInflater.from(context).inflate(R.layout.view_submissions_item, parent, false);
        return new LessonViewHolder(view);
    }

    public void addLessons(Collection<UserLesson> lessons) {
        // The old size is taken before addAll so the range notice starts at the old end. With 20
        // lessons loaded and 20 added, positions 20 to 39 are reported.
        int offset = getLessonCount();
        this.lessons.addAll(lessons);
        notifyItemRangeInserted(offset, lessons.size());
    }

    public int getLessonCount() {
        return lessons.size();
    }

    public void hideLoadingFooter() {
        // The extra row always sits at position lessons.size(). The guard stops a removal notice
        // for a row that is not there.
        if (!loadingFooterShown) return;
        loadingFooterShown = false;
        notifyItemRemoved(lessons.size());
    }

    public int indexOfLesson(UserLesson item) {
        return lessons.indexOf(item);
    }

    /**
     * Puts a lesson back at its earlier position. The index must be between 0 and the current
     * size, or List.add throws.
     */
    public void restoreLesson(int index, UserLesson lesson) {
        lessons.add(index, lesson);
        notifyItemInserted(index);
    }

    public void removeLesson(UserLesson lesson) {
        // The lesson is found through UserLesson.equals. A lesson that is not in the list is
        // ignored with no notice.
        int index = lessons.indexOf(lesson);
        if (index != -1) {
            lessons.remove(index);
            notifyItemRangeRemoved(index, 1);
        }
    }

    public void clearLessons() {
        lessons.clear();
        loadingFooterShown = false;
        placeholderShown = false;
        // The lessons and both extra-row flags are reset together, so the whole list is refreshed
        // instead of sending range notices.
        notifyDataSetChanged();
    }

    public void setLanguageColors(HashMap<String, Integer> languageColors) {
        this.languageColors = languageColors;
    }
    public void setUseLanguageColors(boolean useLanguageColors) {
        this.useLanguageColors = useLanguageColors;
    }

    public void setListener(LessonActionListener listener) {
        this.listener = listener;
    }

    public void setPlaceholderShown(boolean placeholderShown) {
        // Returns early when nothing changes, which avoids a second insert or remove notice for
        // the row at lessons.size().
        if (this.placeholderShown == placeholderShown) return;
        this.placeholderShown = placeholderShown;
        if (placeholderShown) {
            // The footer is removed first so the placeholder does not share position
            // lessons.size() with it.
            hideLoadingFooter();
            notifyItemInserted(lessons.size());
        }
        else {
            notifyItemRemoved(lessons.size());
        }
    }

    public void setHighlightedLessonId(int highlightedLessonId) {
        this.highlightedLessonId = highlightedLessonId;
    }

    public void showLoadingFooter() {
        if (loadingFooterShown) return;
        // Clearing the placeholder first keeps the two extra rows mutually exclusive.
        setPlaceholderShown(false);
        loadingFooterShown = true;
        notifyItemInserted(lessons.size());
    }

    @Override
    public int getItemCount() {
        int extra = 0;
        // There is one extra row whichever flag is set, because the two are never set together.
        if (loadingFooterShown || placeholderShown) {
            extra = 1;
        }
        if (lessons == null) return extra;
        return lessons.size() + extra;
    }

    @Override
    public long getItemId(int position) {
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            // Lesson rows use the lesson's own id as their stable id.
            return lessons.get(position).getId();
        }
        // The footer gets -99 and the placeholder gets -98, so each extra row keeps the same id
        // between changes.
        return -viewType;
    }

    @Override
    public final int getItemViewType(int position) {
        // The footer is checked first, so if both flags were ever set, the row would show as the
        // footer.
        if (loadingFooterShown && position == lessons.size()) {
            return 99;
        }
        else if (placeholderShown && position == lessons.size()) {
            return 98;
        }
        return 0;
    }

    public LessonAdapter(Context context) {
        this(context, false);
    }

    public LessonAdapter(Context context, boolean hideStatus) {
        this.context = context;
        this.hideStatus = hideStatus;
        // With stable ids, RecyclerView matches rows through getItemId when the data changes.
        setHasStableIds(true);
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds one lesson row and keeps the last lesson bound to it, so a click reports that lesson.
     */
    public class LessonViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView questionText;
        private TextView questionType;
        private TextView questionLanguage;
        private TextView questionStatus;
        private View menuButton;
        private UserLesson lesson;

        /**
         * The row and its menu button share one listener, and onClick tells them apart by view id.
         */
        public LessonViewHolder(View itemView) {
            super(itemView);

            questionText = itemView.findViewById(R.id.question_text);
            questionType = itemView.findViewById(R.id.question_type);
            questionLanguage = itemView.findViewById(R.id.question_language);
            questionStatus = itemView.findViewById(R.id.question_status);
            menuButton = itemView.findViewById(R.id.menu_button);
            menuButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void bind(UserLesson lesson) {
            this.lesson = lesson;

            // A row is highlighted when its lesson id equals highlightedLessonId. The field starts
            // at 0 until a caller sets it.
            if (highlightedLessonId == lesson.getId()) {
                itemView.setBackgroundResource(R.drawable.list_highlighted_item_background);
            }
            else {
                itemView.setBackgroundResource(R.drawable.list_item_background);
            }

            questionText.setText(lesson.getName());
            questionType.setText(lesson.getTypeText(context));

            if (hideStatus) {
                questionStatus.setVisibility(View.GONE);
            }
            else {
                questionStatus.setText(getStatusText(lesson.getStatus()));
                questionStatus.setBackgroundColor(getStatusColor(lesson.getStatus()));
            }

            if (menuButton != null) {
                // The menu button is hidden for status 1 (pending), status 3 (approved), or when
                // readOnly is set. INVISIBLE keeps the row layout from shifting.
                if (lesson.getStatus() == 1 || lesson.getStatus() == 3 || readOnly) {
                    menuButton.setVisibility(View.INVISIBLE);
                } else {
                    menuButton.setVisibility(View.VISIBLE);
                }
            }

            // A lesson without a language shows "...".
            questionLanguage.setText(lesson.getLanguage() == null ? "..." : lesson.getLanguage().toLowerCase());

            // The color is looked up by the lowercased language name. The theme's primary color is
            // used when colors are turned off, no map is set, the language is null, or the map has
            // no entry.
            Integer color = null;
            if (languageColors != null && lesson.getLanguage() != null && useLanguageColors) {
                color = languageColors.get(lesson.getLanguage().toLowerCase());
            }
            if (color == null)
                color = ColorUtils.resolveThemeColor(context, R.attr.colorPrimary);
            questionLanguage.setBackgroundColor(color);
        }

        @Override
        public void onClick(View v) {
            // Clicks are dropped when no listener is set.
            if (listener == null) return;
            if (v.getId() == R.id.menu_button) {
                listener.onLessonMenuClick(lesson, v);
            }
            else {
                listener.onLessonClick(lesson);
            }
        }
    }

    public interface LessonActionListener {
        void onLessonClick(UserLesson lesson);
        void onLessonMenuClick(UserLesson lesson, View menu);
    }
}
