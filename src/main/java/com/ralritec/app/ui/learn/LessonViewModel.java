/*
 * Loads one lesson by id and spreads it over separate LiveData streams for content, comment count,
 * bookmark state, related lesson lists and the author. loadLesson asks the web service first,
 * falls back to the local database when there is no connection, and tracks progress in loadState.
 * Bookmark changes are shown at once and rolled back if the request fails, and bookmarked lessons
 * are saved locally. Protected hooks (getItemType, requestLesson, bindContent, loadAuthorLessons)
 * let a subclass change the endpoint and how content is split.
 */
package com.ralritec.app.ui.learn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.Response;
import com.ralritec.R;
import com.ralritec.app.App;
import com.ralritec.app.ui.base.AppFragment;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.User;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.web.DiscussionPostResult;
import com.ralritec.core.web.GetItemResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceError;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import java.util.ArrayList;
import java.util.List;

public class LessonViewModel extends ViewModel {

    private UserLesson lesson;

    private MutableLiveData<Boolean> noAccess = new MutableLiveData<>();

    private MutableLiveData<String> content = new MutableLiveData<>();
    private MutableLiveData<Integer> commentCount = new MutableLiveData<>();
    private MutableLiveData<Boolean> bookmarked = new MutableLiveData<>();
    private MutableLiveData<Integer> bookmarkMessage = new MutableLiveData<>();
    private MutableLiveData<List<Collection.Item>> implementations = new MutableLiveData<>();
    private MutableLiveData<ArrayList<Collection.Item>> relevantLessons = new MutableLiveData<>();
    private MutableLiveData<Collection.Item> nextLesson = new MutableLiveData<>();
    private MutableLiveData<List<Collection.Item>> authorLessons = new MutableLiveData<>();
    private MutableLiveData<User> author = new MutableLiveData<>();
    // 1 = loading, 2 = loaded, 3 = failed
    private MutableLiveData<Integer> loadState = new MutableLiveData<>();
    /**
     * Ids handed in by the caller; returnResult appends the current lesson to this same list
     * before returning it.
     */
    private ArrayList<Integer> seenLessons = new ArrayList<>();
    protected final WebService webService;
    private final AppDatabase database;
    /**
     * Set by loadLesson and used by loadCommentCount, so it can hold an id while lesson is still
     * null.
     */
    private int lessonId;

    /**
     * Both dependencies come from the App singleton, which must be initialized before this view
     * model is created.
     */
    public LessonViewModel() {

        webService = App.getInstance().getWebService();
        database = AppDatabase.getInstance(App.getInstance(), App.getInstance().getDbProvider());

    }

    /**
     * Sent with bookmark requests and used with the id as the database key; subclasses return
     * their own value.
     */
    protected int getItemType() {

        return 2;

    }

    /**
     * Asks for the first 10 other lessons by the same author; failures are ignored and leave the
     * previous list in place.
     */
    protected void loadAuthorLessons(UserLesson ul) {

        webService.request(GetItemResult.class, "GetLessonsByAuthor", ParamMap.create().add("userId", ul.getUserId()).add("excludeLessonId", ul.getId()).
                add("index", 0).add("count", 10), result -> {

            if(result.isSuccessful()) {

                authorLessons.setValue(result.getLessons());

            }

        });

    }

    public void setSeenLessons(ArrayList<Integer> values) {

        seenLessons = values;

    }

    /**
     * Treats an unset value as false.
     */
    public boolean isNoAccess() {

        return noAccess.getValue() != null && noAccess.getValue();

    }

    public LiveData<Boolean> getNoAccess() {

        return noAccess;

    }

    /**
     * Kept apart from bindDetails so a subclass can route content differently while keeping the
     * shared details.
     */
    protected void bindContent(UserLesson ul) {

        content.setValue(ul.getContent());
        commentCount.setValue(ul.getComments());

    }

    protected void bindDetails(UserLesson ul) {

        implementations.setValue(ul.getImplementations());
        nextLesson.setValue(ul.getNextLesson());
        relevantLessons.setValue(ul.getRelevantLessons());
        bookmarked.setValue(ul.isBookmarked());

        // The author is rebuilt from fields carried on the lesson itself, with no separate user
        // request.
        User current = new User();
        current.setId(ul.getUserId());
        current.setName(ul.getUserName());
        current.setAvatarUrl(ul.getAvatarUrl());
        current.setLevel(ul.getLevel());
        current.setXp(ul.getXp());
        current.setBadge(ul.getBadge());

        author.setValue(current);

    }

    /**
     * Reads the lesson's stored flag, which saveBookmark changes only after the server confirms,
     * rather than the LiveData; does nothing before a lesson is loaded.
     */
    public void toggleBookmark() {

        if(lesson != null) {

            saveBookmark(!lesson.isBookmarked());

        }

    }

