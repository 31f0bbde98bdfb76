/*
 * Shows a course's lessons as cards in a RecyclerView and reports card taps to a listener. Each
 * holder reads the lesson's progress from the CourseProgressTracker at bind time, so the status
 * styling, icon and elevation follow the tracker rather than the lesson object. The lesson list
 * belongs to the adapter and is replaced whole by updateLessons, which rebinds every card. A
 * card's "n of total" label is worked out from the lesson's position in that shared list.
 */
package com.ralritec.app.ui.learn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralritec.R;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.feed.cards.AbstractFeedHolder;
import com.ralritec.core.models.Item;
import com.ralritec.core.models.Lesson;
import com.ralritec.core.models.LessonState;

import app.courses.CourseProgressTracker;
import app.bundle.DateUtils;

import java.util.ArrayList;
import java.util.Collection;

public class LessonAdapter extends RecyclerView.Adapter<AbstractFeedHolder> {

    public interface LessonClickListener {
        void onLessonClick(Lesson lesson, LessonState lessonState);
    }

    private ArrayList<Lesson> lessons;
    private LessonClickListener clickListener;
    /**
     * Queried on every bind for the state of the lesson being shown; it is not cached in the
     * adapter.
     */
    private CourseProgressTracker progressStore;

    /**
     * The incoming collection is copied, so later changes to it do not reach the adapter. Stable
     * ids rely on getItemId, which uses lesson ids, so those ids should be unique.
     */
    public LessonAdapter(Collection<Lesson> initialLessons, CourseProgressTracker progressStore) {
        lessons = new ArrayList<>(initialLessons);
        this.progressStore = progressStore;
        setHasStableIds(true);
    }

    /**
     * Returns the adapter's own list rather than a copy; changing it without a notify call leaves
     * the RecyclerView out of step.
     */
    public ArrayList<Lesson> getLessons() {
        return lessons;
    }

    @Override
    public void onBindViewHolder(AbstractFeedHolder holder, int position) {
        holder.onBind(lessons.get(position));
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Lesson ids double as stable ids, so RecyclerView can keep card views across
     * notifyDataSetChanged.
     */
    @Override
    public long getItemId(int position) {
        return lessons.get(position).getId();
    }

    @Override
    public AbstractFeedHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_lesson, parent, false);
        return new LessonViewHolder(v);
    }

    /**
     * A full notifyDataSetChanged is needed because every card's "n of total" label depends on the
     * whole list, not just on its own lesson.
     */
    public void updateLessons(Collection<Lesson> lessons) {
        this.lessons = new ArrayList<>(lessons);
        notifyDataSetChanged();
    }

    public void setClickListener(LessonClickListener listener) {
        this.clickListener = listener;
    }

    public class LessonViewHolder extends AbstractFeedHolder {

        private LessonState lessonState;
        private TextView nameView;
        private TextView numberView;
        private TextView detailsView;
        private CardView cardView;
        private ImageView iconView;
        private ViewGroup statusBar;
        private Lesson lesson;
        private TextView proTextView;

        public LessonViewHolder(View root) {
            super(root);

            cardView = root.findViewById(R.id.lesson);
            nameView = root.findViewById(R.id.lesson_name);
            numberView = root.findViewById(R.id.lesson_number);
            detailsView = root.findViewById(R.id.lesson_details);
            statusBar = root.findViewById(R.id.lesson_statusbar);
            iconView = root.findViewById(R.id.lesson_icon);
            proTextView = root.findViewById(R.id.pro_text_view);

            // The listener receives the lesson and state saved by the most recent bind, and is
            // read when the card is tapped, so a listener set after binding still gets the tap.
            cardView.setOnClickListener(v -> {
                if (clickListener != null)
                    clickListener.onLessonClick(lesson, lessonState);
            });
        }

        @Override
        public void onBind(Object lesson) {
            this.lesson = (Lesson) lesson;

            bind();
        }

        private void bind() {
            nameView.setText(lesson.getName());

            Context context = itemView.getContext();

            // Set number
            int lessonNumber = lessons.indexOf(lesson) + 1;
            // indexOf uses equals and returns the first match, so a lesson at index 2 of a 5-item
            // list shows 3 and 5. A lesson that is not in the list would show 0.
            numberView.setText(context.getString(R.string.lesson_number_format, lessonNumber, lessons.size()));

            // Set status
            lessonState = progressStore.getLessonState(lesson.getId());

            // The tracker's numeric state picks the styling: 0 uses the disabled card background
            // and the lesson_locked_icon, 1 uses the normal status bar with no icon, and 2 tints
            // the active status bar and shows an icon chosen by lesson type.
            switch (lessonState.getState()) {
                case 0:
                    statusBar.setBackgroundColor(Color.TRANSPARENT);
                    detailsView.setTextColor(Color.GRAY);
                    cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_disabled_background));
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(R.drawable.lesson_locked_icon);
                    break;
                case 1:
                    statusBar.setBackgroundResource(R.drawable.lesson_status_normal);
                    detailsView.setTextColor(Color.WHITE);
                    cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background));
                    iconView.setVisibility(View.GONE);
                    break;
                case 2:
                    statusBar.setBackgroundResource(R.drawable.lesson_status_active);
                    // SRC_IN keeps the drawable's shape and replaces its colour with the theme's
                    // colorPrimaryAlternative.
                    statusBar.getBackground().setColorFilter(ColorUtils.resolveThemeColor(statusBar.getContext(), R.attr.colorPrimaryAlternative), PorterDuff.Mode.SRC_IN);
                    detailsView.setTextColor(Color.WHITE);
                    cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.card_background));
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageResource(lesson.getType() == 0 ?
                            R.drawable.lesson_checkpoint_icon : R.drawable.lesson_quiz_icon);
                    break;
            }

            // Set content
            if (lesson.getType() == 1 ||
                    lesson.getMode() == 1 ||
                    lesson.getMode() == 2) {
                // Lessons of type 1, and lessons in mode 1 or 2, show a pluralised question count
                // from their quiz list. All other lessons show their formatted video duration.
                int numQuestions = lesson.getQuizzes().size();
                detailsView.setText(context.getResources().getQuantityString(
                        R.plurals.lesson_text_details, numQuestions, numQuestions));
            } else {
                detailsView.setText(context.getString(R.string.lesson_video_details,
                        DateUtils.formatDuration(lesson.getVideoDuration(), context)));
            }

            proTextView.setVisibility(lesson.isPro() ?
                    View.VISIBLE : View.GONE);

            // Elevation rises with the state number: state 0 gives 2, state 1 gives 6 and state 2
            // gives 10.
            cardView.setCardElevation(2+4*lessonState.getState());
        }
    }
}
