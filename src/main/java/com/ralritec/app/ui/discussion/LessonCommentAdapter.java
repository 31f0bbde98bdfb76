/*
 * Shows lesson comments in a RecyclerView as one flat list. The list mixes comment objects and
 * loader rows, and each top-level comment is followed by its shown replies and their loaders.
 * topComments holds only the top-level comments, in display order, and each top comment's
 * getLoadedReplies list holds its replies, so every method that changes the list updates items and
 * these lists together before sending the matching notify call. One extra row after items is the
 * footer; it is counted only once footerShown is set, and it is drawn either as the editing footer
 * or as a blank spacer. View holders bind comments, loaders and edit rows and pass each click to
 * the CommentActionListener, which the click handlers need to be set.
 */
package com.ralritec.app.ui.discussion;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.features.content.TextFormatter;
import com.ralritec.app.theme.ColorUtils;
import com.ralritec.app.ui.common.widgets.BadgeUtils;
import com.ralritec.app.ui.common.widgets.LinkAttachments;
import com.ralritec.app.ui.common.widgets.MentionSearch;
import com.ralritec.app.ui.common.widgets.VoteController;
import com.ralritec.app.views.AvatarDraweeView;
import com.ralritec.app.views.MentionAutoComlateView;
import com.ralritec.core.models.LessonComment;
import app.bundle.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; NORMAL, LOADER and EDIT describe rows stored in
     * items, while LAST and FOOTER are the two looks of the single row at position items.size().
     */
    private static final int VIEWTYPE_NORMAL = 1;
    private static final int VIEWTYPE_LOADER = 2;
    private static final int VIEWTYPE_EDIT = 3;
    private static final int VIEWTYPE_LAST = 98;
    private static final int VIEWTYPE_FOOTER = 99;

    /**
     * Flat display list in adapter-position order; each element is a LessonComment or a
     * LessonComment.Loader, and the footer row is never stored here.
     */
    protected List<Object> items;
    /**
     * Top-level comments only, in the same relative order as in items; removeComment and
     * insertByVotes rely on that order to find where one thread's rows begin and end.
     */
    protected List<LessonComment> topComments;
    private CommentActionListener actionListener;
    /**
     * Count of temporary ids handed out by nextTempId, which returns it negated.
     */
    private int tempIdCounter = 0;

    /**
     * State used by setLoadState: 0 means the list-level loader is not shown and has reached its
     * end, 1 means it is shown and loading, and any other value shows it idle.
     */
    private int loadState = 0;
    /**
     * Shared list-level loader row that setLoadState inserts, updates and removes.
     */
    private LessonComment.Loader loader = LessonComment.Loader.createLoader(true);
    /**
     * One map passed to every LinkAttachments created by CommentViewHolder, so all rows share the
     * same instance.
     */
    private Map<String, Object> mentionSpans = new HashMap<>();

    /**
     * Minimum height in pixels of the blank VIEWTYPE_LAST row, read by loadDimensions.
     */
    protected int footerHeight;
    /**
     * Whether the row after items exists; getItemCount adds one for it, showLoadingFooter sets it
     * and only clearAll clears it.
     */
    private boolean footerShown = false;
    /**
     * Picks the footer look: true gives VIEWTYPE_FOOTER, false the blank spacer.
     */
    protected boolean editing = false;

    /**
     * Makes loadDimensions read resources once, on the first onCreateViewHolder.
     */
    private boolean resourcesLoaded;
    /**
     * One-shot flag: the next comment row bound clears it and opens the keyboard on that row's
     * message view.
     */
    private boolean scrollToHighlight;

    /**
     * Pixel sizes used by BaseCommentViewHolder.bind for the reply left margin and for the top and
     * reply elevations; they stay 0 until loadDimensions runs.
     */
    private int replyShift;
    private int elevation;
    private int replyElevation;
    /**
     * Stable id of the comment that CommentViewHolder.highlight flashes as selected; clearAll
     * resets it to 0.
     */
    protected int highlightedId;
    /**
     * When true, every comment row bound afterwards shows an unclickable replies button in the
     * tertiary color.
     */
    protected boolean repliesLocked;
    /**
     * Given to the mention-aware text view of each edit row when it binds.
     */
    protected MentionSearch mentionHelper;

    /**
     * Stable ids are turned on here, so RecyclerView tracks rows by getItemId rather than by
     * position; the platform requires this before any observer is registered.
     */
    public LessonCommentAdapter(int page) {
        setHasStableIds(true);
        topComments = new ArrayList<>();
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Comment rows, normal or edit, take the item as a LessonComment and loader rows take it
        // as a Loader; footer holders have nothing to bind.
        if (holder instanceof BaseCommentViewHolder) {
            ((BaseCommentViewHolder) holder).bind((LessonComment) items.get(position));
        } else if (holder instanceof LoaderViewHolder) {
            ((LoaderViewHolder) holder).bind((LessonComment.Loader) items.get(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Partial rebinds keyed by payload strings: "vote" only refreshes the vote views and
        // expects a CommentViewHolder, "payload_highlight" only re-runs highlight, and "id" does
        // nothing. Any other list, including an empty one or the "payload_load" sent by
        // setLoadState, falls through to a full bind.
        if (payloads.contains("vote")) {
            CommentViewHolder h = (CommentViewHolder) holder;
            h.updateVotes();
            return;
        } else if (payloads.contains("payload_highlight")) {
            if (holder instanceof CommentViewHolder) {
                CommentViewHolder h = (CommentViewHolder) holder;
                h.highlight();
            }
            return;
        }  else if (payloads.contains("id")) {
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        // Dimensions load here because this is the first call that has a Context; any view type
        // not handled below, VIEWTYPE_NORMAL included, gets the standard comment layout.
        loadDimensions(ctx);

        if (viewType == VIEWTYPE_LOADER) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            return new LoaderViewHolder(inflater.inflate(R.layout.view_lesson_comment_loader, parent, false));
        } else if (viewType == VIEWTYPE_EDIT) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            return new EditCommentViewHolder(inflater.inflate(R.layout.view_lesson_comment_edit, parent, false));
        } else if (viewType == VIEWTYPE_FOOTER) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            return new FooterViewHolder(inflater.inflate(R.layout.forum_list_footer, parent, false));
        } else if (viewType == VIEWTYPE_LAST) {
            // The spacer is a bare View kept at least footerHeight tall, so the last comment can
            // scroll above that reserved height.
            View view = new View(ctx);
            view.setMinimumHeight(footerHeight);
            return new FooterViewHolder(view);
        }

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.view_lesson_comment, parent, false);
        return new CommentViewHolder(view);
    }

    /**
     * Merges one page of comments into the flat list. Every entry is treated as a sibling of the
     * first entry's parent: parent id 0 means top comments, anything else means replies under the
     * matching top comment. The page goes after the shown siblings, or before them when its first
     * index is below every loaded sibling's index. Force-down siblings that also arrive in this
     * page are removed first so they are not shown twice. A top-level page whose second entry is a
     * reply is split into one top comment plus its replies.
     */
    public void addComments(List<LessonComment> list) {
        // An empty page changes nothing.
        if (list.size() == 0) {
            return;
        }

        int parentId = list.get(0).getParentId();
        List<LessonComment> parentList = null;
        int startPos = -1;
        // Top comments are searched from row 0; replies are searched from the row right after
        // their parent.
        if (parentId == 0) {
            parentList = topComments;
            startPos = 0;
        } else {
            for (LessonComment p : topComments) {
                if (p.getId() == parentId) {
                    parentList = p.getLoadedReplies();
                    startPos = items.indexOf(p);
                    startPos++;
                    break;
                }
            }
        }

        // Replies whose parent is not among the top comments are dropped.
        if (parentList == null || startPos == -1) {
            Log.wtf("LessonComments", "no parent comment is found for replies... skipping");
            return;
        }
        //we have a loaded parent post
        List<Integer> forceDownPostIndexes = new ArrayList<>();

        int insertPosition = startPos;

        //now find the position where to add comments in the source list
        int searchPos = startPos;
        int added = 0;
        // Scans the sibling block. For replies the block ends at the first row that is neither a
        // comment nor a top loader, or at a comment of another parent; for top comments the scan
        // runs to the end, skipping replies and loaders. insertPosition ends just past the last
        // sibling seen.
        for (; searchPos < items.size(); searchPos++) {
            if (!(items.get(searchPos) instanceof LessonComment)) {
                //replies end at any item other than a top loader
                if (parentId != 0 && (!(items.get(searchPos) instanceof LessonComment.Loader)
                        || !((LessonComment.Loader) items.get(searchPos)).isTop())) {
                    break;
                }
                continue;
            }
            LessonComment post = (LessonComment) items.get(searchPos);
            if (post.getParentId() == parentId) {
                insertPosition = searchPos + 1;
                // A force-down sibling that is also in the new page is recorded for removal; one
                // that is not is counted in added, so the page lands before it. If the last two
                // siblings are such rows at 9 and 10, insertPosition 11 minus 2 gives 9.
                if (post.isForceDown()) {
                    boolean preload = false;
                    //check whether this comment is part of the loaded page
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getId() == post.getId()) {
                            preload = true;
                            break;
                        }
                    }
                    if (preload == false) {
                        added++;
                    } else { //added the first found index
                        forceDownPostIndexes.add(searchPos);
                    }
                }
            } else if (parentId != 0) {
                //replies of another parent start here
                break;
            }
        }

        //remove forcedown duplicated posts from the list
        int startInsertPosition = insertPosition - added;

        // Duplicates are removed from the highest index down so the lower recorded indexes stay
        // valid; each one sits above the insert point, which therefore moves up by one.
        for (int i = forceDownPostIndexes.size() - 1; i >= 0; i--) {
            int index = forceDownPostIndexes.get(i);
            parentList.remove(items.get(index));
            items.remove(index);
            notifyItemRemoved(index);
            startInsertPosition--;
        }

        // A top-level page whose second entry is a reply holds one top comment followed by its
        // replies. The top comment is inserted alone and given its reply loader, then the rest is
        // merged recursively as a reply page, which lands between the comment and that loader.
        if (parentId == 0 && list.size() > 1 && list.get(1).getParentId() != 0) {
            LessonComment parentPost = list.get(0);
            // Placed added entries before the end of topComments, mirroring the row going in
            // before the force-down rows counted in added.
            parentList.add(parentList.size() - added, parentPost);
            items.add(startInsertPosition, parentPost);
            notifyItemInserted(startInsertPosition);
            //need to add replies loader for the first post
            addLoader(parentPost);
            addComments(list.subList(1, list.size()));
            //need to add a top loader here if remaining items was already loaded
            if (list.get(1).getIndex() > 0) {
                addTopLoader(parentPost);
            }
            return;
        }
        /*
         check if we need to insert this page before the already loaded posts
          */
        if (parentList.size() > 0) {
            //finding for the smallest index...
            int smallestIndex = parentList.get(0).getIndex();
            for (LessonComment post : parentList) {
                if (post.getIndex() < smallestIndex) {
                    smallestIndex = post.getIndex();
                }
            }
            //now checking if we already have loaded posts to the smallest index...
            if (smallestIndex > list.get(0).getIndex()) {
                //in this case - insert this posts before the loaded ones...
                startInsertPosition = startPos + 1;
                // Prepending puts the page one row after startPos, which is past the loader
                // expected there. For replies of a parent at row 4, startPos is 5 and the page
                // goes in at row 6; setting added to the sibling count places it at the front of
                // parentList.
                added = parentList.size();
            }
        }

        /*
           At this point we know that startInsertPosition points to the place where
           we need to insert this items ...
         */
        parentList.addAll(parentList.size() - added, list);
        // Both lists get the page in matching places: parentList at size minus added, items at
        // startInsertPosition.
        items.addAll(startInsertPosition, list);
        notifyItemRangeInserted(startInsertPosition, list.size());
        // Every merged page makes sure the footer row exists.
        showLoadingFooter();
    }

    /**
     * Adds the footer row once; its position is items.size(), the first index past the stored
     * rows.
     */
    protected void showLoadingFooter() {
        if (!footerShown) {
            footerShown = true;
            notifyItemInserted(items.size());
        }
    }

    /**
     * Returns -1, -2, -3 and so on, one per call, so temporary ids never repeat and are always
     * below zero.
     */
    public int nextTempId() {
        tempIdCounter++;
        return -tempIdCounter;
    }

    /**
     * The position is an index into topComments, not an adapter position.
     */
    public LessonComment getTopComment(int position) {
        return topComments.get(position);
    }

    /**
     * Walks topComments from the end past force-down entries and returns the last regular entry's
     * index plus one. If indexes 0 to 9 are followed by a force-down comment, the result is 10;
     * with no regular entry, or an empty list, it is 0.
     */
    public int getNextIndex() {
        int index = 0;
        for (int i = topComments.size() - 1; i >= 0; i--) {
            LessonComment p = topComments.get(i);
            if (!p.isForceDown()) {
                index = p.getIndex() + 1;
                break;
            }
        }
        return index;
    }

    /**
     * Maps a comment to the root of its thread: a top comment maps to itself, a reply to the
     * topComments entry whose id is its parent id. Null input, or a reply whose parent is not
     * loaded, gives null.
     */
    public LessonComment findTopParent(LessonComment post) {
        if (post == null) {
            return null;
        }

        if (post.getParentId() == 0) {
            return post;
        }

        //find parent post
        for (LessonComment p : topComments) {
            if (p.getId() == post.getParentId()) {
                return p;
            }
        }

        return null;
    }

    /**
     * Linear scan that skips loader rows and compares each comment's stable id, the same value
     * getItemId reports for comments; -1 means no comment row matched.
     */
    public int positionOfStableId(int stableId) {
        for (int i=0; i<items.size(); i++) {
            Object o = items.get(i);

            if (!(o instanceof LessonComment)) {
                continue;
            }
            if (((LessonComment)o).getStableId() == stableId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Does nothing unless editing. The footer row stays in the list, and notifyItemChanged on
     * items.size() lets getItemViewType switch it back to the blank spacer.
     */
    public void hideFooter() {
        if (!editing) {
            return;
        }
        editing = false;
        notifyItemChanged(items.size());
    }

    public int indexOfItem(Object item) {
        return items.indexOf(item);
    }

    /**
     * Only the first call reads resources; later calls return at once.
     */
    protected void loadDimensions(Context ctx) {
        if (resourcesLoaded) {
            return;
        }
        resourcesLoaded = true;
        Resources res = ctx.getResources();
        replyShift = res.getDimensionPixelSize(R.dimen.lesson_comment_reply_shift);
        elevation = res.getDimensionPixelSize(R.dimen.lesson_comment_elevation);
        replyElevation = res.getDimensionPixelSize(R.dimen.lesson_comment_reply_elevation);
        footerHeight = res.getDimensionPixelSize(R.dimen.fab_placeholder_height);
    }

    /**
     * Puts the comment's bottom loader in the row directly after the comment, unless that loader
     * object is already in items. The result tells whether it was newly shown, which the replies
     * button uses to choose between expanding and collapsing.
     */
    protected boolean addLoader(LessonComment post) {
        LessonComment.Loader loader = post.getLoader();
        if (!items.contains(loader)) {
            int index = indexOfItem(post);
            index += 1;
            items.add(index, loader);
            notifyItemInserted(index);
            return true;
        }
        return false;
    }

    /**
     * Like addLoader but for the comment's top loader; because it also goes directly under the
     * comment, it ends up above any replies already shown.
     */
    protected boolean addTopLoader(LessonComment post) {
        LessonComment.Loader loader = post.getTopLoader();
        if (!items.contains(loader)) {
            int index = indexOfItem(post);
            index += 1;
            items.add(index, loader);
            notifyItemInserted(index);
            return true;
        }
        return false;
    }

    /**
     * Adds a top comment after every stored row, including any replies of the last thread; the
     * footer, counted separately, stays last.
     */
    public void appendComment(LessonComment p) {
        topComments.add(p);
        items.add(p);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Row where setLoadState puts the list-level loader, always the first.
     */
    public int getLoaderPosition() {
        return 0;
    }

    /**
     * Inserts a newly posted reply under its thread. If the given parent is itself a reply, the
     * reply is attached to that reply's top parent instead, so threads stay one level deep.
     */
    public void addReply(LessonComment parent, LessonComment reply) {
        //find parent comment and real parent comment...

        int position = -1;
        if (parent.getParentId() != 0) {
            for (LessonComment p : topComments) {
                if (p.getId() == parent.getParentId()) {
                    position = items.indexOf(p);
                    parent = p;
                }
            }
        } else {
            position = items.indexOf(parent);
        }

        // No matching row means the thread is not shown, so nothing changes.
        if (position == -1) {
            return;
        }

        // With no replies before this one there is nothing more for the loader to fetch, so it is
        // marked as ended, which keeps its load button hidden.
        if (parent.getReplies() == 0) {
            //there is no loaded replies here...
            //so there is nothing more to load
            parent.getLoader().setReachedEnd(true);
        }

        //increase number of replies...
        parent.setReplies(parent.getReplies() + 1);

        int insert = 0;
        //add loader if we have no replies of this post at the moment...
        if (addLoader(parent)) {
            //showing loader...
            insert = position + 1;
        } else {
            //loader is already exist... so inserting this post before the loader...
            insert = items.indexOf(parent.getLoader());
        }

        //inserting this reply...
        parent.getLoadedReplies().add(reply);
        items.add(insert, reply);
        notifyItemInserted(insert);
    }

    /**
     * Puts a top comment at row 0 of both lists, above the list-level loader when that loader is
     * shown.
     */
    public void prependComment(LessonComment p) {
        topComments.add(0, p);
        items.add(0, p);
        notifyItemInserted(0);
    }

    /**
     * Finds the row by equals and fully rebinds it; an item not in items is ignored.
     */
    public void notifyItemChangedFor(Object what) {
        int index = items.indexOf(what);
        if (index == -1) {
            return;
        }
        notifyItemChanged(index);
    }

    @Override
    public int getItemCount() {
        // Stored rows plus the footer row once it has been shown.
        return items.size() + (footerShown ? 1 : 0);
    }

    /**
     * Removes a comment row. A top comment takes every row up to the next top comment with it, or
     * up to the end of items when it is last, which covers its replies and loaders. A reply lowers
     * its parent's reply count when the row directly above is that parent, and also drops the
     * loader just below once the count reaches zero.
     */
    public void removeComment(LessonComment what) {
        int position = items.indexOf(what);
        if (position == -1) {
            return;
        }

        int parentPosition = topComments.indexOf(what);
        int removeStart = position;
        int removeTo = position + 1;

        if (parentPosition != -1) {
            //if it is th top comment
            topComments.remove(parentPosition);
            //removing to the next comment
            if (parentPosition < topComments.size()) {
                // Top comments keep the same order in both lists, so the next top comment's row
                // marks where this thread ends.
                removeTo = items.indexOf(topComments.get(parentPosition));
            } else if (position < items.size() - 1) {
                removeTo = items.size();
            }
            //if there are replies or loaders - remove them...
            if (removeTo > removeStart + 1) {
                // Rows under the comment are removed from the end backwards so lower indexes stay
                // valid; the comment itself is removed after the branch.
                for (int i = removeTo - 1; i > removeStart; i--) {
                    items.remove(i);
                }
            } else {
                removeTo = removeStart + 1;
            }
        } else {
            //need to check if parent will be empty?
            if (position > 0 && position < items.size() - 1 && items.get(position - 1) instanceof LessonComment) {
                LessonComment parentComment = (LessonComment) items.get(position - 1);
                //yes, this is a parent comment
                if (parentComment.getId() == what.getParentId()) {
                    //yes, this is a parent, so decreasing number of replies
                    parentComment.setReplies(parentComment.getReplies() - 1);
                    //checking if no more replies will be here still
                    if (items.get(position + 1) instanceof LessonComment.Loader && parentComment.getReplies() == 0) {
                        //nuking parent loader..
                        removeTo++;
                        items.remove(position + 1);
                    }
                }
            }
        }
        items.remove(position);
        // With a top comment at 2 followed by two replies and a loader, and the next top comment
        // at 6, removeTo is 6: rows 5 to 3 go in the loop, row 2 goes above, and 4 rows starting
        // at 2 are reported.
        notifyItemRangeRemoved(removeStart, removeTo - removeStart);
    }

    /**
     * Comment rows use their stable id, loader rows their stable id minus 2000, and the footer
     * position or any other row 0.
     */
    @Override
    public long getItemId(int position) {
        //footer position
        if (position >= items.size()) {
            return 0;
        }
        Object o = items.get(position);
        if (o instanceof LessonComment) {
            return ((LessonComment)o).getStableId();
        } else if (o instanceof LessonComment.Loader) {
            return ((LessonComment.Loader)o).getStableId() - 2000;
        }
        return 0;
    }

    /**
     * Collapses a thread by scanning from the row under the comment. Its replies and its top
     * loader are removed and the scan goes on; its bottom loader is removed and ends the scan, and
     * any other row also ends it. Removed loaders are set back to not ended, and the loaded
     * replies list is cleared only when the bottom loader is found.
     */
    public void removeReplies(LessonComment post) {
        int position = items.indexOf(post);
        int removeTo = -1;
        int added = 0;
        if (position != -1) {
            removeTo = position + 1;
            while (removeTo < items.size()) {
                if (items.get(removeTo) instanceof LessonComment) {
                    LessonComment r = (LessonComment) items.get(removeTo);
                    if (r.getParentId() == post.getId()) {
                        //this is a reply - removing it
                        added++;
                        items.remove(removeTo);
                        continue;
                    }
                } else if (items.get(removeTo) instanceof LessonComment.Loader) {
                    if (post.getTopLoader() == items.get(removeTo)) {
                        added++;
                        items.remove(removeTo);
                        post.getTopLoader().setReachedEnd(false);
                        continue;
                    } else if (post.getLoader() == items.get(removeTo)) {
                        added++;
                        items.remove(removeTo);
                        post.getLoader().setReachedEnd(false);
                        post.getLoadedReplies().clear();
                    }
                }
                //here we must break
                break;
            }
        }

        if (added > 0) {
            // removeTo still points at the first removed row, because each removal shifts the next
            // row into that slot, so it is the start of the reported range.
            notifyItemRangeRemoved(removeTo, added);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position items.size() is the footer row. Every other row must be a Loader or a
        // LessonComment for the cast to succeed, and a comment in edit mode gets the edit layout.
        if (position == items.size()) {
            return editing ? VIEWTYPE_FOOTER : VIEWTYPE_LAST;
        } else if (items.get(position) instanceof LessonComment.Loader) {
            return VIEWTYPE_LOADER;
        } else if (((LessonComment)items.get(position)).isInEditMode()) {
            return VIEWTYPE_EDIT;
        }
        return VIEWTYPE_NORMAL;
    }

    /**
     * Empties both lists and drops the footer, highlight, reply lock and editing flag;
     * tempIdCounter, loadState and scrollToHighlight keep their values.
     */
    public void clearAll() {
        items.clear();
        topComments.clear();
        highlightedId = 0;
        repliesLocked = false;
        editing = false;
        footerShown = false;
        notifyDataSetChanged();
    }

    public void setScrollToHighlight(boolean scroll) {
        this.scrollToHighlight = scroll;
    }

    /**
     * The id is stored first so rows bound later also highlight; if the comment is already shown,
     * its row gets the highlight-only partial rebind.
     */
    public void highlightComment(int commentId) {
        highlightedId = commentId;
        int position = positionOfStableId(commentId);
        if (position != -1) {
            notifyItemChanged(position, "payload_highlight");
        }
    }

    public void setActionListener(CommentActionListener listener) {
        this.actionListener = listener;
    }

    public void setMentionHelper(MentionSearch mentionHelper) {
        this.mentionHelper = mentionHelper;
    }

    /**
     * Only rows bound afterwards see the change, since nothing is notified here.
     */
    public void setRepliesLocked(boolean locked) {
        this.repliesLocked = locked;
    }

    /**
     * Moves the list-level loader between states. Leaving 0 inserts it at getLoaderPosition,
     * entering 0 removes it, and a change between two non-zero states rebinds its row. The
     * loader's loading and ended flags are set before any notify so the bound row shows the new
     * state, and repeating the current state does nothing.
     */
    public void setLoadState(int state) {
        int old = loadState;
        if (old != state) {
            loadState = state;
            int pos = items.indexOf(loader);
            loader.setLoading(state == 1);
            loader.setReachedEnd(state == 0);
            if (old == 0) {
                items.add(getLoaderPosition(), loader);
                notifyItemInserted(getLoaderPosition());
            } else if (state == 0) {
                if (pos == -1) { return; }
                items.remove(pos);
                notifyItemRemoved(pos);
            } else {
                if (pos == -1) { return; }
                notifyItemChanged(pos, "payload_load");
            }
        }
    }

    /**
     * Switches the footer to the editing look, adding the row first if it was never shown; does
     * nothing when already editing.
     */
    public void showFooter() {
        if (editing) {
            return;
        }
        editing = true;
        if (!footerShown) {
            showLoadingFooter();
        } else {
            notifyItemChanged(items.size());
        }
    }

    /**
     * Puts a top comment in both lists directly before the first non-force-down top comment with
     * exactly the same vote count and returns true; with no match it changes nothing and returns
     * false. With votes 5, 3, 3 and a new comment of 3, it goes before the first 3.
     */
    public boolean insertByVotes(LessonComment parent) {
        int votes = parent.getVotes();
        for (LessonComment post : topComments) {
            if (post.getVotes() == votes && !post.isForceDown()) {
                int pos = topComments.indexOf(post);
                int total = items.indexOf(post);
                topComments.add(pos, parent);
                items.add(total, parent);
                notifyItemInserted(total);
                return true;
            }
        }
        return false;
    }


    /**
     * Holder for both footer looks; it binds nothing, so all of its content comes from the
     * inflated layout or the sized spacer.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Row for any Loader in items; a click asks for earlier replies when the loader is a top
     * loader, and for the thread's replies otherwise.
     */
    public class LoaderViewHolder extends RecyclerView.ViewHolder {

        private Button loadButton;
        private View loadLayout;
        private LessonComment.Loader loader;
        private View placeholder;

        public LoaderViewHolder(View itemView) {
            super(itemView);
            loadButton = itemView.findViewById(R.id.load_button);
            loadLayout = itemView.findViewById(R.id.load_layout);
            placeholder = itemView.findViewById(R.id.placeholder);
            loadButton.setOnClickListener(v -> {
                // Clicks are ignored while loading or once the end is reached, the same states in
                // which bind hides the button.
                if (loader.hasReachedEnd() || loader.isLoading())
                    return;
                if (loader.isTop()) {
                    actionListener.onLoadTop(loader.getComment());
                } else {
                    actionListener.onExpandReplies(loader.getComment());
                }
            });
        }

        public void bind(LessonComment.Loader loader) {
            this.loader = loader;
            // The placeholder view shows only for loaders that are not top loaders.
            placeholder.setVisibility(loader.isTop() ? View.GONE : View.VISIBLE);
            // Before the end is reached, either the button shows while idle or the load layout
            // shows while loading; once the end is reached, both are hidden.
            loadButton.setVisibility(loader.hasReachedEnd() || loader.isLoading() ? View.GONE : View.VISIBLE);
            loadLayout.setVisibility(loader.hasReachedEnd() || !loader.isLoading() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shared binding for normal and edit rows: badged name, avatar, margin and elevation by depth,
     * and the one-shot keyboard request.
     */
    public abstract class BaseCommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected LessonComment comment;
        protected AvatarDraweeView avatarView;
        protected TextView userView;
        protected TextView messageView;

        public BaseCommentViewHolder(View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.post_avatar);
            userView = itemView.findViewById(R.id.post_user);
            messageView = itemView.findViewById(R.id.post_message);
        }

        public void bind(LessonComment p) {
            this.comment = p;
            userView.setText(BadgeUtils.getBadgedName(userView.getContext(), p));
            avatarView.setUser(p);
            avatarView.setImageURI(p.getAvatarUrl());
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    itemView.getLayoutParams();
            if (comment.getParentId() == 0) {
                params.leftMargin = 0;
                ViewCompat.setElevation(itemView, elevation);
            } else {
                params.leftMargin = replyShift;
                ViewCompat.setElevation(itemView, replyElevation);
            }
            // Rows in reply or edit mode get twice their base elevation; the base is set again on
            // every bind, so the doubling never builds up across rebinds.
            if (comment.inReplyMode() || comment.isInEditMode()) {
                ViewCompat.setElevation(itemView, ViewCompat.getElevation(itemView) * 2);
            }
            // The flag is cleared before posting so only one bound row opens the keyboard, 200 ms
            // later, through a Handler on the current thread's looper.
            if (scrollToHighlight) {
                scrollToHighlight = false;
                new Handler().postDelayed(() -> {
                    App.getInstance().showKeyboard(messageView);
                }, 200);
            }
        }
    }

    /**
     * Edit row with a mention-aware text field and save, cancel and attach buttons. Save and
     * attach first store the current text as the comment's edit message, and bind prefers that
     * over the stored message, so the draft comes back when the row is rebound.
     */
    public class EditCommentViewHolder extends BaseCommentViewHolder {

        private TextInputLayout saveLayout;

        public EditCommentViewHolder(View itemView) {
            super(itemView);
            final Button saveButton = itemView.findViewById(R.id.save_button);
            final Button cancelButton = itemView.findViewById(R.id.cancel_button);
            saveButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            saveLayout = itemView.findViewById(R.id.input_layout_post);
            final Button attachButton = itemView.findViewById(R.id.attach_button);
            attachButton.setOnClickListener(this);
        }

        @Override
        public void bind(LessonComment item) {
            super.bind(item);
            // Shows the comment's validation error, if any, on the input layout.
            saveLayout.setError(item.getValidationError());
            ((MentionAutoComlateView) messageView).setHelper(mentionHelper);
            if (comment.getEditMessage() != null) {
                ((MentionAutoComlateView) messageView).setTextWithTags(comment.getEditMessage());
            } else {
                ((MentionAutoComlateView) messageView).setTextWithTags(item.getMessage());
            }
            // Focus plus a cursor at the end of the text let the user keep typing right away.
            messageView.requestFocus();
            ((MentionAutoComlateView) messageView).setSelection(messageView.getText().length());
        }

        @Override
        public void onClick(View v) {
            // Each button goes to its own listener call; the attach button passes its view and a
            // fixed menu id.
            switch (v.getId()) {
                case R.id.save_button:
                    comment.setEditMessage(((MentionAutoComlateView) messageView).getTextWithTags());
                    actionListener.onSaveEdit(comment, ((MentionAutoComlateView) messageView).getTextWithTags());
                    break;
                case R.id.cancel_button:
                    actionListener.onCancelEdit(comment);
                    break;
                case R.id.attach_button:
                    //saving text in the UI
                    comment.setEditMessage(((MentionAutoComlateView) messageView).getTextWithTags());
                    actionListener.onReplyMenu(v, 31791, comment);
                    break;
            }
        }
    }

    /**
     * Normal comment row with votes, date, replies toggle, reply, menu and avatar actions, plus
     * link attachments when the layout has an attachment container.
     */
    public class CommentViewHolder extends BaseCommentViewHolder implements VoteController.VoteListener {

        private Button repliesButton;
        private TextView dateView;
        private ImageButton menuButton;
        private VoteController voteController;
        private LinkAttachments attachmentsController;

        public CommentViewHolder(View itemView) {
            super(itemView);

            final Button replyButton = itemView.findViewById(R.id.reply_button);
            repliesButton = itemView.findViewById(R.id.show_replies_button);
            dateView = itemView.findViewById(R.id.post_date);
            menuButton = itemView.findViewById(R.id.menu_button);

            itemView.findViewById(R.id.votes_parent).setOnClickListener(this);
            menuButton.setOnClickListener(view -> actionListener.onMenuClick(menuButton, comment));
            avatarView.setOnClickListener(view -> actionListener.onAvatarClick(avatarView, comment));

            // LinkMovementMethod makes links in the formatted message clickable.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
            repliesButton.setOnClickListener(this);
            replyButton.setOnClickListener(this);
            menuButton.setOnClickListener(view -> actionListener.onMenuClick(menuButton, comment));
            voteController = VoteController.bind(itemView, this);
            ViewGroup group = itemView.findViewById(R.id.attachment_container);
            // Layouts without an attachment container leave attachmentsController null, and bind
            // then skips attachments.
            if (group != null) {
                attachmentsController = new LinkAttachments(group);
                attachmentsController.setPreloaded(mentionSpans);
            }
        }

        /**
         * Selects the row only if it holds the highlighted comment and deselects it 1.5 seconds
         * later; every other row is deselected, so a recycled view keeps no old highlight.
         */
        private void highlight() {
            boolean select;
            if (comment.getStableId() == highlightedId) {
                select = true;
            } else {
                select = false;
            }
            itemView.setSelected(select);
            if (select) {
                itemView.postDelayed(() -> {
                    itemView.setSelected(false);
                }, 1500);
            }
        }

        /**
         * The button is clickable and uses the secondary color only when there are replies and
         * replies are not locked; otherwise it is unclickable and tertiary.
         */
        private void updateReplyButton(boolean hasReplies) {
            repliesButton.setClickable(hasReplies && !repliesLocked);
            repliesButton.setTextColor(ColorUtils.resolveThemeColor(repliesButton.getContext(),
                    hasReplies && !repliesLocked ? R.attr.textColorSecondary : R.attr.textColorTertiary));
        }

        /**
         * Used for the "vote" payload so only the vote views refresh.
         */
        private void updateVotes() {
            voteController.refresh();
        }

        @Override
        public void bind(LessonComment item) {
            super.bind(item);
            final Context context = itemView.getContext();
            messageView.setText(TextFormatter.formatMessage(context, item.getMessage()));
            dateView.setText(DateUtils.formatSmart(item.getDate(), context));
            voteController.setVotable(item);
            int replies = comment.getReplies();
            // The replies button shows only on top comments; its label is the plural replies
            // string filled with the reply count.
            repliesButton.setVisibility(comment.getParentId() == 0 ? View.VISIBLE : View.GONE);
            repliesButton.setText(context.getResources().getQuantityString(
                    R.plurals.quiz_comment_replies_format,replies, replies));
            updateReplyButton(replies > 0);
            highlight();
            if (attachmentsController != null) {
                attachmentsController.attach(comment.getMessage());
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.show_replies_button:
                    // addLoader doubles as the collapsed check: if the loader row was absent, it
                    // is shown now and expansion is requested; if it was already present, the
                    // thread is open and collapsing is requested.
                    if (addLoader(comment)) {
                        actionListener.onExpandReplies(comment);
                    } else {
                        actionListener.onCollapseReplies(comment);
                    }
                    break;
                case R.id.reply_button:
                    actionListener.onReply(comment);
                    break;
                case R.id.votes_parent:
                    actionListener.onVotesClick(comment);
                    break;
            }
        }

        /**
         * The vote chosen in the VoteController is forwarded with this row's comment.
         */
        @Override
        public void onVoteClick(int vote) {
            actionListener.onVote(comment, vote);
        }
    }

    /**
     * Callbacks through which rows hand user actions to the owner; the only list change made by a
     * click is the addLoader call on the replies button.
     */
    public interface CommentActionListener {
        void onVote(LessonComment post, int value);
        void onCancelEdit(LessonComment post);
        void onSaveEdit(LessonComment post, String textWithTags);
        void onMenuClick(View v, LessonComment post);
        void onReplyMenu(View v, int menuId, LessonComment post);
        void onAvatarClick(View v, LessonComment post);
        void onReply(LessonComment post);
        void onVotesClick(LessonComment post);
        void onLoadTop(LessonComment forPost);
        void onExpandReplies(LessonComment post);
        void onCollapseReplies(LessonComment post);
    }
}
