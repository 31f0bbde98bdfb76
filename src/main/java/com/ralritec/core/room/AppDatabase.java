/*
 * Wraps the Room database as a process-wide singleton and exposes a callback-based cache API for
 * codes, feed items, notifications, posts, user lessons, tracked time and profile statistics.
 * getInstance builds the database once, attaches the AppExecutors, and only then publishes it.
 * Every load, count, save and clear method posts a task to the disk executor and runs its DAO
 * calls inside one Room transaction. Reads report back through a DatabaseCallback on that same
 * background thread, so callers must switch threads themselves before touching UI.
 */
package com.ralritec.core.room;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.ralritec.core.models.Code;
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.NotificationItem;
import com.ralritec.core.models.Post;
import com.ralritec.core.models.ProfileDashboardStatistics;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.room.dao.AppUsageDao;
import com.ralritec.core.room.dao.CodeDao;
import com.ralritec.core.room.dao.CollectionDao;
import com.ralritec.core.room.dao.ConversationDao;
import com.ralritec.core.room.dao.FeedItemDao;
import com.ralritec.core.room.dao.NotificationDao;
import com.ralritec.core.room.dao.PostDao;
import com.ralritec.core.room.dao.ProfileStatisticsDao;
import com.ralritec.core.room.dao.TrackedTimeDao;
import com.ralritec.core.room.migrations.AddBadgeColumns;
import com.ralritec.core.room.migrations.AddConversationTypeAndProMigration;
import com.ralritec.core.room.migrations.AddHasAdditionalLessonsColumn;
import com.ralritec.core.room.migrations.AddUserPostColumns;
import com.ralritec.core.room.migrations.AddVideoStoryColumnsMigration;
import com.ralritec.core.room.migrations.AppUsageActionMigration;
import com.ralritec.core.room.migrations.CreateConversationAndMessageTables;
import com.ralritec.core.room.migrations.CreateTimeSpentAndDashboardTables;
import com.ralritec.core.room.migrations.FeedSchemaMigration;
import com.ralritec.core.room.migrations.Migration8To9;
import com.ralritec.core.room.migrations.RebuildNotificationAndFeedTables;
import com.ralritec.core.room.migrations.ViewCountMigration;

import java.util.List;

public abstract class AppDatabase extends RoomDatabase {

    /**
     * Volatile so a thread that sees a non-null instance also sees the fully built database and
     * its executors.
     */
    private static volatile AppDatabase instance;

    /**
     * Set by getInstance before the instance is shared; each load, count, save and clear method
     * depends on it.
     */
    private AppExecutors executors;

