package com.ralritec.core.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on a lesson, a quiz, a code or a post. Top-level comments have parentId 0; replies
 * carry their top comment's id and an index giving their place among its replies on the server.
 * A comment also keeps its view state: the replies loaded so far, the two loaders that fetch more
 * replies below and above them, reply mode and forceDown, which marks a comment just posted here
 * and shown at the end until the server's order contains it.
 */
public class LessonComment extends PostBase {
    private int quizId;
    private int type;
    private int replies;
    private boolean replyMode;
    private boolean forceDown;
    /**
     * Null until setStableId, and getStableId then falls back to id.
     */
    private transient Integer stableId;
    private transient List<LessonComment> loadedReplies = new ArrayList<>();
    private transient Loader loader;
    private transient Loader topLoader;

    /**
     * Replies shown under this comment, in list order.
     */
    public List<LessonComment> getLoadedReplies() {
        if (loadedReplies == null) {
            loadedReplies = new ArrayList<>();
        }
        return loadedReplies;
    }

    /**
     * The loader below the loaded replies. Created on first call and kept, so the same object
     * stays in the list.
     */
    public Loader getLoader() {
        if (loader == null) {
            loader = new Loader(this, false);
        }
        return loader;
    }

    public int getQuizId() {
        return quizId;
    }

    public int getReplies() {
        return replies;
    }

    /**
     * The server index from which to load the next replies: one past the highest index loaded,
     * or 0 when none is. Comments posted here (forceDown) are not counted.
     */
    public int getReplyLoadIndex() {
        int next = 0;
        for (LessonComment reply : getLoadedReplies()) {
            if (!reply.isForceDown()) {
                next = Math.max(next, reply.getIndex() + 1);
            }
        }
        return next;
    }

    /**
     * The lowest server index among the loaded replies, so earlier replies are the ones before
     * it; 0 when none is loaded. Comments posted here (forceDown) are not counted.
     */
    public int getReplyTopIndex() {
        Integer top = null;
        for (LessonComment reply : getLoadedReplies()) {
            if (!reply.isForceDown() && (top == null || reply.getIndex() < top)) {
                top = reply.getIndex();
            }
        }
        return top == null ? 0 : top;
    }

    public int getStableId() {
        return stableId == null ? getId() : stableId;
    }

    /**
     * The loader above the loaded replies, for replies earlier than the first loaded one.
     * Created on first call and kept.
     */
    public Loader getTopLoader() {
        if (topLoader == null) {
            topLoader = new Loader(this, true);
        }
        return topLoader;
    }

    public int getType() {
        return type;
    }

    public boolean inReplyMode() {
        return replyMode;
    }

    public boolean isForceDown() {
        return forceDown;
    }

    public void setForceDown(boolean forceDown) {
        this.forceDown = forceDown;
    }

    public void setQuizId(int quizId) {
        this.quizId = quizId;
    }

    public void setReplies(int replies) {
        this.replies = replies;
    }

    public void setReplyMode(boolean replyMode) {
        this.replyMode = replyMode;
    }

    public void setStableId(int stableId) {
        this.stableId = stableId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A "load more" row in a comment list. A top loader fetches items above, the other kind items
     * below. Its comment is the one whose replies it loads, or null for the list's own loader.
     */
    public static class Loader {
        private static int lastStableId;

        private final LessonComment comment;
        private final boolean top;
        private final int stableId;
        private boolean loading;
        private boolean reachedEnd;

        private Loader(LessonComment comment, boolean top) {
            this.comment = comment;
            this.top = top;
            // Negative and unique per loader, apart from the ids comments get from the server.
            this.stableId = --lastStableId;
        }

        /**
         * A loader that belongs to no comment.
         */
        public static Loader createLoader(boolean top) {
            return new Loader(null, top);
        }

        public LessonComment getComment() {
            return comment;
        }

        public int getStableId() {
            return stableId;
        }

        public boolean hasReachedEnd() {
            return reachedEnd;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isTop() {
            return top;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public void setReachedEnd(boolean reachedEnd) {
            this.reachedEnd = reachedEnd;
        }
    }
}