    /**
     * Requires a loaded lesson.
     */
    public void saveBookmark(boolean value) {

        // Optimistic update: the UI flips first, and the failure branch restores the opposite
        // value.
        bookmarked.setValue(value);

        webService.request(ServiceResult.class, "BookmarkLesson", ParamMap.create().add("id", lesson.getId()).add("type", getItemType()).add("bookmark", value),

                result -> {

                    if(result.isSuccessful()) {

                        lesson.setBookmarked(value);

                        if(value) {

                            // Keeps a bookmarked lesson available offline for
                            // loadLessonFromDatabase.
                            database.saveUserLesson(lesson);
                            App.getInstance().getExperimentHelper().cacheUserLesson(lesson);

                        } else {

                            // Removing a bookmark does not delete the stored lesson here; it only
                            // calls the progress update for that id and type.
                            database.updateUserLessonProgress(lesson.getId(), lesson.getItemType());

                        }

                        bookmarkMessage.setValue(lesson.isBookmarked() ? R.string.snack_added_bookmark : R.string.snack_removed_bookmark);

                    } else {

                        bookmarked.setValue(!value);
                        // Any failure, not only a missing connection, reports the no-connection
                        // message.
                        bookmarkMessage.postValue(R.string.snack_no_connection);

                    }

                });

    }

    /**
     * Uses lessonId from loadLesson; position is not used here but lets the part-based subclass
     * count comments per part.
     */
    public void loadCommentCount(int position) {

        webService.request(DiscussionPostResult.class, "Discussion/GetUserLessonCommentCount", ParamMap.create().
                add("lessonId", lessonId), result -> {

                    if(result.isSuccessful()) {

                        commentCount.setValue(result.getCount());

                    }

                });

    }

    /**
     * Returns the single lesson-wide count whatever the index.
     */
    public MutableLiveData<Integer> getCommentCounts(int index) {

        return commentCount;

    }

    public  MutableLiveData<List<Collection.Item>> getImplementations() {

        return implementations;

    }

    public MutableLiveData<Boolean> getBookmarked() {

        return bookmarked;

    }

    public UserLesson getLesson() {

        return lesson;

    }

    public MutableLiveData<List<Collection.Item>> getAuthorLessons() {

        return authorLessons;

    }

    public String getLessonName() {

        return lesson != null ? lesson.getName() : null;

    }

    public MutableLiveData<ArrayList<Collection.Item>> getRelevantLessons() {

        return relevantLessons;

    }

    /**
     * Appends ref=app to the lesson URL, keeping any existing query parameters; requires a loaded
     * lesson and returns null when the lesson has no URL.
     */
    public String getLessonUrl() {

        String url = lesson.getUrl();

        if(url != null) {

            Uri parsedUri = Uri.parse(url);
            parsedUri = parsedUri.buildUpon().appendQueryParameter("ref", "app").build();

            url = parsedUri.toString();

        }

        return url;

    }

    public MutableLiveData<Integer> getBookmarkMessage() {

        return bookmarkMessage;

    }

    public MutableLiveData<Integer> getLoadState() {

        return loadState;

    }

    public MutableLiveData<String> getContent(int part) {

        return content;

    }

    public MutableLiveData<Collection.Item> getNextLesson() {

        return nextLesson;

    }

    public MutableLiveData<User> getAuthor() {

        return author;

    }

    /**
     * The whole lesson is one piece here; the part-based subclass reports its real count.
     */
    public int getPartCount() {

        return 0;

    }

    protected void requestLesson(int id, Response.Listener<GetItemResult> listener) {

         webService.request(GetItemResult.class, "GetLesson", ParamMap.create().add("id", id), listener);

    }

    protected void loadLessonFromDatabase(int id) {

        // The query runs on the disk executor, then the results move to the main-thread executor
        // because LiveData.setValue must run on the main thread.
        App.getInstance().getDbProvider().getDiskExecutor().execute(() -> {

            lesson = database.getUserLessonDao().getUserLesson(id, getItemType());

            App.getInstance().getDbProvider().getMainThreadExecutor().execute(() -> {

                // A stored pro lesson opens only while the user's pro status is active; otherwise,
                // or if nothing was stored, the load is marked failed (3).
                if(lesson != null && (!lesson.isPro() || App.getInstance().getUserManager().isProActive())) {

                    bindContent(lesson);
                    bindDetails(lesson);

                    loadState.setValue(2);

                } else {

                    loadState.setValue(3);

                }

            });

        });

    }

    public void loadLesson(int id) {

        lessonId = id;

        // Starts only when nothing has been loaded yet or the last attempt failed, so repeat calls
        // while loading or after success do nothing.
        Integer current = loadState.getValue();

        if(current == null || current == 3) {

            loadState.setValue(1);

            requestLesson(id, result -> {

                if(result.isSuccessful()) {

                    lesson = result.getLesson();

                    bindContent(lesson);
                    bindDetails(lesson);
                    loadAuthorLessons(lesson);

                    loadState.setValue(2);

                    // Refreshes the offline copy whenever a fetched lesson is already bookmarked.
                    if(lesson.isBookmarked()) {

                        database.saveUserLesson(lesson);
                        App.getInstance().getExperimentHelper().cacheUserLesson(lesson);

                    }

                } else {

                    if(result.getError() == ServiceError.NO_CONNECTION) {

                        loadLessonFromDatabase(id);

                    } else if(result.getError().hasFault(256)) {

                        noAccess.setValue(true);

                    } else {

                        loadState.setValue(3);

                    }

                }

            });

        }

    }

    public boolean hasLesson() {

        return lesson != null;

    }

    /**
     * Does nothing until a lesson is loaded; otherwise it finishes the fragment with RESULT_OK and
     * returns the seen ids, including this lesson, under seen_lessons.
     */
    public void returnResult(AppFragment fragment) {

        if(hasLesson()) {

            seenLessons.add(lessonId);

            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("seen_lessons", seenLessons);

            fragment.setResultAndFinish(Activity.RESULT_OK, intent);

        }

    }

}
