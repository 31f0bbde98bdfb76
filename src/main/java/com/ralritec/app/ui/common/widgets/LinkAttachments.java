/*
 * Scans text for site links to code, posts, discussions, lessons and courses, and shows each
 * distinct match as a preview row in a RecyclerView appended lazily to the given container. attach
 * runs parseAttachments, creates the list and adapter on first use, starts load on each item that
 * is neither loaded nor loading, and hands the list to the adapter. Each load callback stores
 * successful data in the preloaded map and asks the adapter to rebind that row. Items whose key is
 * already in preloaded start loaded, so a shared map lets later attach calls skip requests.
 * setCardStyle must precede the first attach, because the adapter copies the flag when created.
 */
package com.ralritec.app.ui.common.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.base.BaseActivity;
import com.ralritec.app.ui.discussion.DiscussionThreadFragment;
import com.ralritec.app.ui.learn.CourseFragment;
import com.ralritec.app.ui.learn.CourseLessonTabFragment;
import com.ralritec.app.ui.learn.LessonFragment;
import com.ralritec.app.ui.playground.CodeSession;
import com.ralritec.app.ui.post.UserPostFragment;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.CourseInfo;
import com.ralritec.core.models.Post;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.models.UserPost;
import com.ralritec.core.web.CodeResult;
import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.UserPostResult;