    /**
     * Double-checked locking: the unlocked check skips the lock once the instance exists, and the
     * locked recheck stops two threads from both building. Context and executors passed on later
     * calls are ignored.
     */
    public static AppDatabase getInstance(final Context context, final AppExecutors executors) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // Using the application context keeps the singleton from holding a
                    // shorter-lived context such as an activity.
                    AppDatabase db = buildDatabase(context.getApplicationContext(), executors);
                    // Executors are attached before the assignment so no thread can obtain an
                    // instance whose executors are still null.
                    db.setExecutors(executors);
                    instance = db;
                }
            }
        }
        return instance;
    }

    /**
     * Used only by clearAllCaches; empties the profile statistics table in its own disk task.
     */
    private void clearStatistics() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getStatisticsDao().clear();
        }));
    }

    private void clearSettings() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getTrackedTimeDao().deleteAllTrackedTime();
        }));
    }

    private static AppDatabase buildDatabase(final Context appContext, final AppExecutors executors) {
        RoomDatabase.Builder<AppDatabase> b = Room.databaseBuilder(appContext, AppDatabase.class, "sololearn-db");
        // Versions 1, 2 and 3 each migrate straight to 4; from 4 onward every migration advances
        // one version, forming a chain up to 14.
        b.addMigrations(new FeedSchemaMigration(1, 4));
        b.addMigrations(new RebuildNotificationAndFeedTables(2, 4));
        b.addMigrations(new RebuildNotificationAndFeedTables(3, 4));
        b.addMigrations(new AddBadgeColumns(4, 5));
        b.addMigrations(new AddUserPostColumns(5, 6));
        b.addMigrations(new AddHasAdditionalLessonsColumn(6, 7));
        b.addMigrations(new CreateTimeSpentAndDashboardTables(7, 8));
        b.addMigrations(new Migration8To9(8, 9));
        b.addMigrations(new CreateConversationAndMessageTables(9, 10));
        b.addMigrations(new AppUsageActionMigration(10, 11));
        b.addMigrations(new ViewCountMigration(11, 12));
        b.addMigrations(new AddVideoStoryColumnsMigration(12, 13));
        b.addMigrations(new AddConversationTypeAndProMigration(13, 14));
        // onCreate fires only when Room creates a new database file, not when it opens or migrates
        // an existing one.
        b.addCallback(new RoomDatabase.Callback() {
            @Override
            public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
                super.onCreate(db);

                // Initialize the singleton off the main thread once the database is created
                executors.getDiskExecutor().execute(() -> {
                    // Returns the existing instance when one is already published; the captured
                    // context and executors are those of the first build.
                    AppDatabase.getInstance(appContext, executors);
                });
            }
        });
        return (AppDatabase) b.build();
    }

    public abstract CodeDao getCodeDao();

    public abstract TrackedTimeDao getTrackedTimeDao();

    public abstract FeedItemDao getFeedDao();

    public abstract NotificationDao getNotificationDao();

    public abstract PostDao getPostDao();

    public abstract CollectionDao getUserLessonDao();

    public abstract ConversationDao getConversationDao();

    public abstract ProfileStatisticsDao getStatisticsDao();

    public abstract AppUsageDao getAppUsageDao();

    /**
     * An empty query loads all codes for the currentUser flag, otherwise a keyed search runs; a
     * null result goes to onError, while an empty list still goes to onSuccess.
     */
    public void loadCodes(boolean currentUser, String query, DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            List<Code> codes;
            if (query.isEmpty()) {
                codes = getCodeDao().getByStatus(currentUser);
            } else {
                codes = getCodeDao().getByStatusAndKey(currentUser, query);
            }
            if (codes == null) {
                listener.onError();
            } else {
                listener.onSuccess(codes);
            }
        }));

    }

    /**
     * Always reports onSuccess with whatever the DAO returns; this method never calls onError.
     */
    public void loadFeedItems(boolean currentUser, DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            listener.onSuccess(getFeedDao().getCurrentUser(currentUser));
        }));
    }

    public void loadNotifications(DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            listener.onSuccess(getNotificationDao().getAll());
        }));
    }

    public void loadPosts(boolean currentUser, DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            listener.onSuccess(getPostDao().getCurrentUser(currentUser));
        }));
    }

    /**
     * A missing row, meaning a null from getById, is reported through onError rather than
     * onSuccess(null).
     */
    public void loadCodeById(int codeId, DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            Code code = getCodeDao().getById(codeId);
            if (code != null) {
                listener.onSuccess(code);
            } else {
                listener.onError();
            }
        }));
    }

    /**
     * Uses the same empty-query split as loadCodes; a count of zero is reported through onError,
     * so callers never receive onSuccess(0).
     */
    public void countCodes(boolean currentUser, String query, final DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            int count;
            if (query.isEmpty()) {
                count = getCodeDao().countByStatus(currentUser);
            } else {
                count = getCodeDao().countByStatusAndKey(currentUser, query);
            }

            if (count > 0) {
                listener.onSuccess(count);
            } else {
                listener.onError();
            }
        }));
    }

    public void countFeedItems(boolean currentUser, final DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            listener.onSuccess(getFeedDao().countCurrentUser(currentUser));
        }));
    }

    /**
     * As in countCodes, zero notifications go to onError and only positive counts reach onSuccess.
     */
    public void countNotifications(final DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            int count = getNotificationDao().getCount();
            if (count > 0) {
                listener.onSuccess(count);
            } else {
                listener.onError();
            }
        }));
    }

    /**
     * Unlike countCodes, any count including zero goes to onSuccess.
     */
    public void countPosts(boolean currentUser, final DatabaseCallback listener) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            listener.onSuccess(getPostDao().countCurrentUser(currentUser));
        }));
    }

    /**
     * Numbers the codes consecutively after lastIndex before inserting them, mutating the passed
     * objects; for example lastIndex 20 with three codes gives row indexes 21, 22 and 23.
     */
    public void saveCodes(List<Code> codes, int lastIndex) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            int index = lastIndex;
            for (Code code : codes) {
                code.setRowIndex(++index);
            }
            getCodeDao().insertAll(codes);
        }));
    }

    /**
     * Same numbering as saveCodes, but also flags every code as belonging to the current user
     * before the insert.
     */
    public void saveUserCodes(List<Code> codes, int lastIndex) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            int index = lastIndex;
            for (Code code : codes) {
                code.setCurrentUser(true);
                code.setRowIndex(++index);
            }
            getCodeDao().insertAll(codes);
        }));
    }


    /**
     * Flags every item as part of the current user's feed, then inserts the whole list in the same
     * transaction.
     */
    public void saveCurrentUserFeedItems(List<FeedItem> codes) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            for (FeedItem feedItem : codes) {
                feedItem.setCurrentUserFeed(true);
            }
            getFeedDao().insertAll(codes);
        }));
    }

    public void saveCurrentUserPosts(List<Post> posts) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            for (Post post : posts) {
                post.setCurrentUser(true);
            }
            getPostDao().insertAll(posts);
        }));
    }

    public void saveFeedItems(List<FeedItem> codes) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getFeedDao().insertAll(codes);
        }));
    }

    public void saveUserLesson(UserLesson code) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getUserLessonDao().insertUserLesson(code);
        }));
    }

    public void saveNotifications(List<NotificationItem> notifications) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getNotificationDao().insertAll(notifications);
        }));
    }

    public void savePosts(List<Post> posts) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getPostDao().insertAll(posts);
        }));
    }

    /**
     * Clear and insert share one transaction, so other readers see either the old statistics or
     * the new ones, never the emptied table in between.
     */
    public void saveStatistics(ProfileDashboardStatistics statistics) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getStatisticsDao().clear();
            getStatisticsDao().insert(statistics);
        }));
    }

    public void resetNotifications() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getNotificationDao().markAllRead();
        }));
    }

    /**
     * Passes only the item's id to NotificationDao.markRead; the rest of the item is not used.
     */
    public void deleteNotification(NotificationItem item) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getNotificationDao().markRead(item.getId());
        }));
    }

    public void clearCodes() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getCodeDao().deleteAll();
        }));
    }

    /**
     * Delegates to CodeDao.setStatus with the flag; what that changes is defined by the DAO.
     */
    public void deleteCodes(boolean currentUser) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getCodeDao().setStatus(currentUser);
        }));
    }

    public void clearFeedItems() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getFeedDao().deleteAll();
        }));
    }

    public void clearNotifications() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getNotificationDao().clearAll();
        }));
    }

    public void clearPosts() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getPostDao().deleteAll();
        }));
    }

    public void deletePosts(boolean currentUser) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getPostDao().deleteCurrentUser(currentUser);
        }));
    }

    public void updateUserLessonProgress(int codeId, int progress) {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getUserLessonDao().updateProgress(codeId, progress);
        }));
    }

    public void clearUserLessons() {
        executors.getDiskExecutor().execute(() -> runInTransaction(() -> {
            getUserLessonDao().clearUserLessons();
        }));
    }

    /**
     * Replaces the executor used by every later task; tasks already posted keep running on the old
     * one.
     */
    public void setExecutors(AppExecutors executors) {
        this.executors = executors;
    }

    /**
     * Posts seven separate disk tasks, each with its own transaction, so the caches are not
     * cleared atomically; with a single-threaded disk executor they run in the order listed.
     */
    public void clearAllCaches() {
        clearNotifications();
        clearCodes();
        clearFeedItems();
        clearPosts();
        clearUserLessons();
        clearSettings();
        clearStatistics();
    }
}