import app.bundle.BundleBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkAttachments
{
    /**
     * Group 1 is the code id, at least ten letters or digits; it becomes refId for CODE items and
     * is sent as publicId when loading.
     */
    private static final Pattern codePattern = Pattern.compile("https?://code\\.tutorsite\\.example/([a-zA-Z0-9]{10,})", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * The optional www prefix is group 1, which is why the numeric post id is read from group 2.
     */
    private static final Pattern postPattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/post/(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern discussPattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/discuss/(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Group 3 is the course alias and group 5 the optional lesson number, e.g.
     * .../learn/python/42/ gives alias python and 42. The trailing .* runs to the end of the line
     * because dot does not match newlines, so a second course link on the same line is not found.
     */
    private static final Pattern coursePattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/(learn|course|courses)/(\\w+)(/(\\d+))?/?\\??.*", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * Matches only a numeric segment after /learn/, so .../learn/123 also matches coursePattern
     * with alias 123 at the same start offset.
     */
    private static final Pattern lessonPattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/learn/(\\d+)/?\\??.*", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern profilePattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/profile/(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern numberPattern = Pattern.compile("\\d+", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

    private static final Pattern fccPattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/fcc", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern messengerPattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/messenger", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final Pattern collectionPattern = Pattern.compile("https?://(www\\.)?tutorsite\\.example/collection/(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);



    /**
     * Cache of loaded data keyed by AttachmentItem.key(); parsing reads it to create items already
     * loaded, and the load callback in attach writes successful results into it. setPreloaded
     * stores the caller's map reference, so several instances can share one cache.
     */
    private Map<String, Object> preloaded = new HashMap<>();

    private ViewGroup container;
    /**
     * Null until the first attach that finds at least one link; hasAttachments and attach both
     * rely on that.
     */
    private RecyclerView recyclerView;
    private AttachmentAdapter adapter;
    /**
     * Read by parseAttachments on every call but copied into the adapter only once, when attach
     * first creates it.
     */
    private boolean cardStyle;

    public LinkAttachments(ViewGroup container)
    {
        this.container = container;
    }

    /**
     * Runs each link pattern over the text and returns one item per distinct reference, ordered by
     * where its link starts in the text.
     */
    private List<AttachmentItem> parseAttachments(CharSequence text)
    {
        // Keyed by match start offset; SparseArray keeps keys sorted, so results follow text order
        // whichever pattern found them, and a later put at the same offset replaces the earlier
        // item.
        SparseArray<AttachmentItem> lookup = new SparseArray<>();
        // Deduplicates references within one pattern only; it is cleared before the next pattern,
        // so post 5 and discussion 5 each produce an item.
        HashSet<String> refs = new HashSet<>();

        // Card style looks only for user-post links; every other link type is left out.
        if (cardStyle)
        {
            Matcher pm = postPattern.matcher(text);
            while (pm.find())
            {
                String value = pm.group(2);
                try
                {
                    // Digits that overflow int, such as 99999999999, throw here and the link is
                    // skipped, which lets load parse refId later without failing.
                    Integer.parseInt(value);
                }
                catch (Exception e)
                {
                    continue;
                }
                if (refs.contains(value)) continue;
                refs.add(value);
                AttachmentItem item = new AttachmentItem();
                item.refId = value;
                item.type = AttachmentItem.USER_POST;
                // A cached entry makes the item start loaded with that data, so attach issues no
                // request for it.
                if (preloaded.containsKey(item.key()))
                {
                    item.data = preloaded.get(item.key());
                    item.state = AttachmentItem.STATE_LOADED;
                }
                lookup.put(pm.start(), item);
            }

            refs.clear();
        }
        else
        {
            // Code ids are alphanumeric, so no numeric check is made before use.
            Matcher cm = codePattern.matcher(text);
            while (cm.find())
            {
                String value = cm.group(1);
                if (refs.contains(value)) continue;
                refs.add(value);
                AttachmentItem item = new AttachmentItem();
                item.refId = value;
                item.type = AttachmentItem.CODE;
                if (preloaded.containsKey(item.key()))
                {
                    item.data = preloaded.get(item.key());
                    item.state = AttachmentItem.STATE_LOADED;
                }
                lookup.put(cm.start(), item);
            }

            refs.clear();

            // User-post links are scanned in both styles; here they are mixed with the other types
            // and ordered by offset.
            Matcher pm = postPattern.matcher(text);
            while (pm.find())
            {
                String value = pm.group(2);
                try
                {
                    Integer.parseInt(value);
                }
                catch (Exception e)
                {
                    continue;
                }
                if (refs.contains(value)) continue;
                refs.add(value);
                AttachmentItem item = new AttachmentItem();
                item.refId = value;
                item.type = AttachmentItem.USER_POST;
                if (preloaded.containsKey(item.key()))
                {
                    item.data = preloaded.get(item.key());
                    item.state = AttachmentItem.STATE_LOADED;
                }
                lookup.put(pm.start(), item);
            }

            refs.clear();

            // Discussion links become POST items, while /post/ links above become USER_POST items.
            Matcher dm = discussPattern.matcher(text);
            while (dm.find())
            {
                String value = dm.group(2);
                try
                {
                    Integer.parseInt(value);
                }
                catch (Exception e)
                {
                    continue;
                }
                if (refs.contains(value)) continue;
                refs.add(value);
                AttachmentItem item = new AttachmentItem();
                item.refId = value;
                item.type = AttachmentItem.POST;
                if (preloaded.containsKey(item.key()))
                {
                    item.data = preloaded.get(item.key());
                    item.state = AttachmentItem.STATE_LOADED;
                }
                lookup.put(dm.start(), item);
            }

            refs.clear();

            // A lesson link also matches coursePattern at the same offset; if findCourseByAlias
            // returns a course for that number, the course loop's put replaces this LESSON item in
            // lookup.
            Matcher lm = lessonPattern.matcher(text);
            while (lm.find())
            {
                String value = lm.group(2);
                try
                {
                    Integer.parseInt(value);
                }
                catch (Exception e)
                {
                    continue;
                }
                if (refs.contains(value)) continue;
                refs.add(value);
                AttachmentItem item = new AttachmentItem();
                item.refId = value;
                item.type = AttachmentItem.LESSON;
                if (preloaded.containsKey(item.key()))
                {
                    item.data = preloaded.get(item.key());
                    item.state = AttachmentItem.STATE_LOADED;
                }
                lookup.put(lm.start(), item);
            }

            refs.clear();

            Matcher courseMatcher = coursePattern.matcher(text);
            while (courseMatcher.find())
            {
                String rawId = courseMatcher.group(3);
                // Group 5 is null when the link has no lesson number; parseIntOrNull turns that,
                // or an overflowing number, into null.
                Integer num = parseIntOrNull(courseMatcher.group(5));
                // A lesson number, when present, becomes both the dedup key and refId, e.g.
                // .../course/python/42 gives ref 42; otherwise the alias is used.
                String ref = num != null ? num.toString() : rawId;

                // The ref is recorded before the course lookup, so a repeat of an unknown alias is
                // skipped without another lookup.
                if (refs.contains(ref)) continue;
                refs.add(ref);

                CourseInfo info = App.getInstance().getAdManager().findCourseByAlias(rawId);
                // A link whose alias resolves to no course yields no item, even when it carries a
                // lesson number.
                if (info == null) continue;

                AttachmentItem item = new AttachmentItem();
                item.refId = ref;

                // With a lesson number the item is a COURSE_LESSON that still needs loading unless
                // cached; without one, the CourseInfo itself is the data and the item is loaded at
                // once with no request.
                if (num != null)
                {
                    item.type = AttachmentItem.COURSE_LESSON;
                    if (preloaded.containsKey(item.key()))
                    {
                        item.data = preloaded.get(item.key());
                        item.state = AttachmentItem.STATE_LOADED;
                    }
                }
                else
                {
                    item.type = AttachmentItem.COURSE;
                    item.data = info;
                    info.getName();
                    item.state = AttachmentItem.STATE_LOADED;
                }

                lookup.put(courseMatcher.start(), item);
            }
        }

        // Walks lookup by index, which SparseArray orders by ascending key, i.e. by text position.
        List<AttachmentItem> results = new ArrayList<>();
        for (int i = 0; i < lookup.size(); i++)
        {
            results.add(lookup.valueAt(i));
        }

        return results;
    }

    /**
     * Returns null for null input, non-digits or values outside int range, since Integer.parseInt
     * throws NumberFormatException for all of these.
     */
    private static Integer parseIntOrNull(String text)
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * False until an attach call has found at least one link; after that it reflects the latest
     * list, which may be empty.
     */
    public boolean hasAttachments()
    {
        return adapter != null && adapter.getItemCount() > 0;
    }

    public void setPreloaded(Map<String, Object> preloaded)
    {
        this.preloaded = preloaded;
    }

    /**
     * The adapter keeps the value it had at creation while parsing uses the current value, so this
     * must be set before the first attach for both to agree.
     */
    public void setCardStyle(boolean cardStyle)
    {
        this.cardStyle = cardStyle;
    }

    /**
     * Parses the text and replaces the displayed rows with the result; later calls with new text
     * reuse the same list and adapter.
     */
    public void attach(CharSequence text)
    {
        List<AttachmentItem> attachmentItems = parseAttachments(text);
        // With no list yet and nothing found, no view is added. Once the list exists, an empty
        // result still reaches setItems and clears the rows.
        if (recyclerView == null && attachmentItems.size() == 0) return;

        // Inflated once per instance and added as the last child of container.
        if (recyclerView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            recyclerView = (RecyclerView) inflater.inflate(R.layout.view_attachment_container, container, false);
            recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
            adapter = new AttachmentAdapter(cardStyle);
            recyclerView.setAdapter(adapter);
            container.addView(recyclerView);
        }

        for (AttachmentItem eeach : attachmentItems)
        {
            // Items built from cached data, or already loading, are skipped; freshly parsed items
            // start pending, so each new attach requests every uncached reference again.
            if (eeach.getState() == AttachmentItem.STATE_LOADED || eeach.getState() == AttachmentItem.STATE_LOADING) continue;
            // The callback runs when the web service delivers a result, whether it succeeded or
            // failed.
            eeach.load(() ->
            {
                // Only successful results are cached; failed ones stay out so the next attach
                // requests them again.
                if (eeach.getState() == AttachmentItem.STATE_LOADED) preloaded.put(eeach.key(), eeach.getData());
                // updateItem finds the item by identity, so a callback for an item from an earlier
                // attach finds no row to refresh, though its data was still cached above.
                adapter.updateItem(eeach);
            });
        }

        // Items are handed over after their loads start; pending rows show their placeholder until
        // a callback rebinds them.
        adapter.setItems(attachmentItems);

    }

    /**
     * Shows one row per AttachmentItem, using the row's layout resource id as the view type and
     * picking a holder subclass from it.
     */
    private static class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentHolder> {

        private List<AttachmentItem> items = new ArrayList<>();
        private boolean cardStyle;

        /**
         * indexOf compares with equals, which AttachmentItem does not override, so only the same
         * instance matches. notifyItemChanged without a payload causes a full bind, which also
         * switches placeholder and content visibility.
         */
        public void updateItem(AttachmentItem item)
        {
            int index = items.indexOf(item);
            if (index != -1) notifyItemChanged(index);
        }

        @Override
        public void onBindViewHolder(com.ralritec.app.ui.common.widgets.LinkAttachments.AttachmentAdapter.AttachmentHolder holder, int position)
        {
            holder.bind(items.get(position));
        }

        /**
         * A non-empty payload refreshes only the content views and leaves placeholder and content
         * visibility as they were; an empty payload list falls back to the full bind above.
         */
        @Override
        public void onBindViewHolder(AttachmentHolder holder, int position, List<Object> payloads)
        {
            if (!payloads.isEmpty())
            {
                holder.bindContent();
            }
            else
            {
                super.onBindViewHolder(holder, position, payloads);
            }
        }

        @Override
        public com.ralritec.app.ui.common.widgets.LinkAttachments.AttachmentAdapter.AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // The view type is the layout id itself, so it is inflated directly; any other value
            // returns null.
            switch (viewType)
            {
                case R.layout.view_attached_code_preview:
                    return new CodeHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
                case R.layout.view_attached_post_preview:
                    return new PostHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
                case R.layout.view_attached_course_preview:
                    return new CourseHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
                case R.layout.view_attached_lesson_preview:
                    return new LessonHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
                case R.layout.view_attached_user_post_preview:
                    return new UserPostHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
                case R.layout.view_attached_user_post_card_preview:
                    return new UserPostCardHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
            }

            return null;
        }

        /**
         * Keeps the given list itself rather than a copy, and rebinds every row.
         */
        public void setItems(List<AttachmentItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public int getItemViewType(int position)
        {
            // COURSE_LESSON and LESSON share the lesson layout and holder; the USER_POST layout
            // depends on the cardStyle fixed when this adapter was built.
            switch (items.get(position).type)
            {
                case AttachmentItem.CODE:
                    return R.layout.view_attached_code_preview;
                case AttachmentItem.POST:
                    return R.layout.view_attached_post_preview;
                case AttachmentItem.COURSE:
                    return R.layout.view_attached_course_preview;
                case AttachmentItem.COURSE_LESSON:
                case AttachmentItem.LESSON:
                    return R.layout.view_attached_lesson_preview;
                case AttachmentItem.USER_POST:
                    if (cardStyle)
                        return R.layout.view_attached_user_post_card_preview;
                    else
                        return R.layout.view_attached_user_post_preview;
            }

            return super.getItemViewType(position);
        }

        private AttachmentAdapter(boolean cardStyle)
        {
            this.cardStyle = cardStyle;
        }

        /**
         * Base row holder: bind records the item, shows either the placeholder or the content
         * according to load state, then lets the subclass fill the content; the whole row is its
         * own click listener.
         */
        static abstract class AttachmentHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            protected AttachmentItem item;
            private View contentView;
            private View placeholderView;
            protected TextView titleView;
            protected TextView userView;

            public AttachmentHolder(View itemView)
            {
                super(itemView);
                titleView = itemView.findViewById(R.id.attachment_title);
                userView = itemView.findViewById(R.id.attachment_user);
                contentView = itemView.findViewById(R.id.attachment_content);
                // The placeholder is optional per layout and null-checked in bind, but the content
                // view is used unchecked, so every row layout needs attachment_content.
                placeholderView = itemView.findViewById(R.id.attachment_placeholder);
                itemView.setOnClickListener(this);
            }

            public void bind(AttachmentItem item)
            {
                this.item = item;
                if (placeholderView != null) placeholderView.setVisibility(item.state == AttachmentItem.STATE_LOADED ? View.GONE : View.VISIBLE);
                contentView.setVisibility(item.state == AttachmentItem.STATE_LOADED ? View.VISIBLE : View.GONE);
                bindContent();
            }

            protected abstract void bindContent();
        }

        /**
         * Serves both LESSON and COURSE_LESSON rows, whose data is a UserLesson once loaded.
         */
        static class LessonHolder extends AttachmentHolder
        {
            private SimpleDraweeView iconView;
            public LessonHolder(View itemView)
            {
                super(itemView);
                iconView = itemView.findViewById(R.id.lesson_icon);
            }

            @Override
            protected void bindContent()
            {
                if (item.state == AttachmentItem.STATE_LOADED)
                {
                    UserLesson lesson = (UserLesson) item.getData();
                    titleView.setText(lesson.getName());
                    userView.setText(lesson.getUserName());
                    iconView.setImageURI(lesson.getIconUrl());
                    // The lesson color is a string parsed with Color.parseColor, which throws
                    // IllegalArgumentException for an unrecognised format.
                    iconView.setBackgroundColor(Color.parseColor(lesson.getColor()));
                }
                else
                {
                    // While pending or failed, the icon is cleared and tinted with the theme
                    // divider color; the text views keep whatever they showed before.
                    iconView.setImageURI((String) null);
                    iconView.setBackgroundColor(ColorUtils.resolveThemeColor(iconView.getContext(), R.attr.dividerColor));
                }
            }

            @Override
            public void onClick(View v)
            {
                BaseActivity ac = App.getInstance().getCurrentActivity();
                // Navigation happens inside the lambda passed to runOrPromptSignup rather than
                // directly on click; every holder in this adapter passes the same LessonComments
                // tag.
                ac.runOrPromptSignup("LessonComments", () ->
                {
                    UserLesson lesson = (UserLesson) item.getData();
                    // COURSE_LESSON always opens the tab screen with the number from the link,
                    // loaded or not; LESSON prefers the loaded lesson's id and name and falls back
                    // to refId when nothing is loaded.
                    if (item.type == AttachmentItem.COURSE_LESSON)
                    {
                        BundleBuilder args = new BundleBuilder();
                        args.putInt("lesson_id", Integer.parseInt(item.refId));
                        ac.openFragment(CourseLessonTabFragment.class, args.getBundle());
                    }
                    else if (lesson != null)
                    {
                        BundleBuilder args = new BundleBuilder();
                        args.putInt("lesson_id", lesson.getId());
                        args.putString("lesson_name", lesson.getName());
                        ac.openFragment(LessonFragment.class, args.getBundle());
                    }
                    else
                    {
                        BundleBuilder args = new BundleBuilder();
                        args.putInt("lesson_id", Integer.parseInt(item.refId));
                        ac.openFragment(LessonFragment.class, args.getBundle());
                    }
                    App.getInstance().getEventsLogger().logEvent("learn_open_lesson_from_link");
                });
            }
        }

        /**
         * COURSE items are created already loaded with their CourseInfo, so bindContent casts data
         * without checking state.
         */
        static class CourseHolder extends AttachmentHolder
        {
            private SimpleDraweeView iconView;

            public CourseHolder(View itemView)
            {
                super(itemView);
                iconView = itemView.findViewById(R.id.course_icon);
            }

            @Override
            protected void bindContent()
            {
                CourseInfo info = (CourseInfo) item.getData();
                // The icon URL is built from the course id by the work manager rather than taken
                // from the CourseInfo.
                iconView.setImageURI(App.getInstance().getWorkManager().getCourseIconUrl(info.getId()));
                titleView.setText(info.getName());
            }

            @Override
            public void onClick(View v)
            {
                BaseActivity ac = App.getInstance().getCurrentActivity();
                ac.runOrPromptSignup("LessonComments", () ->
                {
                    ac.openFragment(CourseFragment.class, CourseFragment.createArgsWithName(((CourseInfo) item.data).getId(), ((CourseInfo) item.data).getName()));
                });
            }
        }

        /**
         * Renders discussion posts, i.e. POST items, whose loaded data is a Post.
         */
        static class PostHolder extends AttachmentHolder
        {
            private AvatarDraweeView avatarView;

            public PostHolder(View itemView)
            {
                super(itemView);
                avatarView = itemView.findViewById(R.id.post_avatar);
            }

            @Override
            protected void bindContent()
            {
                if (item.state == AttachmentItem.STATE_LOADED)
                {
                    Post post = (Post) item.getData();
                    titleView.setText(post.getTitle());
                    userView.setText(post.getUserName());
                    avatarView.setImageURI(post.getAvatarUrl());
                    avatarView.setUser(post);
                    // Full opacity when loaded; the pending branch dims the avatar to 0.2 to mark
                    // it as a placeholder.
                    avatarView.setAlpha(1.0f);
                }
                else
                {
                    avatarView.setImageURI((String) null);
                    avatarView.reset();
                    avatarView.setAlpha(0.2f);
                }
            }

            @Override
            public void onClick(View v)
            {
                BaseActivity ac = App.getInstance().getCurrentActivity();
                ac.runOrPromptSignup("LessonComments", () ->
                {
                    int id;
                    // data is set only by a successful load or from the cache, so non-null means a
                    // loaded Post, which is registered with the data store before navigating;
                    // otherwise the id comes from the link.
                    if (item.data != null)
                    {
                        id = ((Post) item.data).getId();
                        App.getInstance().getDataStore().register((Post) item.data);
                    }
                    else
                    {
                        // refId already passed Integer.parseInt during parsing, so this parse
                        // succeeds.
                        id = Integer.parseInt(item.refId);
                    }
                    ac.navigateTo(DiscussionThreadFragment.newPostScreenWithBackstack(id, true));
                });
            }
        }

        /**
         * Non-card rendering of USER_POST items; the loaded branch formats the message with
         * TextFormatter and hands the post to the avatar via setUser.
         */
        static class UserPostHolder extends AttachmentHolder
        {
            private AvatarDraweeView avatarView;

            public UserPostHolder(View itemView)
            {
                super(itemView);
                avatarView = itemView.findViewById(R.id.post_avatar);
            }

            @Override
            protected void bindContent()
            {
                if (item.state == AttachmentItem.STATE_LOADED)
                {
                    UserPost post = (UserPost) item.getData();
                    titleView.setText(post.getMessage() != null ? TextFormatter.format(titleView.getContext(), post.getMessage(), false) : null);
                    userView.setText(post.getUserName());
                    avatarView.setImageURI(post.getAvatarUrl());
                    avatarView.setUser(post);
                    avatarView.setAlpha(1.0f);
                }
                else
                {
                    avatarView.setImageURI((String) null);
                    avatarView.reset();
                    avatarView.setAlpha(0.2f);
                }
            }

            @Override
            public void onClick(View v)
            {
                BaseActivity ac = App.getInstance().getCurrentActivity();
                ac.runOrPromptSignup("LessonComments", () ->
                {
                    int id;
                    if (item.data != null)
                    {
                        id = ((UserPost) item.data).getId();
                        App.getInstance().getDataStore().register((UserPost) item.data);
                    }
                    else
                    {
                        id = Integer.parseInt(item.refId);
                    }
                    ac.navigateTo(UserPostFragment.newPostFragment(id));
                });
            }
        }

        /**
         * Card-style twin of UserPostHolder; it differs only in giving the avatar the user name
         * via setName instead of the post.
         */
        static class UserPostCardHolder extends AttachmentHolder
        {
            private AvatarDraweeView avatarView;

            public UserPostCardHolder(View itemView)
            {
                super(itemView);
                avatarView = itemView.findViewById(R.id.post_avatar);
            }

            @Override
            protected void bindContent()
            {
                if (item.state == AttachmentItem.STATE_LOADED)
                {
                    UserPost post = (UserPost) item.getData();
                    titleView.setText(post.getMessage() != null ? TextFormatter.format(titleView.getContext(), post.getMessage(), false) : null);
                    userView.setText(post.getUserName());
                    avatarView.setImageURI(post.getAvatarUrl());
                    avatarView.setName(post.getUserName());
                    avatarView.setAlpha(1.0f);
                }
                else
                {
                    avatarView.setImageURI((String) null);
                    avatarView.reset();
                    avatarView.setAlpha(0.2f);
                }
            }

            @Override
            public void onClick(View v)
            {
                BaseActivity ac = App.getInstance().getCurrentActivity();
                ac.runOrPromptSignup("LessonComments", () ->
                {
                    int id;
                    if (item.data != null)
                    {
                        id = ((UserPost) item.data).getId();
                        App.getInstance().getDataStore().register((UserPost) item.data);
                    }
                    else
                    {
                        id = Integer.parseInt(item.refId);
                    }
                    ac.navigateTo(UserPostFragment.newPostFragment(id));
                });
            }
        }

        static class CodeHolder extends AttachmentHolder
        {
            /**
             * Language-to-color cache shared by all code rows, filled from resources on first use
             * and not rebuilt afterwards.
             */
            static HashMap<String, Integer> languageColors;
            private TextView languageView;

            public CodeHolder(View itemView)
            {
                super(itemView);
                languageView = itemView.findViewById(R.id.code_language);
            }

            /**
             * Fills the cache from two parallel string arrays, pairing colors[i] with
             * languages[i]; the loop runs over the colors array, so the languages array must be at
             * least as long. Languages missing from the cache, null included, get a fixed fallback
             * color.
             */
            private int colorFor(Context context, String language)
            {
                if (languageColors == null)
                {
                    languageColors = new HashMap<>();
                    String[] colors = context.getResources().getStringArray(R.array.code_editor_language_colors);
                    String[] languages = context.getResources().getStringArray(R.array.code_editor_languages);
                    for (int i = 0; i < colors.length; i++)
                    {
                        languageColors.put(languages[i], Color.parseColor(colors[i]));
                    }
                }

                if (languageColors.containsKey(language)) return languageColors.get(language);
                return 0xFF076390;
            }

            @Override
            protected void bindContent()
            {
                if (item.state == AttachmentItem.STATE_LOADED)
                {
                    Code code = (Code) item.getData();
                    titleView.setText(code.getName());
                    userView.setText(code.getUserName());
                    languageView.setText(code.getLanguage());
                    languageView.setBackgroundColor(colorFor(languageView.getContext(), code.getLanguage()));
                }
                else
                {
                    languageView.setText("");
                    languageView.setBackgroundColor(ColorUtils.resolveThemeColor(languageView.getContext(), R.attr.dividerColor));
                }
            }

            @Override
            public void onClick(View v)
            {
                BaseActivity ac = App.getInstance().getCurrentActivity();
                ac.runOrPromptSignup("LessonComments", () ->
                {
                    // A loaded Code opens by its public id and language; otherwise the id captured
                    // from the link is opened without a language.
                    if (item.data != null) ac.navigateTo(CodeSession.forPublicIdWithLanguage(((Code) item.data).getPublicId(), ((Code) item.data).getLanguage()));
                    else ac.navigateTo(CodeSession.forPublicId(item.refId));
                });
            }
        }
    }

    /**
     * One parsed link: type says which resource, refId is the id text from the link, and data plus
     * state track loading. state starts at STATE_PENDING because int fields default to 0.
     */
    public static class AttachmentItem
    {
        private static final int STATE_PENDING = 0;
        private static final int STATE_LOADING = 1;
        private static final int STATE_LOADED = 2;
        private static final int STATE_FAILED = 3;

        /**
         * Type codes feed key() and the adapter's layout choice; COURSE has no case in load, since
         * such items are created loaded.
         */
        private static final int COURSE = 3;
        private static final int LESSON = 4;
        private static final int COURSE_LESSON = 5;
        private static final int USER_POST = 6;

        private static final int CODE = 1;
        private static final int POST = 2;

        public int type;
        public int state;
        public String refId;
        public Object data;

        /**
         * Combines type and refId so the same number under different types is cached apart, e.g.
         * POST 123 gives 2_123 and USER_POST 123 gives 6_123.
         */
        public String key()
        {
            return type + "_" + refId;
        }

        public Object getData()
        {
            return data;
        }

        public int getState()
        {
            return state;
        }

        /**
         * Only pending or failed items start a request, and the item is marked loading first so
         * repeated calls do nothing until the result arrives. Each result lambda sets data and
         * state, then runs callback on success or failure.
         */
        public void load(Runnable callback)
        {
            if (state != STATE_PENDING && state != STATE_FAILED) return;
            state = STATE_LOADING;
            // A type with no case here, such as COURSE, stays in the loading state and callback
            // never runs; parseAttachments creates COURSE items already loaded, so attach never
            // calls this for one.
            switch (type)
            {
                case CODE:
                    App.getInstance().getWebService().request(CodeResult.class, "Playground/GetCodeMinimal", ParamMap.create().add("publicId", refId), result ->
                    {
                        // Failure leaves data untouched, null for a fresh item, so click handlers
                        // fall back to refId.
                        if (result.isSuccessful())
                        {
                            data = result.getCode();
                            state = STATE_LOADED;
                        }
                        else
                        {
                            state = STATE_FAILED;
                        }

                        callback.run();
                    });
                    break;
                case POST:
                    // refId for numeric types already passed Integer.parseInt during parsing, so
                    // these parses succeed.
                    App.getInstance().getWebService().request(DiscussionPostResult.class, "Discussion/GetPost", ParamMap.create().add("id", Integer.parseInt(refId)), result ->
                    {
                        if (result.isSuccessful())
                        {
                            data = result.getPost();
                            state = STATE_LOADED;
                        }
                        else
                        {
                            state = STATE_FAILED;
                        }

                        callback.run();
                    });
                    break;
                case LESSON:
                    App.getInstance().getWebService().request(GetItemResult.class, "GetLessonMinimal", ParamMap.create().add("id", Integer.parseInt(refId)), result ->
                    {
                        if (result.isSuccessful())
                        {
                            data = result.getLesson();
                            state = STATE_LOADED;
                        }
                        else
                        {
                            state = STATE_FAILED;
                        }

                        callback.run();
                    });
                    break;
                case COURSE_LESSON:
                    // Course lessons use their own endpoint but the same GetItemResult and
                    // getLesson as plain lessons; both end up in LessonHolder, which casts the
                    // data to UserLesson.
                    App.getInstance().getWebService().request(GetItemResult.class, "GetCourseLessonMinimal", ParamMap.create().add("id", Integer.parseInt(refId)), result ->
                    {
                        if (result.isSuccessful())
                        {
                            data = result.getLesson();
                            state = STATE_LOADED;
                        }
                        else
                        {
                            state = STATE_FAILED;
                        }

                        callback.run();
                    });
                    break;
                case USER_POST:
                    // USER_POST loads through the profile endpoint; its data is shown by
                    // UserPostHolder or UserPostCardHolder depending on card style.
                    App.getInstance().getWebService().request(UserPostResult.class, "Profile/GetPostMinimal", ParamMap.create().add("id", Integer.parseInt(refId)), result ->
                    {
                        if (result.isSuccessful())
                        {
                            data = result.getPost();
                            state = STATE_LOADED;
                        }
                        else
                        {
                            state = STATE_FAILED;
                        }

                        callback.run();
                    });
                    break;
            }
        }
    }
}
