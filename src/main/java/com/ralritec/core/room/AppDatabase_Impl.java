/*
 * Provides the concrete Room database behind AppDatabase: it defines twelve data tables, checks
 * that their live layout matches what the code expects, and hands out the DAOs that read and write
 * them. createOpenHelper wraps a delegate whose callbacks create the tables on a new file and drop
 * them for a destructive migration. The same delegate compares each table's columns, keys and
 * foreign keys after migrations, and on each open switches on foreign keys and starts change
 * tracking before user callbacks run. createInvalidationTracker registers the same twelve table
 * names, so writes through any DAO can reach observers of those tables. clearAllTables empties
 * every table in one transaction and then compacts the file, and each DAO getter builds its
 * implementation once, lazily, under the database's own lock.
 */
package com.ralritec.core.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ralritec.core.room.dao.AppUsageDao;
import com.ralritec.core.room.dao.AppUsageDaoImpl;
import com.ralritec.core.room.dao.CodeDao;
import com.ralritec.core.room.dao.CodeDaoImpl;
import com.ralritec.core.room.dao.CollectionDao;
import com.ralritec.core.room.dao.ConversationDao;
import com.ralritec.core.room.dao.ConversationDaoImpl;
import com.ralritec.core.room.dao.FeedItemDao;
import com.ralritec.core.room.dao.MessengerDaoImpl;
import com.ralritec.core.room.dao.NotificationDao;
import com.ralritec.core.room.dao.NotificationDaoImpl;
import com.ralritec.core.room.dao.PostDao;
import com.ralritec.core.room.dao.PostDaoImpl;
import com.ralritec.core.room.dao.ProfileStatisticsDao;
import com.ralritec.core.room.dao.ProfileStatisticsDaoImpl;
import com.ralritec.core.room.dao.TrackedTimeDao;
import com.ralritec.core.room.dao.TrackedTimeDaoImpl;
import com.ralritec.core.room.dao.UserLessonDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Subclass of AppDatabase that supplies the schema, the change tracker, table wiping and nine DAO
 * getters. Every DAO it hands out is built with this instance and cached in an instance field, so
 * two AppDatabase_Impl objects never share a DAO. The twelve table names appear in four places:
 * the tracker, createAllTables, dropAllTables and clearAllTables. They also appear in
 * onValidateSchema. Adding or renaming a table means changing all five together.
 */
public final class AppDatabase_Impl extends AppDatabase {

    /**
     * Cache for getNotificationDao. It stays null until the first call and then holds the one
     * NotificationDaoImpl for this database. volatile makes a reference written under the lock
     * visible, with its object fully built, to threads that read it on the lock-free fast path of
     * the getter.
     */
    private volatile NotificationDao notificationDao;
    /**
     * Cache for getPostDao, filled once with a PostDaoImpl. A null value only means the DAO has
     * not been built yet, and the getter treats it that way rather than as a failure.
     */
    private volatile PostDao postDao;
    /**
     * Cache for getCodeDao, filled once with a CodeDaoImpl under the shared lock and never reset
     * to null by any code in this class.
     */
    private volatile CodeDao codeDao;
    /**
     * Read and filled only by getFeedDao, which stores a ConversationDaoImpl here as the
     * FeedItemDao it returns. getConversationDao never touches this field; its cache is
     * collectionItemDao.
     */
    private volatile FeedItemDao conversationDao;
    /**
     * Read and filled only by getUserLessonDao, which stores a UserLessonDaoImpl here as the
     * CollectionDao it returns. It is the only field typed CollectionDao, and getFeedDao uses the
     * field conversationDao instead.
     */
    private volatile CollectionDao feedItemDao;
    /**
     * Holds the ConversationDao that getConversationDao builds from MessengerDaoImpl.
     */
    private volatile ConversationDao collectionItemDao;
    /**
     * Holds the TrackedTimeDao that getTrackedTimeDao builds from TrackedTimeDaoImpl.
     */
    private volatile TrackedTimeDao userLessonDao;
    /**
     * Read and filled only by getStatisticsDao, with a ProfileStatisticsDaoImpl. getTrackedTimeDao
     * keeps its own DAO in userLessonDao, so the two getters never share this cache.
     */
    private volatile ProfileStatisticsDao trackedTimeDao;
    /**
     * Holds the AppUsageDao that getAppUsageDao builds from AppUsageDaoImpl.
     */
    private volatile AppUsageDao appUsageDao;

    /**
     * Builds the tracker that lets observers learn when any of the twelve listed tables is
     * written. The names passed here must be the table names used in createAllTables. Observers
     * can only name tables on this list, and writes to a table left off it would reach no
     * observer.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Left empty because none of the twelve tables is paired with a shadow table. Each change
        // is therefore reported under the table's own name.
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        // Left empty because the schema defines no views, so no observer name has to be expanded
        // into the tables behind a view.
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        // The tracker is given this database so it can run its bookkeeping on the same connection
        // the DAOs use. It covers the same twelve tables as createAllTables, including both halves
        // of the TrackedTime and TrackedTimeSection pair.
        return new InvalidationTracker(this,
                _shadowTablesMap,
                _viewTables,
                "NotificationItem",
                "Post",
                "Code",
                "FeedItem",
                "UserLessons",
                "CollectionItems",
                "ProfileDashboardStatistics",
                "TrackedTime",
                "TrackedTimeSection",
                "Conversation",
                "Message",
                "AppUsageAction");
    }

    /**
     * Builds the SQLite open helper from the builder's configuration. The anonymous delegate
     * carries schema version 14 and all table logic, and RoomOpenHelper decides when each callback
     * runs. It calls createAllTables for a new file and dropAllTables for a destructive migration,
     * and it runs onValidateSchema after migrations. On each open it compares the identity hash
     * stored in the file with the two strings passed after the delegate.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Schema version 14
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration,
                new RoomOpenHelper.Delegate(14) {
                    // Creates every data table plus room_master_table on a new file. IF NOT EXISTS
                    // lets it run over a file that already holds some of these tables without
                    // failing, but it leaves those tables as they are. A table with the wrong
                    // layout is therefore caught later by validation, not here.
                    @Override
                    public void createAllTables(SupportSQLiteDatabase db) {
                        // The column prefixes, such as course_, contest_player_ and
                        // userPostComment_, let several groups with the same field names share one
                        // row without clashing, as with the many _id, _xp and _badge columns. Only
                        // notificationId, notificationUserId, isClicked, isSeen and type are NOT
                        // NULL, and every grouped column accepts NULL, so a row can leave any
                        // group empty. notificationId alone is the primary key, so a second row
                        // with the same id conflicts.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `NotificationItem` (`notificationId` INTEGER NOT NULL, `notificationUserId` INTEGER NOT NULL, `groupId` TEXT, `isClicked` INTEGER NOT NULL, `isSeen` INTEGER NOT NULL, `packageName` TEXT, `type` INTEGER NOT NULL, `date` INTEGER, `title` TEXT, `message` TEXT, `messageId` TEXT, `course_courseId` INTEGER, `course_name` TEXT, `course_version` INTEGER, `course_courseTags` TEXT, `course_courseLanguage` TEXT, `course_alias` TEXT, `course_hasAdditionalLessons` INTEGER, `achievement_achievement_id` INTEGER, `achievement_achievement_title` TEXT, `achievement_points` INTEGER, `achievement_description` TEXT, `achievement_isUnlocked` INTEGER, `achievement_icon` TEXT, `achievement_color` TEXT, `achievement_unlockDate` INTEGER, `contest_id` INTEGER, `contest_userId` INTEGER, `contest_expireDate` INTEGER, `contest_lastUpdate` INTEGER, `contest_isUpdated` INTEGER, `contest_courseId` INTEGER, `contest_headerText` TEXT, `contest_name` TEXT, `contest_player_score` INTEGER, `contest_player_status` INTEGER, `contest_player_result` INTEGER, `contest_player_rewardXp` INTEGER, `contest_player_id` INTEGER, `contest_player_xp` INTEGER, `contest_player_level` INTEGER, `contest_player_email` TEXT, `contest_player_name` TEXT, `contest_player_avatarUrl` TEXT, `contest_player_accessLevel` INTEGER, `contest_player_alternateName` TEXT, `contest_player_badge` TEXT, `contest_opponent_score` INTEGER, `contest_opponent_status` INTEGER, `contest_opponent_result` INTEGER, `contest_opponent_rewardXp` INTEGER, `contest_opponent_id` INTEGER, `contest_opponent_xp` INTEGER, `contest_opponent_level` INTEGER, `contest_opponent_email` TEXT, `contest_opponent_name` TEXT, `contest_opponent_avatarUrl` TEXT, `contest_opponent_accessLevel` INTEGER, `contest_opponent_alternateName` TEXT, `contest_opponent_badge` TEXT, `post_postId` INTEGER, `post_postRowIndex` INTEGER, `post_parentId` INTEGER, `post_postUserId` INTEGER, `post_postMessage` TEXT, `post_editMessage` TEXT, `post_postUserName` TEXT, `post_postAvatarUrl` TEXT, `post_postXp` INTEGER, `post_postLevel` INTEGER, `post_index` INTEGER, `post_postAccessLevel` INTEGER, `post_postDate` INTEGER, `post_inEditMode` INTEGER, `post_validationError` TEXT, `post_postVotes` INTEGER, `post_postVote` INTEGER, `post_postTitle` TEXT, `post_isFollowing` INTEGER, `post_postCourseId` INTEGER, `post_answers` INTEGER, `post_ordering` INTEGER, `post_tags` TEXT, `post_isAccepted` INTEGER, `post_alignment` INTEGER, `post_stableId` INTEGER, `post_modifyUserId` INTEGER, `post_modifyDate` INTEGER, `post_modifyUserName` TEXT, `post_postBadge` TEXT, `post_postIsCurrentUser` INTEGER, `post_postViewCount` INTEGER, `lessonComment_replyMode` INTEGER, `lessonComment_quizId` INTEGER, `lessonComment_type` INTEGER, `lessonComment_replies` INTEGER, `lessonComment_forceDown` INTEGER, `lessonComment_votes` INTEGER, `lessonComment_vote` INTEGER, `lessonComment_id` INTEGER, `lessonComment_parentId` INTEGER, `lessonComment_userId` INTEGER, `lessonComment_message` TEXT, `lessonComment_editMessage` TEXT, `lessonComment_userName` TEXT, `lessonComment_avatarUrl` TEXT, `lessonComment_badge` TEXT, `lessonComment_xp` INTEGER, `lessonComment_level` INTEGER, `lessonComment_index` INTEGER, `lessonComment_accessLevel` INTEGER, `lessonComment_date` INTEGER, `lessonComment_inEditMode` INTEGER, `lessonComment_validationError` TEXT, `code_codeId` INTEGER, `code_votes` INTEGER, `code_vote` INTEGER, `code_publicId` TEXT, `code_codeName` TEXT, `code_language` TEXT, `code_sourceCode` TEXT, `code_cssCode` TEXT, `code_jsCode` TEXT, `code_createdDate` INTEGER, `code_modifiedDate` INTEGER, `code_isPublic` INTEGER, `code_comments` INTEGER, `code_codeUserId` INTEGER, `code_codeUserName` TEXT, `code_avatarUrl` TEXT, `code_codeBadge` TEXT, `code_xp` INTEGER, `code_level` INTEGER, `code_codeAccessLevel` INTEGER, `code_codeRowIndex` INTEGER, `code_isCurrentUser` INTEGER, `code_codeViewCount` INTEGER, `user_id` INTEGER, `user_xp` INTEGER, `user_level` INTEGER, `user_email` TEXT, `user_name` TEXT, `user_avatarUrl` TEXT, `user_accessLevel` INTEGER, `user_alternateName` TEXT, `user_badge` TEXT, `action_id` INTEGER, `action_xp` INTEGER, `action_level` INTEGER, `action_email` TEXT, `action_name` TEXT, `action_avatarUrl` TEXT, `action_accessLevel` INTEGER, `action_alternateName` TEXT, `action_badge` TEXT, `challengeUserId` INTEGER, `challengeLevel` INTEGER, `challengeDate` INTEGER, `status` INTEGER, `challengeLanguage` TEXT, `challengeName` TEXT, `challengeCourseId` INTEGER, `quizId` INTEGER, `question` TEXT, `quizType` INTEGER, `textContent` TEXT, `tip` TEXT, `hint` TEXT, `videoStart` REAL, `videoEnd` REAL, `linkedVideoId` TEXT, `codeComment_replyMode` INTEGER, `codeComment_quizId` INTEGER, `codeComment_type` INTEGER, `codeComment_replies` INTEGER, `codeComment_forceDown` INTEGER, `codeComment_votes` INTEGER, `codeComment_vote` INTEGER, `codeComment_id` INTEGER, `codeComment_parentId` INTEGER, `codeComment_userId` INTEGER, `codeComment_message` TEXT, `codeComment_editMessage` TEXT, `codeComment_userName` TEXT, `codeComment_avatarUrl` TEXT, `codeComment_badge` TEXT, `codeComment_xp` INTEGER, `codeComment_level` INTEGER, `codeComment_index` INTEGER, `codeComment_accessLevel` INTEGER, `codeComment_date` INTEGER, `codeComment_inEditMode` INTEGER, `codeComment_validationError` TEXT, `userLessonComment_replyMode` INTEGER, `userLessonComment_quizId` INTEGER, `userLessonComment_type` INTEGER, `userLessonComment_replies` INTEGER, `userLessonComment_forceDown` INTEGER, `userLessonComment_votes` INTEGER, `userLessonComment_vote` INTEGER, `userLessonComment_id` INTEGER, `userLessonComment_parentId` INTEGER, `userLessonComment_userId` INTEGER, `userLessonComment_message` TEXT, `userLessonComment_editMessage` TEXT, `userLessonComment_userName` TEXT, `userLessonComment_avatarUrl` TEXT, `userLessonComment_badge` TEXT, `userLessonComment_xp` INTEGER, `userLessonComment_level` INTEGER, `userLessonComment_index` INTEGER, `userLessonComment_accessLevel` INTEGER, `userLessonComment_date` INTEGER, `userLessonComment_inEditMode` INTEGER, `userLessonComment_validationError` TEXT, `userLesson_id` INTEGER, `userLesson_ancestorId` INTEGER, `userLesson_userId` INTEGER, `userLesson_name` TEXT, `userLesson_content` TEXT, `userLesson_status` INTEGER, `userLesson_type` INTEGER, `userLesson_language` TEXT, `userLesson_isPro` INTEGER, `userLesson_iconUrl` TEXT, `userLesson_color` TEXT, `userLesson_userName` TEXT, `userLesson_avatarUrl` TEXT, `userLesson_badge` TEXT, `userLesson_level` INTEGER, `userLesson_xp` INTEGER, `userLesson_date` INTEGER, `userLesson_isBookmarked` INTEGER, `userLesson_comments` INTEGER, `userLesson_viewCount` INTEGER, `userLesson_url` TEXT, `userLesson_accessLevel` INTEGER, `userLesson_itemType` INTEGER, `userLesson_parts` TEXT, `userLesson_next_date` INTEGER, `userLesson_next_itemId` INTEGER, `userLesson_next_isBookmarked` INTEGER, `userLesson_next_id` INTEGER, `userLesson_next_itemType` INTEGER, `userLesson_next_type` INTEGER, `userLesson_next_viewCount` INTEGER, `userLesson_next_comments` INTEGER, `userLesson_next_name` TEXT, `userLesson_next_iconUrl` TEXT, `userLesson_next_color` TEXT, `userLesson_next_language` TEXT, `userLesson_next_userName` TEXT, `userLesson_next_badge` TEXT, `userLesson_next_progress` REAL, `userPost_id` INTEGER, `userPost_userId` INTEGER, `userPost_message` TEXT, `userPost_imageUrl` TEXT, `userPost_date` INTEGER, `userPost_userName` TEXT, `userPost_avatarUrl` TEXT, `userPost_badge` TEXT, `userPost_votes` INTEGER, `userPost_vote` INTEGER, `userPost_comments` INTEGER, `userPost_videoStoryScreenUrl` TEXT, `userPost_videoStoryCameraUrl` TEXT, `userPost_videoStoryId` TEXT, `userPost_isSeen` INTEGER, `userPost_viewCount` INTEGER, `userPostComment_replyMode` INTEGER, `userPostComment_quizId` INTEGER, `userPostComment_type` INTEGER, `userPostComment_replies` INTEGER, `userPostComment_forceDown` INTEGER, `userPostComment_votes` INTEGER, `userPostComment_vote` INTEGER, `userPostComment_id` INTEGER, `userPostComment_parentId` INTEGER, `userPostComment_userId` INTEGER, `userPostComment_message` TEXT, `userPostComment_editMessage` TEXT, `userPostComment_userName` TEXT, `userPostComment_avatarUrl` TEXT, `userPostComment_badge` TEXT, `userPostComment_xp` INTEGER, `userPostComment_level` INTEGER, `userPostComment_index` INTEGER, `userPostComment_accessLevel` INTEGER, `userPostComment_date` INTEGER, `userPostComment_inEditMode` INTEGER, `userPostComment_validationError` TEXT, PRIMARY KEY(`notificationId`))");
                        // postRowIndex is declared INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite
                        // assigns it and never hands out a value lower than one already used.
                        // postId has no uniqueness rule, so the same postId can be stored in
                        // several rows. The column named index must stay backquoted because INDEX
                        // is an SQL keyword; the same holds in FeedItem.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `Post` (`postId` INTEGER NOT NULL, `postRowIndex` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `parentId` INTEGER NOT NULL, `postUserId` INTEGER NOT NULL, `postMessage` TEXT, `editMessage` TEXT, `postUserName` TEXT, `postAvatarUrl` TEXT, `postXp` INTEGER NOT NULL, `postLevel` INTEGER NOT NULL, `index` INTEGER NOT NULL, `postAccessLevel` INTEGER NOT NULL, `postDate` INTEGER, `inEditMode` INTEGER NOT NULL, `validationError` TEXT, `postVotes` INTEGER NOT NULL, `postVote` INTEGER NOT NULL, `postTitle` TEXT, `isFollowing` INTEGER NOT NULL, `postCourseId` INTEGER NOT NULL, `answers` INTEGER NOT NULL, `ordering` INTEGER NOT NULL, `tags` TEXT, `isAccepted` INTEGER NOT NULL, `alignment` INTEGER NOT NULL, `stableId` INTEGER NOT NULL, `modifyUserId` INTEGER, `modifyDate` INTEGER, `modifyUserName` TEXT, `postBadge` TEXT, `postIsCurrentUser` INTEGER NOT NULL, `postViewCount` INTEGER NOT NULL)");
                        // The primary key pairs codeId with isCurrentUser, so one codeId may
                        // occupy two rows. For example, codeId 7 with isCurrentUser 0 and codeId 7
                        // with isCurrentUser 1 are both accepted, but a third row repeating either
                        // pair conflicts. codeRowIndex is NOT NULL but takes no part in the key.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `Code` (`codeId` INTEGER NOT NULL, `votes` INTEGER NOT NULL, `vote` INTEGER NOT NULL, `publicId` TEXT, `codeName` TEXT, `language` TEXT, `sourceCode` TEXT, `cssCode` TEXT, `jsCode` TEXT, `createdDate` INTEGER, `modifiedDate` INTEGER, `isPublic` INTEGER NOT NULL, `comments` INTEGER NOT NULL, `codeUserId` INTEGER NOT NULL, `codeUserName` TEXT, `avatarUrl` TEXT, `codeBadge` TEXT, `xp` INTEGER NOT NULL, `level` INTEGER NOT NULL, `codeAccessLevel` INTEGER NOT NULL, `codeRowIndex` INTEGER NOT NULL, `isCurrentUser` INTEGER NOT NULL, `codeViewCount` INTEGER NOT NULL, PRIMARY KEY(`codeId`, `isCurrentUser`))");
                        // Holds one row per feedItemId, with column groups for a course, module,
                        // achievement, contest, post, comment, code, user, user lesson and user
                        // post. The post and code columns reuse the plain names of the Post and
                        // Code tables, but here none of them is NOT NULL, so a feed row may leave
                        // any of those groups NULL.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `FeedItem` (`feedItemId` INTEGER NOT NULL, `feedVotes` INTEGER NOT NULL, `feedVote` INTEGER NOT NULL, `toId` INTEGER NOT NULL, `fromId` INTEGER NOT NULL, `date` INTEGER, `type` INTEGER NOT NULL, `title` TEXT, `message` TEXT, `packageName` TEXT, `currentUserFeed` INTEGER NOT NULL, `isExpanded` INTEGER NOT NULL, `courseId` INTEGER, `name` TEXT, `version` INTEGER, `courseTags` TEXT, `courseLanguage` TEXT, `alias` TEXT, `hasAdditionalLessons` INTEGER, `module_id` INTEGER, `module_groupId` INTEGER, `module_name` TEXT, `module_alignment` INTEGER, `module_hintPrice` INTEGER, `module_skipPrice` INTEGER, `module_rewardXp` INTEGER, `module_allowShortcut` INTEGER, `achievement_id` INTEGER, `achievement_title` TEXT, `points` INTEGER, `description` TEXT, `isUnlocked` INTEGER, `icon` TEXT, `color` TEXT, `unlockDate` INTEGER, `contest_id` INTEGER, `contest_userId` INTEGER, `contest_expireDate` INTEGER, `contest_lastUpdate` INTEGER, `contest_isUpdated` INTEGER, `contest_courseId` INTEGER, `contest_headerText` TEXT, `contest_name` TEXT, `contest_player_score` INTEGER, `contest_player_status` INTEGER, `contest_player_result` INTEGER, `contest_player_rewardXp` INTEGER, `contest_player_id` INTEGER, `contest_player_xp` INTEGER, `contest_player_level` INTEGER, `contest_player_email` TEXT, `contest_player_name` TEXT, `contest_player_avatarUrl` TEXT, `contest_player_accessLevel` INTEGER, `contest_player_alternateName` TEXT, `contest_player_badge` TEXT, `contest_opponent_score` INTEGER, `contest_opponent_status` INTEGER, `contest_opponent_result` INTEGER, `contest_opponent_rewardXp` INTEGER, `contest_opponent_id` INTEGER, `contest_opponent_xp` INTEGER, `contest_opponent_level` INTEGER, `contest_opponent_email` TEXT, `contest_opponent_name` TEXT, `contest_opponent_avatarUrl` TEXT, `contest_opponent_accessLevel` INTEGER, `contest_opponent_alternateName` TEXT, `contest_opponent_badge` TEXT, `postId` INTEGER, `postRowIndex` INTEGER, `parentId` INTEGER, `postUserId` INTEGER, `postMessage` TEXT, `editMessage` TEXT, `postUserName` TEXT, `postAvatarUrl` TEXT, `postXp` INTEGER, `postLevel` INTEGER, `index` INTEGER, `postAccessLevel` INTEGER, `postDate` INTEGER, `inEditMode` INTEGER, `validationError` TEXT, `postVotes` INTEGER, `postVote` INTEGER, `postTitle` TEXT, `isFollowing` INTEGER, `postCourseId` INTEGER, `answers` INTEGER, `ordering` INTEGER, `tags` TEXT, `isAccepted` INTEGER, `alignment` INTEGER, `stableId` INTEGER, `modifyUserId` INTEGER, `modifyDate` INTEGER, `modifyUserName` TEXT, `postBadge` TEXT, `postIsCurrentUser` INTEGER, `postViewCount` INTEGER, `comment_replyMode` INTEGER, `comment_quizId` INTEGER, `comment_type` INTEGER, `comment_replies` INTEGER, `comment_forceDown` INTEGER, `comment_votes` INTEGER, `comment_vote` INTEGER, `comment_id` INTEGER, `comment_parentId` INTEGER, `comment_userId` INTEGER, `comment_message` TEXT, `comment_editMessage` TEXT, `comment_userName` TEXT, `comment_avatarUrl` TEXT, `comment_badge` TEXT, `comment_xp` INTEGER, `comment_level` INTEGER, `comment_index` INTEGER, `comment_accessLevel` INTEGER, `comment_date` INTEGER, `comment_inEditMode` INTEGER, `comment_validationError` TEXT, `codeId` INTEGER, `votes` INTEGER, `vote` INTEGER, `publicId` TEXT, `codeName` TEXT, `language` TEXT, `sourceCode` TEXT, `cssCode` TEXT, `jsCode` TEXT, `createdDate` INTEGER, `modifiedDate` INTEGER, `isPublic` INTEGER, `comments` INTEGER, `codeUserId` INTEGER, `codeUserName` TEXT, `avatarUrl` TEXT, `codeBadge` TEXT, `xp` INTEGER, `level` INTEGER, `codeAccessLevel` INTEGER, `codeRowIndex` INTEGER, `isCurrentUser` INTEGER, `codeViewCount` INTEGER, `user_id` INTEGER, `user_xp` INTEGER, `user_level` INTEGER, `user_email` TEXT, `user_name` TEXT, `user_avatarUrl` TEXT, `user_accessLevel` INTEGER, `user_alternateName` TEXT, `user_badge` TEXT, `userLesson_id` INTEGER, `userLesson_ancestorId` INTEGER, `userLesson_userId` INTEGER, `userLesson_name` TEXT, `userLesson_content` TEXT, `userLesson_status` INTEGER, `userLesson_type` INTEGER, `userLesson_language` TEXT, `userLesson_isPro` INTEGER, `userLesson_iconUrl` TEXT, `userLesson_color` TEXT, `userLesson_userName` TEXT, `userLesson_avatarUrl` TEXT, `userLesson_badge` TEXT, `userLesson_level` INTEGER, `userLesson_xp` INTEGER, `userLesson_date` INTEGER, `userLesson_isBookmarked` INTEGER, `userLesson_comments` INTEGER, `userLesson_viewCount` INTEGER, `userLesson_url` TEXT, `userLesson_accessLevel` INTEGER, `userLesson_itemType` INTEGER, `userLesson_parts` TEXT, `userLesson_next_date` INTEGER, `userLesson_next_itemId` INTEGER, `userLesson_next_isBookmarked` INTEGER, `userLesson_next_id` INTEGER, `userLesson_next_itemType` INTEGER, `userLesson_next_type` INTEGER, `userLesson_next_viewCount` INTEGER, `userLesson_next_comments` INTEGER, `userLesson_next_name` TEXT, `userLesson_next_iconUrl` TEXT, `userLesson_next_color` TEXT, `userLesson_next_language` TEXT, `userLesson_next_userName` TEXT, `userLesson_next_badge` TEXT, `userLesson_next_progress` REAL, `userPost_id` INTEGER, `userPost_userId` INTEGER, `userPost_message` TEXT, `userPost_imageUrl` TEXT, `userPost_date` INTEGER, `userPost_userName` TEXT, `userPost_avatarUrl` TEXT, `userPost_badge` TEXT, `userPost_votes` INTEGER, `userPost_vote` INTEGER, `userPost_comments` INTEGER, `userPost_videoStoryScreenUrl` TEXT, `userPost_videoStoryCameraUrl` TEXT, `userPost_videoStoryId` TEXT, `userPost_isSeen` INTEGER, `userPost_viewCount` INTEGER, PRIMARY KEY(`feedItemId`))");
                        // Keyed by id and itemType together, so the same id can appear once for
                        // each itemType. For example, (5, 0) and (5, 1) are two rows. The next_
                        // columns are all nullable, so a row may have no following item.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `UserLessons` (`id` INTEGER NOT NULL, `ancestorId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `name` TEXT, `content` TEXT, `status` INTEGER NOT NULL, `type` INTEGER NOT NULL, `language` TEXT, `isPro` INTEGER NOT NULL, `iconUrl` TEXT, `color` TEXT, `userName` TEXT, `avatarUrl` TEXT, `badge` TEXT, `level` INTEGER NOT NULL, `xp` INTEGER NOT NULL, `date` INTEGER, `isBookmarked` INTEGER NOT NULL, `comments` INTEGER NOT NULL, `viewCount` INTEGER NOT NULL, `url` TEXT, `accessLevel` INTEGER NOT NULL, `itemType` INTEGER NOT NULL, `parts` TEXT, `next_date` INTEGER, `next_itemId` INTEGER, `next_isBookmarked` INTEGER, `next_id` INTEGER, `next_itemType` INTEGER, `next_type` INTEGER, `next_viewCount` INTEGER, `next_comments` INTEGER, `next_name` TEXT, `next_iconUrl` TEXT, `next_color` TEXT, `next_language` TEXT, `next_userName` TEXT, `next_badge` TEXT, `next_progress` REAL, PRIMARY KEY(`id`, `itemType`))");
                        // itemId is assigned by SQLite through AUTOINCREMENT, so id and itemType
                        // may repeat freely across rows. progress is REAL NOT NULL with no
                        // default, so an insert that leaves it NULL fails.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `CollectionItems` (`date` INTEGER, `itemId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isBookmarked` INTEGER NOT NULL, `id` INTEGER NOT NULL, `itemType` INTEGER NOT NULL, `type` INTEGER NOT NULL, `viewCount` INTEGER NOT NULL, `comments` INTEGER NOT NULL, `name` TEXT, `iconUrl` TEXT, `color` TEXT, `language` TEXT, `userName` TEXT, `badge` TEXT, `progress` REAL NOT NULL)");
                        // nearbyLearners is the primary key, so each distinct nearbyLearners value
                        // can hold only one row, and an insert with a value already present
                        // conflicts. visits must be present, while streak, streakMax and
                        // totalStreak may be NULL.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `ProfileDashboardStatistics` (`nearbyLearners` INTEGER NOT NULL, `visits` INTEGER NOT NULL, `streak` INTEGER, `streakMax` INTEGER, `totalStreak` INTEGER, PRIMARY KEY(`nearbyLearners`))");
                        // One row per date string. date is TEXT and NOT NULL, and goal may be
                        // NULL. TrackedTimeSection rows point at these rows by date, so this table
                        // is the parent in the only foreign key of the schema.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `TrackedTime` (`date` TEXT NOT NULL, `goal` INTEGER, PRIMARY KEY(`date`))");
                        // Keyed by the pair (date, section), so a date can have many sections but
                        // each section only once. Once onOpen has switched foreign keys on,
                        // inserting a section for a date missing from TrackedTime fails. Deleting
                        // a TrackedTime row also deletes its sections through ON DELETE CASCADE,
                        // and with ON UPDATE NO ACTION, changing a parent date that sections still
                        // use is rejected rather than copied to them.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `TrackedTimeSection` (`date` TEXT NOT NULL, `section` TEXT NOT NULL, `seconds` INTEGER NOT NULL, `pendingSeconds` INTEGER NOT NULL, PRIMARY KEY(`date`, `section`), FOREIGN KEY(`date`) REFERENCES `TrackedTime`(`date`) ON UPDATE NO ACTION ON DELETE CASCADE )");
                        // Keyed by the TEXT id. Beside its own fields it carries a nullable set of
                        // columns named like every column of Message, from localId to isInternal,
                        // so a conversation row can carry those values or leave them all NULL.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `Conversation` (`id` TEXT NOT NULL, `groupId` TEXT, `name` TEXT, `creationDate` INTEGER, `lastActionDate` INTEGER, `isBlocked` INTEGER NOT NULL, `participants` TEXT, `participantStatus` INTEGER NOT NULL, `conversationType` INTEGER NOT NULL, `localId` TEXT, `realId` TEXT, `conversationId` TEXT, `userId` INTEGER, `date` INTEGER, `text` TEXT, `type` INTEGER, `status` INTEGER, `isInternal` INTEGER, PRIMARY KEY(`id`))");
                        // Keyed by localId, a TEXT value that must be present. realId and
                        // conversationId may be NULL, and no foreign key ties conversationId to
                        // Conversation, so a message row can exist without a matching conversation
                        // row.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `Message` (`localId` TEXT NOT NULL, `realId` TEXT, `conversationId` TEXT, `userId` INTEGER NOT NULL, `date` INTEGER, `text` TEXT, `type` INTEGER NOT NULL, `status` INTEGER NOT NULL, `isInternal` INTEGER NOT NULL, PRIMARY KEY(`localId`))");
                        // Keyed by the pair (action, identifier). Every column is NOT NULL with no
                        // default, so each insert must supply avgActionMillis, count and score as
                        // well as the key.
                        db.execSQL("CREATE TABLE IF NOT EXISTS `AppUsageAction` (`action` TEXT NOT NULL, `identifier` TEXT NOT NULL, `avgActionMillis` INTEGER NOT NULL, `count` INTEGER NOT NULL, `score` REAL NOT NULL, PRIMARY KEY(`action`, `identifier`))");
                        // Room's own bookkeeping table. It is created here with the data tables
                        // but left out of the tracker, dropAllTables, clearAllTables and
                        // onValidateSchema, so its row survives wipes and destructive migrations.
                        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                        // Writes the identity hash under the fixed row id. INSERT OR REPLACE
                        // overwrites any row already stored under that id, so rerunning table
                        // creation after a destructive migration leaves exactly one row. The
                        // string is the same as the first hash passed to RoomOpenHelper below, and
                        // changing one without the other makes later opens fail the identity
                        // check.
                        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7a013dbc0b70fad7fe3869128083daac')");
                    }

                    // Drops the twelve data tables for a destructive migration and then tells each
                    // registered callback. Each DROP uses IF EXISTS, so a file that lacks some of
                    // these tables is still handled without an error. Room then recreates the
                    // tables through createAllTables.
                    @Override
                    public void dropAllTables(SupportSQLiteDatabase db) {
                        db.execSQL("DROP TABLE IF EXISTS `NotificationItem`");
                        db.execSQL("DROP TABLE IF EXISTS `Post`");
                        db.execSQL("DROP TABLE IF EXISTS `Code`");
                        db.execSQL("DROP TABLE IF EXISTS `FeedItem`");
                        db.execSQL("DROP TABLE IF EXISTS `UserLessons`");
                        db.execSQL("DROP TABLE IF EXISTS `CollectionItems`");
                        db.execSQL("DROP TABLE IF EXISTS `ProfileDashboardStatistics`");
                        // TrackedTime is dropped before its child table TrackedTimeSection, and
                        // the child goes one statement later, so both are gone before the
                        // callbacks run.
                        db.execSQL("DROP TABLE IF EXISTS `TrackedTime`");
                        db.execSQL("DROP TABLE IF EXISTS `TrackedTimeSection`");
                        db.execSQL("DROP TABLE IF EXISTS `Conversation`");
                        db.execSQL("DROP TABLE IF EXISTS `Message`");
                        db.execSQL("DROP TABLE IF EXISTS `AppUsageAction`");
                        // mCallbacks belongs to the base class and may be null, so every callback
                        // loop in this delegate is guarded the same way.
                        if (mCallbacks != null) {
                            // Reads the size once and walks the list by index, calling callbacks
                            // in the order they were registered.
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                // Runs after all twelve tables are dropped and before Room
                                // recreates them, so a callback here sees none of the data tables.
                                mCallbacks.get(_i).onDestructiveMigration(db);
                            }
                        }
                    }

                    // Runs once for a newly created file, after createAllTables has built the
                    // tables, and forwards the event to each registered callback. Callbacks can
                    // therefore insert starting rows into tables that already exist.
                    @Override
                    protected void onCreate(SupportSQLiteDatabase db) {
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onCreate(db);
                            }
                        }
                    }

                    // Runs on each open, after Room's identity check has passed. The order
                    // matters: the connection is published to the base class, foreign keys are
                    // switched on, and the tracker is prepared before user callbacks see the
                    // database. A callback that writes rows is then subject to foreign-key checks,
                    // and its writes can reach observers.
                    @Override
                    public void onOpen(SupportSQLiteDatabase db) {
                        // Publishes this connection to the base class before anything else here
                        // runs, so code reached through the callbacks below already finds it set.
                        mDatabase = db;
                        // SQLite keeps foreign-key enforcement off by default and sets it per
                        // connection, so it must be switched on at every open. Without it, the
                        // TrackedTimeSection cascade and the check that a section's date exists in
                        // TrackedTime would be skipped.
                        db.execSQL("PRAGMA foreign_keys = ON");
                        // Prepares the invalidation tracker on this connection. Its bookkeeping is
                        // tied to the connection, so this step is repeated on every open rather
                        // than done once.
                        internalInitInvalidationTracker(db);
                        // Same null guard as the other callback loops, since no callbacks may have
                        // been registered.
                        if (mCallbacks != null) {
                            for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                                mCallbacks.get(_i).onOpen(db);
                            }
                        }
                    }

                    // Runs before Room applies any migration step to an existing file.
                    @Override
                    public void onPreMigrate(SupportSQLiteDatabase db) {
                        // Removes any full-text-search sync triggers that Room created, so
                        // migration statements do not fire them. This schema declares no full-text
                        // tables, and the shadow table map passed to the tracker is empty.
                        DBUtil.dropFtsSyncTriggers(db);
                    }

                    // Left empty because, for this schema, no trigger or other object has to be
                    // rebuilt after migrations.
                    @Override
                    public void onPostMigrate(SupportSQLiteDatabase db) {
                    }

                    // Compares every table of the opened database with the expected schema.
                    @Override
                    protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                        // Expected layout of NotificationItem, with the map capacity set to its
                        // column count of 292. Each entry is keyed by column name.
                        // TableInfo.Column takes the name, the declared type, the NOT NULL flag,
                        // the primary-key position (1-based, 0 when the column is not in the key),
                        // the default value and a source marker.
                        final HashMap<String, TableInfo.Column> _columnsNotificationItem = new HashMap<String, TableInfo.Column>(292);
                        // notificationId is INTEGER, NOT NULL and position 1 of the primary key,
                        // matching PRIMARY KEY(`notificationId`) in createAllTables. If the file's
                        // column were nullable or outside the key, the comparison below would fail
                        // even though the data looks the same.
                        _columnsNotificationItem.put("notificationId", new TableInfo.Column("notificationId", "INTEGER", true, 1, null, 1));
                        // Non-key columns use position 0. Here true mirrors the NOT NULL written
                        // for this column in the CREATE statement, and changing only one side is
                        // enough to fail validation.
                        _columnsNotificationItem.put("notificationUserId", new TableInfo.Column("notificationUserId", "INTEGER", true, 0, null, 1));
                        // false mirrors a column created without NOT NULL. No column in this table
                        // has a default value, so every default argument is null.
                        _columnsNotificationItem.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("isClicked", new TableInfo.Column("isClicked", "INTEGER", true, 0, null, 1));
                        _columnsNotificationItem.put("isSeen", new TableInfo.Column("isSeen", "INTEGER", true, 0, null, 1));
                        _columnsNotificationItem.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                        _columnsNotificationItem.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("messageId", new TableInfo.Column("messageId", "TEXT", false, 0, null, 1));
                        // The course_ group runs from here through course_hasAdditionalLessons.
                        // Like every prefixed group in this table, it is nullable throughout.
                        _columnsNotificationItem.put("course_courseId", new TableInfo.Column("course_courseId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("course_name", new TableInfo.Column("course_name", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("course_version", new TableInfo.Column("course_version", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("course_courseTags", new TableInfo.Column("course_courseTags", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("course_courseLanguage", new TableInfo.Column("course_courseLanguage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("course_alias", new TableInfo.Column("course_alias", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("course_hasAdditionalLessons", new TableInfo.Column("course_hasAdditionalLessons", "INTEGER", false, 0, null, 1));
                        // In the achievement_ group, the id and title columns carry the word
                        // achievement twice, as achievement_achievement_id and
                        // achievement_achievement_title, exactly as created. The names must match
                        // character for character to validate.
                        _columnsNotificationItem.put("achievement_achievement_id", new TableInfo.Column("achievement_achievement_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("achievement_achievement_title", new TableInfo.Column("achievement_achievement_title", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("achievement_points", new TableInfo.Column("achievement_points", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("achievement_description", new TableInfo.Column("achievement_description", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("achievement_isUnlocked", new TableInfo.Column("achievement_isUnlocked", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("achievement_icon", new TableInfo.Column("achievement_icon", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("achievement_color", new TableInfo.Column("achievement_color", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("achievement_unlockDate", new TableInfo.Column("achievement_unlockDate", "INTEGER", false, 0, null, 1));
                        // The contest_ group begins with eight contest fields, up to contest_name,
                        // and then holds two nested sets of columns for player and opponent.
                        _columnsNotificationItem.put("contest_id", new TableInfo.Column("contest_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_userId", new TableInfo.Column("contest_userId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_expireDate", new TableInfo.Column("contest_expireDate", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_lastUpdate", new TableInfo.Column("contest_lastUpdate", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_isUpdated", new TableInfo.Column("contest_isUpdated", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_courseId", new TableInfo.Column("contest_courseId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_headerText", new TableInfo.Column("contest_headerText", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_name", new TableInfo.Column("contest_name", "TEXT", false, 0, null, 1));
                        // contest_player_ and, from contest_opponent_score on, contest_opponent_
                        // hold two parallel sets of thirteen columns with the same field names,
                        // all nullable.
                        _columnsNotificationItem.put("contest_player_score", new TableInfo.Column("contest_player_score", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_status", new TableInfo.Column("contest_player_status", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_result", new TableInfo.Column("contest_player_result", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_rewardXp", new TableInfo.Column("contest_player_rewardXp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_id", new TableInfo.Column("contest_player_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_xp", new TableInfo.Column("contest_player_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_level", new TableInfo.Column("contest_player_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_email", new TableInfo.Column("contest_player_email", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_name", new TableInfo.Column("contest_player_name", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_avatarUrl", new TableInfo.Column("contest_player_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_accessLevel", new TableInfo.Column("contest_player_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_alternateName", new TableInfo.Column("contest_player_alternateName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_player_badge", new TableInfo.Column("contest_player_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_score", new TableInfo.Column("contest_opponent_score", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_status", new TableInfo.Column("contest_opponent_status", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_result", new TableInfo.Column("contest_opponent_result", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_rewardXp", new TableInfo.Column("contest_opponent_rewardXp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_id", new TableInfo.Column("contest_opponent_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_xp", new TableInfo.Column("contest_opponent_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_level", new TableInfo.Column("contest_opponent_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_email", new TableInfo.Column("contest_opponent_email", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_name", new TableInfo.Column("contest_opponent_name", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_avatarUrl", new TableInfo.Column("contest_opponent_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_accessLevel", new TableInfo.Column("contest_opponent_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_alternateName", new TableInfo.Column("contest_opponent_alternateName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("contest_opponent_badge", new TableInfo.Column("contest_opponent_badge", "TEXT", false, 0, null, 1));
                        // The 32 post_ columns carry the same field names as the Post table's 32
                        // columns, but all of them are nullable here. post_postRowIndex has
                        // position 0 because it is a key only in Post itself.
                        _columnsNotificationItem.put("post_postId", new TableInfo.Column("post_postId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postRowIndex", new TableInfo.Column("post_postRowIndex", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_parentId", new TableInfo.Column("post_parentId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postUserId", new TableInfo.Column("post_postUserId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postMessage", new TableInfo.Column("post_postMessage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_editMessage", new TableInfo.Column("post_editMessage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postUserName", new TableInfo.Column("post_postUserName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postAvatarUrl", new TableInfo.Column("post_postAvatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postXp", new TableInfo.Column("post_postXp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postLevel", new TableInfo.Column("post_postLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_index", new TableInfo.Column("post_index", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postAccessLevel", new TableInfo.Column("post_postAccessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postDate", new TableInfo.Column("post_postDate", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_inEditMode", new TableInfo.Column("post_inEditMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_validationError", new TableInfo.Column("post_validationError", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postVotes", new TableInfo.Column("post_postVotes", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postVote", new TableInfo.Column("post_postVote", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postTitle", new TableInfo.Column("post_postTitle", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_isFollowing", new TableInfo.Column("post_isFollowing", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postCourseId", new TableInfo.Column("post_postCourseId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_answers", new TableInfo.Column("post_answers", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_ordering", new TableInfo.Column("post_ordering", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_tags", new TableInfo.Column("post_tags", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_isAccepted", new TableInfo.Column("post_isAccepted", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_alignment", new TableInfo.Column("post_alignment", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_stableId", new TableInfo.Column("post_stableId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_modifyUserId", new TableInfo.Column("post_modifyUserId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_modifyDate", new TableInfo.Column("post_modifyDate", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_modifyUserName", new TableInfo.Column("post_modifyUserName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postBadge", new TableInfo.Column("post_postBadge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postIsCurrentUser", new TableInfo.Column("post_postIsCurrentUser", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("post_postViewCount", new TableInfo.Column("post_postViewCount", "INTEGER", false, 0, null, 1));
                        // The 22 lessonComment_ columns use the same field names as the
                        // codeComment_, userLessonComment_ and userPostComment_ groups below and
                        // the comment_ group in FeedItem.
                        _columnsNotificationItem.put("lessonComment_replyMode", new TableInfo.Column("lessonComment_replyMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_quizId", new TableInfo.Column("lessonComment_quizId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_type", new TableInfo.Column("lessonComment_type", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_replies", new TableInfo.Column("lessonComment_replies", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_forceDown", new TableInfo.Column("lessonComment_forceDown", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_votes", new TableInfo.Column("lessonComment_votes", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_vote", new TableInfo.Column("lessonComment_vote", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_id", new TableInfo.Column("lessonComment_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_parentId", new TableInfo.Column("lessonComment_parentId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_userId", new TableInfo.Column("lessonComment_userId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_message", new TableInfo.Column("lessonComment_message", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_editMessage", new TableInfo.Column("lessonComment_editMessage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_userName", new TableInfo.Column("lessonComment_userName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_avatarUrl", new TableInfo.Column("lessonComment_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_badge", new TableInfo.Column("lessonComment_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_xp", new TableInfo.Column("lessonComment_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_level", new TableInfo.Column("lessonComment_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_index", new TableInfo.Column("lessonComment_index", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_accessLevel", new TableInfo.Column("lessonComment_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_date", new TableInfo.Column("lessonComment_date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_inEditMode", new TableInfo.Column("lessonComment_inEditMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("lessonComment_validationError", new TableInfo.Column("lessonComment_validationError", "TEXT", false, 0, null, 1));
                        // The 23 code_ columns carry the same field names as the Code table.
                        // code_codeId and code_isCurrentUser have position 0 here, while they form
                        // the key in Code itself.
                        _columnsNotificationItem.put("code_codeId", new TableInfo.Column("code_codeId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_votes", new TableInfo.Column("code_votes", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_vote", new TableInfo.Column("code_vote", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_publicId", new TableInfo.Column("code_publicId", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_codeName", new TableInfo.Column("code_codeName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_language", new TableInfo.Column("code_language", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_sourceCode", new TableInfo.Column("code_sourceCode", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_cssCode", new TableInfo.Column("code_cssCode", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_jsCode", new TableInfo.Column("code_jsCode", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_createdDate", new TableInfo.Column("code_createdDate", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_modifiedDate", new TableInfo.Column("code_modifiedDate", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_isPublic", new TableInfo.Column("code_isPublic", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_comments", new TableInfo.Column("code_comments", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_codeUserId", new TableInfo.Column("code_codeUserId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_codeUserName", new TableInfo.Column("code_codeUserName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_avatarUrl", new TableInfo.Column("code_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_codeBadge", new TableInfo.Column("code_codeBadge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("code_xp", new TableInfo.Column("code_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_level", new TableInfo.Column("code_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_codeAccessLevel", new TableInfo.Column("code_codeAccessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_codeRowIndex", new TableInfo.Column("code_codeRowIndex", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_isCurrentUser", new TableInfo.Column("code_isCurrentUser", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("code_codeViewCount", new TableInfo.Column("code_codeViewCount", "INTEGER", false, 0, null, 1));
                        // The user_ group and the action_ group that follows hold the same nine
                        // fields each, all nullable.
                        _columnsNotificationItem.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("user_xp", new TableInfo.Column("user_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("user_level", new TableInfo.Column("user_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("user_email", new TableInfo.Column("user_email", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("user_avatarUrl", new TableInfo.Column("user_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("user_accessLevel", new TableInfo.Column("user_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("user_alternateName", new TableInfo.Column("user_alternateName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("user_badge", new TableInfo.Column("user_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("action_id", new TableInfo.Column("action_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("action_xp", new TableInfo.Column("action_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("action_level", new TableInfo.Column("action_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("action_email", new TableInfo.Column("action_email", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("action_name", new TableInfo.Column("action_name", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("action_avatarUrl", new TableInfo.Column("action_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("action_accessLevel", new TableInfo.Column("action_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("action_alternateName", new TableInfo.Column("action_alternateName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("action_badge", new TableInfo.Column("action_badge", "TEXT", false, 0, null, 1));
                        // The challenge fields and status carry no prefix. Here status is
                        // nullable, while UserLessons declares its own status column NOT NULL.
                        _columnsNotificationItem.put("challengeUserId", new TableInfo.Column("challengeUserId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("challengeLevel", new TableInfo.Column("challengeLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("challengeDate", new TableInfo.Column("challengeDate", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("challengeLanguage", new TableInfo.Column("challengeLanguage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("challengeName", new TableInfo.Column("challengeName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("challengeCourseId", new TableInfo.Column("challengeCourseId", "INTEGER", false, 0, null, 1));
                        // The quiz fields, from quizId through linkedVideoId, also carry no prefix
                        // and are all nullable.
                        _columnsNotificationItem.put("quizId", new TableInfo.Column("quizId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("question", new TableInfo.Column("question", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("quizType", new TableInfo.Column("quizType", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("textContent", new TableInfo.Column("textContent", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("tip", new TableInfo.Column("tip", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("hint", new TableInfo.Column("hint", "TEXT", false, 0, null, 1));
                        // videoStart and videoEnd have REAL affinity, which the comparison checks.
                        // Declaring either as INTEGER on only one side would fail validation.
                        _columnsNotificationItem.put("videoStart", new TableInfo.Column("videoStart", "REAL", false, 0, null, 1));
                        _columnsNotificationItem.put("videoEnd", new TableInfo.Column("videoEnd", "REAL", false, 0, null, 1));
                        _columnsNotificationItem.put("linkedVideoId", new TableInfo.Column("linkedVideoId", "TEXT", false, 0, null, 1));
                        // codeComment_ repeats the 22 comment fields.
                        _columnsNotificationItem.put("codeComment_replyMode", new TableInfo.Column("codeComment_replyMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_quizId", new TableInfo.Column("codeComment_quizId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_type", new TableInfo.Column("codeComment_type", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_replies", new TableInfo.Column("codeComment_replies", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_forceDown", new TableInfo.Column("codeComment_forceDown", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_votes", new TableInfo.Column("codeComment_votes", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_vote", new TableInfo.Column("codeComment_vote", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_id", new TableInfo.Column("codeComment_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_parentId", new TableInfo.Column("codeComment_parentId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_userId", new TableInfo.Column("codeComment_userId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_message", new TableInfo.Column("codeComment_message", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_editMessage", new TableInfo.Column("codeComment_editMessage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_userName", new TableInfo.Column("codeComment_userName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_avatarUrl", new TableInfo.Column("codeComment_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_badge", new TableInfo.Column("codeComment_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_xp", new TableInfo.Column("codeComment_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_level", new TableInfo.Column("codeComment_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_index", new TableInfo.Column("codeComment_index", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_accessLevel", new TableInfo.Column("codeComment_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_date", new TableInfo.Column("codeComment_date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_inEditMode", new TableInfo.Column("codeComment_inEditMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("codeComment_validationError", new TableInfo.Column("codeComment_validationError", "TEXT", false, 0, null, 1));
                        // userLessonComment_ repeats the 22 comment fields.
                        _columnsNotificationItem.put("userLessonComment_replyMode", new TableInfo.Column("userLessonComment_replyMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_quizId", new TableInfo.Column("userLessonComment_quizId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_type", new TableInfo.Column("userLessonComment_type", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_replies", new TableInfo.Column("userLessonComment_replies", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_forceDown", new TableInfo.Column("userLessonComment_forceDown", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_votes", new TableInfo.Column("userLessonComment_votes", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_vote", new TableInfo.Column("userLessonComment_vote", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_id", new TableInfo.Column("userLessonComment_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_parentId", new TableInfo.Column("userLessonComment_parentId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_userId", new TableInfo.Column("userLessonComment_userId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_message", new TableInfo.Column("userLessonComment_message", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_editMessage", new TableInfo.Column("userLessonComment_editMessage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_userName", new TableInfo.Column("userLessonComment_userName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_avatarUrl", new TableInfo.Column("userLessonComment_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_badge", new TableInfo.Column("userLessonComment_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_xp", new TableInfo.Column("userLessonComment_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_level", new TableInfo.Column("userLessonComment_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_index", new TableInfo.Column("userLessonComment_index", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_accessLevel", new TableInfo.Column("userLessonComment_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_date", new TableInfo.Column("userLessonComment_date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_inEditMode", new TableInfo.Column("userLessonComment_inEditMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLessonComment_validationError", new TableInfo.Column("userLessonComment_validationError", "TEXT", false, 0, null, 1));
                        // The 24 userLesson_ columns, together with the 15 userLesson_next_
                        // columns from userLesson_next_date on, repeat all 39 columns of
                        // UserLessons, but nullable here. userLesson_id and userLesson_itemType
                        // are not keys here.
                        _columnsNotificationItem.put("userLesson_id", new TableInfo.Column("userLesson_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_ancestorId", new TableInfo.Column("userLesson_ancestorId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_userId", new TableInfo.Column("userLesson_userId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_name", new TableInfo.Column("userLesson_name", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_content", new TableInfo.Column("userLesson_content", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_status", new TableInfo.Column("userLesson_status", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_type", new TableInfo.Column("userLesson_type", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_language", new TableInfo.Column("userLesson_language", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_isPro", new TableInfo.Column("userLesson_isPro", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_iconUrl", new TableInfo.Column("userLesson_iconUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_color", new TableInfo.Column("userLesson_color", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_userName", new TableInfo.Column("userLesson_userName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_avatarUrl", new TableInfo.Column("userLesson_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_badge", new TableInfo.Column("userLesson_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_level", new TableInfo.Column("userLesson_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_xp", new TableInfo.Column("userLesson_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_date", new TableInfo.Column("userLesson_date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_isBookmarked", new TableInfo.Column("userLesson_isBookmarked", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_comments", new TableInfo.Column("userLesson_comments", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_viewCount", new TableInfo.Column("userLesson_viewCount", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_url", new TableInfo.Column("userLesson_url", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_accessLevel", new TableInfo.Column("userLesson_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_itemType", new TableInfo.Column("userLesson_itemType", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_parts", new TableInfo.Column("userLesson_parts", "TEXT", false, 0, null, 1));
                        // userLesson_next_progress, at the end of this group, is the only REAL
                        // column in NotificationItem besides videoStart and videoEnd.
                        _columnsNotificationItem.put("userLesson_next_date", new TableInfo.Column("userLesson_next_date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_itemId", new TableInfo.Column("userLesson_next_itemId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_isBookmarked", new TableInfo.Column("userLesson_next_isBookmarked", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_id", new TableInfo.Column("userLesson_next_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_itemType", new TableInfo.Column("userLesson_next_itemType", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_type", new TableInfo.Column("userLesson_next_type", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_viewCount", new TableInfo.Column("userLesson_next_viewCount", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_comments", new TableInfo.Column("userLesson_next_comments", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_name", new TableInfo.Column("userLesson_next_name", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_iconUrl", new TableInfo.Column("userLesson_next_iconUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_color", new TableInfo.Column("userLesson_next_color", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_language", new TableInfo.Column("userLesson_next_language", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_userName", new TableInfo.Column("userLesson_next_userName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_badge", new TableInfo.Column("userLesson_next_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userLesson_next_progress", new TableInfo.Column("userLesson_next_progress", "REAL", false, 0, null, 1));
                        // The 16 userPost_ columns hold the user post fields, and userPostComment_
                        // follows them as the last comment group of this table.
                        _columnsNotificationItem.put("userPost_id", new TableInfo.Column("userPost_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_userId", new TableInfo.Column("userPost_userId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_message", new TableInfo.Column("userPost_message", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_imageUrl", new TableInfo.Column("userPost_imageUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_date", new TableInfo.Column("userPost_date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_userName", new TableInfo.Column("userPost_userName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_avatarUrl", new TableInfo.Column("userPost_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_badge", new TableInfo.Column("userPost_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_votes", new TableInfo.Column("userPost_votes", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_vote", new TableInfo.Column("userPost_vote", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_comments", new TableInfo.Column("userPost_comments", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_videoStoryScreenUrl", new TableInfo.Column("userPost_videoStoryScreenUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_videoStoryCameraUrl", new TableInfo.Column("userPost_videoStoryCameraUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_videoStoryId", new TableInfo.Column("userPost_videoStoryId", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_isSeen", new TableInfo.Column("userPost_isSeen", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPost_viewCount", new TableInfo.Column("userPost_viewCount", "INTEGER", false, 0, null, 1));
                        // userPostComment_ closes the table, bringing the total to the 292 columns
                        // the map was sized for.
                        _columnsNotificationItem.put("userPostComment_replyMode", new TableInfo.Column("userPostComment_replyMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_quizId", new TableInfo.Column("userPostComment_quizId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_type", new TableInfo.Column("userPostComment_type", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_replies", new TableInfo.Column("userPostComment_replies", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_forceDown", new TableInfo.Column("userPostComment_forceDown", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_votes", new TableInfo.Column("userPostComment_votes", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_vote", new TableInfo.Column("userPostComment_vote", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_id", new TableInfo.Column("userPostComment_id", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_parentId", new TableInfo.Column("userPostComment_parentId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_userId", new TableInfo.Column("userPostComment_userId", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_message", new TableInfo.Column("userPostComment_message", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_editMessage", new TableInfo.Column("userPostComment_editMessage", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_userName", new TableInfo.Column("userPostComment_userName", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_avatarUrl", new TableInfo.Column("userPostComment_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_badge", new TableInfo.Column("userPostComment_badge", "TEXT", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_xp", new TableInfo.Column("userPostComment_xp", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_level", new TableInfo.Column("userPostComment_level", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_index", new TableInfo.Column("userPostComment_index", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_accessLevel", new TableInfo.Column("userPostComment_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_date", new TableInfo.Column("userPostComment_date", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_inEditMode", new TableInfo.Column("userPostComment_inEditMode", "INTEGER", false, 0, null, 1));
                        _columnsNotificationItem.put("userPostComment_validationError", new TableInfo.Column("userPostComment_validationError", "TEXT", false, 0, null, 1));
                        // NotificationItem declares no foreign keys and no indices, so the live
                        // table is expected to have none either.
                        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationItem = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesNotificationItem = new HashSet<TableInfo.Index>(0);
                        // Combines the table name, columns, foreign keys and indices into the
                        // expected description. The name given here is also the one used to read
                        // the live table.
                        final TableInfo _infoNotificationItem = new TableInfo("NotificationItem", _columnsNotificationItem, _foreignKeysNotificationItem, _indicesNotificationItem);
                        // Reads the live layout from SQLite. A table missing from the file reads
                        // back with no columns, so it never equals the expected description.
                        final TableInfo _existingNotificationItem = TableInfo.read(db, "NotificationItem");
                        // Any difference stops validation at this table, and later tables are not
                        // checked. A report therefore names only the first mismatching table in
                        // creation order.
                        if (!_infoNotificationItem.equals(_existingNotificationItem)) {
                            // Returns a failed result whose message names the table and its model
                            // class and prints both layouts. Room turns a failed result into an
                            // error that stops the open, so this message is the main clue when a
                            // migration misses a column or a constraint.
                            return new RoomOpenHelper.ValidationResult(false, "NotificationItem(com.ralritec.core.models.NotificationItem).\n"
                                    + " Expected:\n" + _infoNotificationItem + "\n"
                                    + " Found:\n" + _existingNotificationItem);
                        }
                        // Expected Post layout of 32 columns, with the count also used as the map
                        // capacity.
                        final HashMap<String, TableInfo.Column> _columnsPost = new HashMap<String, TableInfo.Column>(32);
                        // postId is NOT NULL but at position 0, so it is ordinary data here and
                        // not a key.
                        _columnsPost.put("postId", new TableInfo.Column("postId", "INTEGER", true, 0, null, 1));
                        // postRowIndex is position 1 of the primary key, matching its INTEGER
                        // PRIMARY KEY declaration. AUTOINCREMENT is not part of the compared
                        // column description.
                        _columnsPost.put("postRowIndex", new TableInfo.Column("postRowIndex", "INTEGER", true, 1, null, 1));
                        _columnsPost.put("parentId", new TableInfo.Column("parentId", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postUserId", new TableInfo.Column("postUserId", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postMessage", new TableInfo.Column("postMessage", "TEXT", false, 0, null, 1));
                        _columnsPost.put("editMessage", new TableInfo.Column("editMessage", "TEXT", false, 0, null, 1));
                        _columnsPost.put("postUserName", new TableInfo.Column("postUserName", "TEXT", false, 0, null, 1));
                        _columnsPost.put("postAvatarUrl", new TableInfo.Column("postAvatarUrl", "TEXT", false, 0, null, 1));
                        _columnsPost.put("postXp", new TableInfo.Column("postXp", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postLevel", new TableInfo.Column("postLevel", "INTEGER", true, 0, null, 1));
                        // Keyed by the bare name index. The map key and the column name carry no
                        // backquotes, which only the SQL text needs.
                        _columnsPost.put("index", new TableInfo.Column("index", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postAccessLevel", new TableInfo.Column("postAccessLevel", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postDate", new TableInfo.Column("postDate", "INTEGER", false, 0, null, 1));
                        _columnsPost.put("inEditMode", new TableInfo.Column("inEditMode", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("validationError", new TableInfo.Column("validationError", "TEXT", false, 0, null, 1));
                        _columnsPost.put("postVotes", new TableInfo.Column("postVotes", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postVote", new TableInfo.Column("postVote", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postTitle", new TableInfo.Column("postTitle", "TEXT", false, 0, null, 1));
                        _columnsPost.put("isFollowing", new TableInfo.Column("isFollowing", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postCourseId", new TableInfo.Column("postCourseId", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("answers", new TableInfo.Column("answers", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("ordering", new TableInfo.Column("ordering", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
                        _columnsPost.put("isAccepted", new TableInfo.Column("isAccepted", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("alignment", new TableInfo.Column("alignment", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("stableId", new TableInfo.Column("stableId", "INTEGER", true, 0, null, 1));
                        // modifyUserId, modifyDate and modifyUserName are nullable among mostly
                        // NOT NULL columns, as are the text fields and postDate.
                        _columnsPost.put("modifyUserId", new TableInfo.Column("modifyUserId", "INTEGER", false, 0, null, 1));
                        _columnsPost.put("modifyDate", new TableInfo.Column("modifyDate", "INTEGER", false, 0, null, 1));
                        _columnsPost.put("modifyUserName", new TableInfo.Column("modifyUserName", "TEXT", false, 0, null, 1));
                        _columnsPost.put("postBadge", new TableInfo.Column("postBadge", "TEXT", false, 0, null, 1));
                        _columnsPost.put("postIsCurrentUser", new TableInfo.Column("postIsCurrentUser", "INTEGER", true, 0, null, 1));
                        _columnsPost.put("postViewCount", new TableInfo.Column("postViewCount", "INTEGER", true, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysPost = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesPost = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoPost = new TableInfo("Post", _columnsPost, _foreignKeysPost, _indicesPost);
                        // Same read-and-compare step as for NotificationItem. Each table builds
                        // its own expected and found descriptions.
                        final TableInfo _existingPost = TableInfo.read(db, "Post");
                        if (!_infoPost.equals(_existingPost)) {
                            return new RoomOpenHelper.ValidationResult(false, "Post(com.ralritec.core.models.Post).\n"
                                    + " Expected:\n" + _infoPost + "\n"
                                    + " Found:\n" + _existingPost);
                        }
                        // Expected Code layout of 23 columns.
                        final HashMap<String, TableInfo.Column> _columnsCode = new HashMap<String, TableInfo.Column>(23);
                        // codeId is position 1 of the two-column primary key.
                        _columnsCode.put("codeId", new TableInfo.Column("codeId", "INTEGER", true, 1, null, 1));
                        _columnsCode.put("votes", new TableInfo.Column("votes", "INTEGER", true, 0, null, 1));
                        _columnsCode.put("vote", new TableInfo.Column("vote", "INTEGER", true, 0, null, 1));
                        _columnsCode.put("publicId", new TableInfo.Column("publicId", "TEXT", false, 0, null, 1));
                        _columnsCode.put("codeName", new TableInfo.Column("codeName", "TEXT", false, 0, null, 1));
                        _columnsCode.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, 1));
                        _columnsCode.put("sourceCode", new TableInfo.Column("sourceCode", "TEXT", false, 0, null, 1));
                        _columnsCode.put("cssCode", new TableInfo.Column("cssCode", "TEXT", false, 0, null, 1));
                        _columnsCode.put("jsCode", new TableInfo.Column("jsCode", "TEXT", false, 0, null, 1));
                        _columnsCode.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", false, 0, null, 1));
                        _columnsCode.put("modifiedDate", new TableInfo.Column("modifiedDate", "INTEGER", false, 0, null, 1));
                        _columnsCode.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", true, 0, null, 1));
                        _columnsCode.put("comments", new TableInfo.Column("comments", "INTEGER", true, 0, null, 1));
                        _columnsCode.put("codeUserId", new TableInfo.Column("codeUserId", "INTEGER", true, 0, null, 1));
                        _columnsCode.put("codeUserName", new TableInfo.Column("codeUserName", "TEXT", false, 0, null, 1));
                        _columnsCode.put("avatarUrl", new TableInfo.Column("avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsCode.put("codeBadge", new TableInfo.Column("codeBadge", "TEXT", false, 0, null, 1));
                        _columnsCode.put("xp", new TableInfo.Column("xp", "INTEGER", true, 0, null, 1));
                        _columnsCode.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, 1));
                        _columnsCode.put("codeAccessLevel", new TableInfo.Column("codeAccessLevel", "INTEGER", true, 0, null, 1));
                        // codeRowIndex is NOT NULL but at position 0, unlike postRowIndex in Post,
                        // which is the key.
                        _columnsCode.put("codeRowIndex", new TableInfo.Column("codeRowIndex", "INTEGER", true, 0, null, 1));
                        // isCurrentUser carries position 2, so the composite key is compared as
                        // (codeId, isCurrentUser) in that order. Swapping the two positions would
                        // fail against a file created with PRIMARY KEY(`codeId`, `isCurrentUser`).
                        _columnsCode.put("isCurrentUser", new TableInfo.Column("isCurrentUser", "INTEGER", true, 2, null, 1));
                        _columnsCode.put("codeViewCount", new TableInfo.Column("codeViewCount", "INTEGER", true, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysCode = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesCode = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoCode = new TableInfo("Code", _columnsCode, _foreignKeysCode, _indicesCode);
                        final TableInfo _existingCode = TableInfo.read(db, "Code");
                        if (!_infoCode.equals(_existingCode)) {
                            return new RoomOpenHelper.ValidationResult(false, "Code(com.ralritec.core.models.Code).\n"
                                    + " Expected:\n" + _infoCode + "\n"
                                    + " Found:\n" + _existingCode);
                        }
                        // Expected FeedItem layout of 210 columns, the widest after
                        // NotificationItem.
                        final HashMap<String, TableInfo.Column> _columnsFeedItem = new HashMap<String, TableInfo.Column>(210);
                        // feedItemId is the single key column, at position 1.
                        _columnsFeedItem.put("feedItemId", new TableInfo.Column("feedItemId", "INTEGER", true, 1, null, 1));
                        _columnsFeedItem.put("feedVotes", new TableInfo.Column("feedVotes", "INTEGER", true, 0, null, 1));
                        _columnsFeedItem.put("feedVote", new TableInfo.Column("feedVote", "INTEGER", true, 0, null, 1));
                        _columnsFeedItem.put("toId", new TableInfo.Column("toId", "INTEGER", true, 0, null, 1));
                        _columnsFeedItem.put("fromId", new TableInfo.Column("fromId", "INTEGER", true, 0, null, 1));
                        _columnsFeedItem.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                        _columnsFeedItem.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("message", new TableInfo.Column("message", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0, null, 1));
                        // currentUserFeed and isExpanded are two of the eight NOT NULL columns in
                        // FeedItem. The other six are feedItemId, feedVotes, feedVote, toId,
                        // fromId and type, and every column from courseId onward is nullable.
                        _columnsFeedItem.put("currentUserFeed", new TableInfo.Column("currentUserFeed", "INTEGER", true, 0, null, 1));
                        _columnsFeedItem.put("isExpanded", new TableInfo.Column("isExpanded", "INTEGER", true, 0, null, 1));
                        // The course columns carry no prefix here (courseId, name, version,
                        // courseTags, courseLanguage, alias and hasAdditionalLessons), unlike the
                        // course_ group in NotificationItem.
                        _columnsFeedItem.put("courseId", new TableInfo.Column("courseId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("version", new TableInfo.Column("version", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("courseTags", new TableInfo.Column("courseTags", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("courseLanguage", new TableInfo.Column("courseLanguage", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("alias", new TableInfo.Column("alias", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("hasAdditionalLessons", new TableInfo.Column("hasAdditionalLessons", "INTEGER", false, 0, null, 1));
                        // The module_ group has eight columns, all nullable.
                        _columnsFeedItem.put("module_id", new TableInfo.Column("module_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("module_groupId", new TableInfo.Column("module_groupId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("module_name", new TableInfo.Column("module_name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("module_alignment", new TableInfo.Column("module_alignment", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("module_hintPrice", new TableInfo.Column("module_hintPrice", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("module_skipPrice", new TableInfo.Column("module_skipPrice", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("module_rewardXp", new TableInfo.Column("module_rewardXp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("module_allowShortcut", new TableInfo.Column("module_allowShortcut", "INTEGER", false, 0, null, 1));
                        // Only achievement_id and achievement_title carry a prefix. points,
                        // description, isUnlocked, icon, color and unlockDate are plain names.
                        _columnsFeedItem.put("achievement_id", new TableInfo.Column("achievement_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("achievement_title", new TableInfo.Column("achievement_title", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("points", new TableInfo.Column("points", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("isUnlocked", new TableInfo.Column("isUnlocked", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("icon", new TableInfo.Column("icon", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("unlockDate", new TableInfo.Column("unlockDate", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_id", new TableInfo.Column("contest_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_userId", new TableInfo.Column("contest_userId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_expireDate", new TableInfo.Column("contest_expireDate", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_lastUpdate", new TableInfo.Column("contest_lastUpdate", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_isUpdated", new TableInfo.Column("contest_isUpdated", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_courseId", new TableInfo.Column("contest_courseId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_headerText", new TableInfo.Column("contest_headerText", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_name", new TableInfo.Column("contest_name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_score", new TableInfo.Column("contest_player_score", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_status", new TableInfo.Column("contest_player_status", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_result", new TableInfo.Column("contest_player_result", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_rewardXp", new TableInfo.Column("contest_player_rewardXp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_id", new TableInfo.Column("contest_player_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_xp", new TableInfo.Column("contest_player_xp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_level", new TableInfo.Column("contest_player_level", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_email", new TableInfo.Column("contest_player_email", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_name", new TableInfo.Column("contest_player_name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_avatarUrl", new TableInfo.Column("contest_player_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_accessLevel", new TableInfo.Column("contest_player_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_alternateName", new TableInfo.Column("contest_player_alternateName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_player_badge", new TableInfo.Column("contest_player_badge", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_score", new TableInfo.Column("contest_opponent_score", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_status", new TableInfo.Column("contest_opponent_status", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_result", new TableInfo.Column("contest_opponent_result", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_rewardXp", new TableInfo.Column("contest_opponent_rewardXp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_id", new TableInfo.Column("contest_opponent_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_xp", new TableInfo.Column("contest_opponent_xp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_level", new TableInfo.Column("contest_opponent_level", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_email", new TableInfo.Column("contest_opponent_email", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_name", new TableInfo.Column("contest_opponent_name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_avatarUrl", new TableInfo.Column("contest_opponent_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_accessLevel", new TableInfo.Column("contest_opponent_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_alternateName", new TableInfo.Column("contest_opponent_alternateName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("contest_opponent_badge", new TableInfo.Column("contest_opponent_badge", "TEXT", false, 0, null, 1));
                        // The unprefixed post columns reuse the 32 names of Post but are all
                        // nullable, and postRowIndex is at position 0 because it is not a key
                        // here.
                        _columnsFeedItem.put("postId", new TableInfo.Column("postId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postRowIndex", new TableInfo.Column("postRowIndex", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("parentId", new TableInfo.Column("parentId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postUserId", new TableInfo.Column("postUserId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postMessage", new TableInfo.Column("postMessage", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("editMessage", new TableInfo.Column("editMessage", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("postUserName", new TableInfo.Column("postUserName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("postAvatarUrl", new TableInfo.Column("postAvatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("postXp", new TableInfo.Column("postXp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postLevel", new TableInfo.Column("postLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("index", new TableInfo.Column("index", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postAccessLevel", new TableInfo.Column("postAccessLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postDate", new TableInfo.Column("postDate", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("inEditMode", new TableInfo.Column("inEditMode", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("validationError", new TableInfo.Column("validationError", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("postVotes", new TableInfo.Column("postVotes", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postVote", new TableInfo.Column("postVote", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postTitle", new TableInfo.Column("postTitle", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("isFollowing", new TableInfo.Column("isFollowing", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postCourseId", new TableInfo.Column("postCourseId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("answers", new TableInfo.Column("answers", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("ordering", new TableInfo.Column("ordering", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("isAccepted", new TableInfo.Column("isAccepted", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("alignment", new TableInfo.Column("alignment", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("stableId", new TableInfo.Column("stableId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("modifyUserId", new TableInfo.Column("modifyUserId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("modifyDate", new TableInfo.Column("modifyDate", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("modifyUserName", new TableInfo.Column("modifyUserName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("postBadge", new TableInfo.Column("postBadge", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("postIsCurrentUser", new TableInfo.Column("postIsCurrentUser", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("postViewCount", new TableInfo.Column("postViewCount", "INTEGER", false, 0, null, 1));
                        // The comment_ group repeats the 22 comment fields used by the comment
                        // groups of NotificationItem.
                        _columnsFeedItem.put("comment_replyMode", new TableInfo.Column("comment_replyMode", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_quizId", new TableInfo.Column("comment_quizId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_type", new TableInfo.Column("comment_type", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_replies", new TableInfo.Column("comment_replies", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_forceDown", new TableInfo.Column("comment_forceDown", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_votes", new TableInfo.Column("comment_votes", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_vote", new TableInfo.Column("comment_vote", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_id", new TableInfo.Column("comment_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_parentId", new TableInfo.Column("comment_parentId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_userId", new TableInfo.Column("comment_userId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_message", new TableInfo.Column("comment_message", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("comment_editMessage", new TableInfo.Column("comment_editMessage", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("comment_userName", new TableInfo.Column("comment_userName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("comment_avatarUrl", new TableInfo.Column("comment_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("comment_badge", new TableInfo.Column("comment_badge", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("comment_xp", new TableInfo.Column("comment_xp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_level", new TableInfo.Column("comment_level", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_index", new TableInfo.Column("comment_index", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_accessLevel", new TableInfo.Column("comment_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_date", new TableInfo.Column("comment_date", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_inEditMode", new TableInfo.Column("comment_inEditMode", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comment_validationError", new TableInfo.Column("comment_validationError", "TEXT", false, 0, null, 1));
                        // The unprefixed code columns reuse the 23 names of Code, all nullable.
                        _columnsFeedItem.put("codeId", new TableInfo.Column("codeId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("votes", new TableInfo.Column("votes", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("vote", new TableInfo.Column("vote", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("publicId", new TableInfo.Column("publicId", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("codeName", new TableInfo.Column("codeName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("sourceCode", new TableInfo.Column("sourceCode", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("cssCode", new TableInfo.Column("cssCode", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("jsCode", new TableInfo.Column("jsCode", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("createdDate", new TableInfo.Column("createdDate", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("modifiedDate", new TableInfo.Column("modifiedDate", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("isPublic", new TableInfo.Column("isPublic", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("comments", new TableInfo.Column("comments", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("codeUserId", new TableInfo.Column("codeUserId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("codeUserName", new TableInfo.Column("codeUserName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("avatarUrl", new TableInfo.Column("avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("codeBadge", new TableInfo.Column("codeBadge", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("xp", new TableInfo.Column("xp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("level", new TableInfo.Column("level", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("codeAccessLevel", new TableInfo.Column("codeAccessLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("codeRowIndex", new TableInfo.Column("codeRowIndex", "INTEGER", false, 0, null, 1));
                        // isCurrentUser is at position 0 here, while in Code it is the second key
                        // column.
                        _columnsFeedItem.put("isCurrentUser", new TableInfo.Column("isCurrentUser", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("codeViewCount", new TableInfo.Column("codeViewCount", "INTEGER", false, 0, null, 1));
                        // The user_ group has nine columns. FeedItem has no action_ group.
                        _columnsFeedItem.put("user_id", new TableInfo.Column("user_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("user_xp", new TableInfo.Column("user_xp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("user_level", new TableInfo.Column("user_level", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("user_email", new TableInfo.Column("user_email", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("user_name", new TableInfo.Column("user_name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("user_avatarUrl", new TableInfo.Column("user_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("user_accessLevel", new TableInfo.Column("user_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("user_alternateName", new TableInfo.Column("user_alternateName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("user_badge", new TableInfo.Column("user_badge", "TEXT", false, 0, null, 1));
                        // The userLesson_ and userLesson_next_ columns repeat the 39 columns of
                        // UserLessons, as in NotificationItem.
                        _columnsFeedItem.put("userLesson_id", new TableInfo.Column("userLesson_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_ancestorId", new TableInfo.Column("userLesson_ancestorId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_userId", new TableInfo.Column("userLesson_userId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_name", new TableInfo.Column("userLesson_name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_content", new TableInfo.Column("userLesson_content", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_status", new TableInfo.Column("userLesson_status", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_type", new TableInfo.Column("userLesson_type", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_language", new TableInfo.Column("userLesson_language", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_isPro", new TableInfo.Column("userLesson_isPro", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_iconUrl", new TableInfo.Column("userLesson_iconUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_color", new TableInfo.Column("userLesson_color", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_userName", new TableInfo.Column("userLesson_userName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_avatarUrl", new TableInfo.Column("userLesson_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_badge", new TableInfo.Column("userLesson_badge", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_level", new TableInfo.Column("userLesson_level", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_xp", new TableInfo.Column("userLesson_xp", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_date", new TableInfo.Column("userLesson_date", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_isBookmarked", new TableInfo.Column("userLesson_isBookmarked", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_comments", new TableInfo.Column("userLesson_comments", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_viewCount", new TableInfo.Column("userLesson_viewCount", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_url", new TableInfo.Column("userLesson_url", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_accessLevel", new TableInfo.Column("userLesson_accessLevel", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_itemType", new TableInfo.Column("userLesson_itemType", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_parts", new TableInfo.Column("userLesson_parts", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_date", new TableInfo.Column("userLesson_next_date", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_itemId", new TableInfo.Column("userLesson_next_itemId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_isBookmarked", new TableInfo.Column("userLesson_next_isBookmarked", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_id", new TableInfo.Column("userLesson_next_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_itemType", new TableInfo.Column("userLesson_next_itemType", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_type", new TableInfo.Column("userLesson_next_type", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_viewCount", new TableInfo.Column("userLesson_next_viewCount", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_comments", new TableInfo.Column("userLesson_next_comments", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_name", new TableInfo.Column("userLesson_next_name", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_iconUrl", new TableInfo.Column("userLesson_next_iconUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_color", new TableInfo.Column("userLesson_next_color", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_language", new TableInfo.Column("userLesson_next_language", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_userName", new TableInfo.Column("userLesson_next_userName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_badge", new TableInfo.Column("userLesson_next_badge", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userLesson_next_progress", new TableInfo.Column("userLesson_next_progress", "REAL", false, 0, null, 1));
                        // userPost_ is the last group, with 16 columns. FeedItem has no
                        // userPostComment_ group, which brings the total to 210.
                        _columnsFeedItem.put("userPost_id", new TableInfo.Column("userPost_id", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_userId", new TableInfo.Column("userPost_userId", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_message", new TableInfo.Column("userPost_message", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_imageUrl", new TableInfo.Column("userPost_imageUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_date", new TableInfo.Column("userPost_date", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_userName", new TableInfo.Column("userPost_userName", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_avatarUrl", new TableInfo.Column("userPost_avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_badge", new TableInfo.Column("userPost_badge", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_votes", new TableInfo.Column("userPost_votes", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_vote", new TableInfo.Column("userPost_vote", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_comments", new TableInfo.Column("userPost_comments", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_videoStoryScreenUrl", new TableInfo.Column("userPost_videoStoryScreenUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_videoStoryCameraUrl", new TableInfo.Column("userPost_videoStoryCameraUrl", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_videoStoryId", new TableInfo.Column("userPost_videoStoryId", "TEXT", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_isSeen", new TableInfo.Column("userPost_isSeen", "INTEGER", false, 0, null, 1));
                        _columnsFeedItem.put("userPost_viewCount", new TableInfo.Column("userPost_viewCount", "INTEGER", false, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysFeedItem = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesFeedItem = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoFeedItem = new TableInfo("FeedItem", _columnsFeedItem, _foreignKeysFeedItem, _indicesFeedItem);
                        final TableInfo _existingFeedItem = TableInfo.read(db, "FeedItem");
                        // On a mismatch, validation stops here and reports the FeedItem model with
                        // both layouts.
                        if (!_infoFeedItem.equals(_existingFeedItem)) {
                            return new RoomOpenHelper.ValidationResult(false, "FeedItem(com.ralritec.core.models.FeedItem).\n"
                                    + " Expected:\n" + _infoFeedItem + "\n"
                                    + " Found:\n" + _existingFeedItem);
                        }
                        // Expected UserLessons layout of 39 columns.
                        final HashMap<String, TableInfo.Column> _columnsUserLessons = new HashMap<String, TableInfo.Column>(39);
                        // id is position 1 of the composite key.
                        _columnsUserLessons.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                        _columnsUserLessons.put("ancestorId", new TableInfo.Column("ancestorId", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("isPro", new TableInfo.Column("isPro", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("iconUrl", new TableInfo.Column("iconUrl", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("avatarUrl", new TableInfo.Column("avatarUrl", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("badge", new TableInfo.Column("badge", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("xp", new TableInfo.Column("xp", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("isBookmarked", new TableInfo.Column("isBookmarked", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("comments", new TableInfo.Column("comments", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("viewCount", new TableInfo.Column("viewCount", "INTEGER", true, 0, null, 1));
                        _columnsUserLessons.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("accessLevel", new TableInfo.Column("accessLevel", "INTEGER", true, 0, null, 1));
                        // itemType is position 2, completing the key (id, itemType) in the same
                        // order as the CREATE statement.
                        _columnsUserLessons.put("itemType", new TableInfo.Column("itemType", "INTEGER", true, 2, null, 1));
                        _columnsUserLessons.put("parts", new TableInfo.Column("parts", "TEXT", false, 0, null, 1));
                        // The 15 next_ columns are all nullable, while most of the lesson's own
                        // columns are NOT NULL.
                        _columnsUserLessons.put("next_date", new TableInfo.Column("next_date", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_itemId", new TableInfo.Column("next_itemId", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_isBookmarked", new TableInfo.Column("next_isBookmarked", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_id", new TableInfo.Column("next_id", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_itemType", new TableInfo.Column("next_itemType", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_type", new TableInfo.Column("next_type", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_viewCount", new TableInfo.Column("next_viewCount", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_comments", new TableInfo.Column("next_comments", "INTEGER", false, 0, null, 1));
                        _columnsUserLessons.put("next_name", new TableInfo.Column("next_name", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("next_iconUrl", new TableInfo.Column("next_iconUrl", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("next_color", new TableInfo.Column("next_color", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("next_language", new TableInfo.Column("next_language", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("next_userName", new TableInfo.Column("next_userName", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("next_badge", new TableInfo.Column("next_badge", "TEXT", false, 0, null, 1));
                        _columnsUserLessons.put("next_progress", new TableInfo.Column("next_progress", "REAL", false, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysUserLessons = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesUserLessons = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoUserLessons = new TableInfo("UserLessons", _columnsUserLessons, _foreignKeysUserLessons, _indicesUserLessons);
                        final TableInfo _existingUserLessons = TableInfo.read(db, "UserLessons");
                        // A mismatch here is reported under the UserLesson model name.
                        if (!_infoUserLessons.equals(_existingUserLessons)) {
                            return new RoomOpenHelper.ValidationResult(false, "UserLessons(com.ralritec.core.models.UserLesson).\n"
                                    + " Expected:\n" + _infoUserLessons + "\n"
                                    + " Found:\n" + _existingUserLessons);
                        }
                        // Expected CollectionItems layout of 15 columns.
                        final HashMap<String, TableInfo.Column> _columnsCollectionItems = new HashMap<String, TableInfo.Column>(15);
                        _columnsCollectionItems.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                        // itemId is the key at position 1 even though date is declared before it.
                        // Key position is independent of column order.
                        _columnsCollectionItems.put("itemId", new TableInfo.Column("itemId", "INTEGER", true, 1, null, 1));
                        _columnsCollectionItems.put("isBookmarked", new TableInfo.Column("isBookmarked", "INTEGER", true, 0, null, 1));
                        _columnsCollectionItems.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
                        _columnsCollectionItems.put("itemType", new TableInfo.Column("itemType", "INTEGER", true, 0, null, 1));
                        _columnsCollectionItems.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                        _columnsCollectionItems.put("viewCount", new TableInfo.Column("viewCount", "INTEGER", true, 0, null, 1));
                        _columnsCollectionItems.put("comments", new TableInfo.Column("comments", "INTEGER", true, 0, null, 1));
                        _columnsCollectionItems.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                        _columnsCollectionItems.put("iconUrl", new TableInfo.Column("iconUrl", "TEXT", false, 0, null, 1));
                        _columnsCollectionItems.put("color", new TableInfo.Column("color", "TEXT", false, 0, null, 1));
                        _columnsCollectionItems.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, 1));
                        _columnsCollectionItems.put("userName", new TableInfo.Column("userName", "TEXT", false, 0, null, 1));
                        _columnsCollectionItems.put("badge", new TableInfo.Column("badge", "TEXT", false, 0, null, 1));
                        // progress is REAL and NOT NULL, unlike next_progress in UserLessons,
                        // which may be NULL.
                        _columnsCollectionItems.put("progress", new TableInfo.Column("progress", "REAL", true, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysCollectionItems = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesCollectionItems = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoCollectionItems = new TableInfo("CollectionItems", _columnsCollectionItems, _foreignKeysCollectionItems, _indicesCollectionItems);
                        final TableInfo _existingCollectionItems = TableInfo.read(db, "CollectionItems");
                        if (!_infoCollectionItems.equals(_existingCollectionItems)) {
                            return new RoomOpenHelper.ValidationResult(false, "CollectionItems(com.ralritec.core.models.Collection.Item).\n"
                                    + " Expected:\n" + _infoCollectionItems + "\n"
                                    + " Found:\n" + _existingCollectionItems);
                        }
                        // Expected ProfileDashboardStatistics layout of five columns.
                        final HashMap<String, TableInfo.Column> _columnsProfileDashboardStatistics = new HashMap<String, TableInfo.Column>(5);
                        // nearbyLearners is the only key column, at position 1.
                        _columnsProfileDashboardStatistics.put("nearbyLearners", new TableInfo.Column("nearbyLearners", "INTEGER", true, 1, null, 1));
                        _columnsProfileDashboardStatistics.put("visits", new TableInfo.Column("visits", "INTEGER", true, 0, null, 1));
                        _columnsProfileDashboardStatistics.put("streak", new TableInfo.Column("streak", "INTEGER", false, 0, null, 1));
                        _columnsProfileDashboardStatistics.put("streakMax", new TableInfo.Column("streakMax", "INTEGER", false, 0, null, 1));
                        _columnsProfileDashboardStatistics.put("totalStreak", new TableInfo.Column("totalStreak", "INTEGER", false, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysProfileDashboardStatistics = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesProfileDashboardStatistics = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoProfileDashboardStatistics = new TableInfo("ProfileDashboardStatistics", _columnsProfileDashboardStatistics, _foreignKeysProfileDashboardStatistics, _indicesProfileDashboardStatistics);
                        final TableInfo _existingProfileDashboardStatistics = TableInfo.read(db, "ProfileDashboardStatistics");
                        if (!_infoProfileDashboardStatistics.equals(_existingProfileDashboardStatistics)) {
                            return new RoomOpenHelper.ValidationResult(false, "ProfileDashboardStatistics(com.ralritec.core.models.ProfileDashboardStatistics).\n"
                                    + " Expected:\n" + _infoProfileDashboardStatistics + "\n"
                                    + " Found:\n" + _existingProfileDashboardStatistics);
                        }
                        // Expected TrackedTime layout of two columns.
                        final HashMap<String, TableInfo.Column> _columnsTrackedTime = new HashMap<String, TableInfo.Column>(2);
                        // date is TEXT, NOT NULL and the single key column. Its affinity must stay
                        // TEXT to match the foreign key declared by TrackedTimeSection.
                        _columnsTrackedTime.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                        _columnsTrackedTime.put("goal", new TableInfo.Column("goal", "INTEGER", false, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackedTime = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesTrackedTime = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoTrackedTime = new TableInfo("TrackedTime", _columnsTrackedTime, _foreignKeysTrackedTime, _indicesTrackedTime);
                        final TableInfo _existingTrackedTime = TableInfo.read(db, "TrackedTime");
                        if (!_infoTrackedTime.equals(_existingTrackedTime)) {
                            return new RoomOpenHelper.ValidationResult(false, "TrackedTime(com.ralritec.core.models.TrackedTime).\n"
                                    + " Expected:\n" + _infoTrackedTime + "\n"
                                    + " Found:\n" + _existingTrackedTime);
                        }
                        // Expected TrackedTimeSection layout of four columns.
                        final HashMap<String, TableInfo.Column> _columnsTrackedTimeSection = new HashMap<String, TableInfo.Column>(4);
                        _columnsTrackedTimeSection.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, 1));
                        // section is position 2 of the composite key (date, section).
                        _columnsTrackedTimeSection.put("section", new TableInfo.Column("section", "TEXT", true, 2, null, 1));
                        _columnsTrackedTimeSection.put("seconds", new TableInfo.Column("seconds", "INTEGER", true, 0, null, 1));
                        _columnsTrackedTimeSection.put("pendingSeconds", new TableInfo.Column("pendingSeconds", "INTEGER", true, 0, null, 1));
                        // Sized for the single foreign key this table declares.
                        final HashSet<TableInfo.ForeignKey> _foreignKeysTrackedTimeSection = new HashSet<TableInfo.ForeignKey>(1);
                        // The arguments are the referenced table, the ON DELETE action, the ON
                        // UPDATE action, the child columns and the parent columns. The actions
                        // read CASCADE and NO ACTION, matching the CREATE clause. A file whose
                        // section table lacked the cascade would fail here.
                        _foreignKeysTrackedTimeSection.add(new TableInfo.ForeignKey("TrackedTime", "CASCADE", "NO ACTION", Arrays.asList("date"), Arrays.asList("date")));
                        final HashSet<TableInfo.Index> _indicesTrackedTimeSection = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoTrackedTimeSection = new TableInfo("TrackedTimeSection", _columnsTrackedTimeSection, _foreignKeysTrackedTimeSection, _indicesTrackedTimeSection);
                        final TableInfo _existingTrackedTimeSection = TableInfo.read(db, "TrackedTimeSection");
                        if (!_infoTrackedTimeSection.equals(_existingTrackedTimeSection)) {
                            return new RoomOpenHelper.ValidationResult(false, "TrackedTimeSection(com.ralritec.core.models.TrackedTimeSection).\n"
                                    + " Expected:\n" + _infoTrackedTimeSection + "\n"
                                    + " Found:\n" + _existingTrackedTimeSection);
                        }
                        // Expected Conversation layout of 18 columns.
                        final HashMap<String, TableInfo.Column> _columnsConversation = new HashMap<String, TableInfo.Column>(18);
                        // id is TEXT and the single key column.
                        _columnsConversation.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                        _columnsConversation.put("groupId", new TableInfo.Column("groupId", "TEXT", false, 0, null, 1));
                        _columnsConversation.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
                        _columnsConversation.put("creationDate", new TableInfo.Column("creationDate", "INTEGER", false, 0, null, 1));
                        _columnsConversation.put("lastActionDate", new TableInfo.Column("lastActionDate", "INTEGER", false, 0, null, 1));
                        _columnsConversation.put("isBlocked", new TableInfo.Column("isBlocked", "INTEGER", true, 0, null, 1));
                        _columnsConversation.put("participants", new TableInfo.Column("participants", "TEXT", false, 0, null, 1));
                        _columnsConversation.put("participantStatus", new TableInfo.Column("participantStatus", "INTEGER", true, 0, null, 1));
                        _columnsConversation.put("conversationType", new TableInfo.Column("conversationType", "INTEGER", true, 0, null, 1));
                        // The Message-named columns are all nullable here. In Message itself,
                        // userId, type, status and isInternal are NOT NULL.
                        _columnsConversation.put("localId", new TableInfo.Column("localId", "TEXT", false, 0, null, 1));
                        _columnsConversation.put("realId", new TableInfo.Column("realId", "TEXT", false, 0, null, 1));
                        _columnsConversation.put("conversationId", new TableInfo.Column("conversationId", "TEXT", false, 0, null, 1));
                        _columnsConversation.put("userId", new TableInfo.Column("userId", "INTEGER", false, 0, null, 1));
                        _columnsConversation.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                        _columnsConversation.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                        _columnsConversation.put("type", new TableInfo.Column("type", "INTEGER", false, 0, null, 1));
                        _columnsConversation.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, 1));
                        _columnsConversation.put("isInternal", new TableInfo.Column("isInternal", "INTEGER", false, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysConversation = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesConversation = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoConversation = new TableInfo("Conversation", _columnsConversation, _foreignKeysConversation, _indicesConversation);
                        final TableInfo _existingConversation = TableInfo.read(db, "Conversation");
                        if (!_infoConversation.equals(_existingConversation)) {
                            return new RoomOpenHelper.ValidationResult(false, "Conversation(com.ralritec.core.models.messenger.Conversation).\n"
                                    + " Expected:\n" + _infoConversation + "\n"
                                    + " Found:\n" + _existingConversation);
                        }
                        // Expected Message layout of nine columns.
                        final HashMap<String, TableInfo.Column> _columnsMessage = new HashMap<String, TableInfo.Column>(9);
                        // localId is TEXT, NOT NULL and the single key column.
                        _columnsMessage.put("localId", new TableInfo.Column("localId", "TEXT", true, 1, null, 1));
                        _columnsMessage.put("realId", new TableInfo.Column("realId", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("conversationId", new TableInfo.Column("conversationId", "TEXT", false, 0, null, 1));
                        // userId, type, status and isInternal are NOT NULL. realId,
                        // conversationId, date and text may be NULL.
                        _columnsMessage.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("date", new TableInfo.Column("date", "INTEGER", false, 0, null, 1));
                        _columnsMessage.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, 1));
                        _columnsMessage.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                        _columnsMessage.put("isInternal", new TableInfo.Column("isInternal", "INTEGER", true, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysMessage = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesMessage = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoMessage = new TableInfo("Message", _columnsMessage, _foreignKeysMessage, _indicesMessage);
                        final TableInfo _existingMessage = TableInfo.read(db, "Message");
                        if (!_infoMessage.equals(_existingMessage)) {
                            return new RoomOpenHelper.ValidationResult(false, "Message(com.ralritec.core.models.messenger.Message).\n"
                                    + " Expected:\n" + _infoMessage + "\n"
                                    + " Found:\n" + _existingMessage);
                        }
                        // Expected AppUsageAction layout of five columns, all NOT NULL.
                        final HashMap<String, TableInfo.Column> _columnsAppUsageAction = new HashMap<String, TableInfo.Column>(5);
                        // action is position 1 and identifier position 2 of the composite key.
                        _columnsAppUsageAction.put("action", new TableInfo.Column("action", "TEXT", true, 1, null, 1));
                        _columnsAppUsageAction.put("identifier", new TableInfo.Column("identifier", "TEXT", true, 2, null, 1));
                        _columnsAppUsageAction.put("avgActionMillis", new TableInfo.Column("avgActionMillis", "INTEGER", true, 0, null, 1));
                        _columnsAppUsageAction.put("count", new TableInfo.Column("count", "INTEGER", true, 0, null, 1));
                        // score is REAL and NOT NULL, so it has to be a number in every row.
                        _columnsAppUsageAction.put("score", new TableInfo.Column("score", "REAL", true, 0, null, 1));
                        final HashSet<TableInfo.ForeignKey> _foreignKeysAppUsageAction = new HashSet<TableInfo.ForeignKey>(0);
                        final HashSet<TableInfo.Index> _indicesAppUsageAction = new HashSet<TableInfo.Index>(0);
                        final TableInfo _infoAppUsageAction = new TableInfo("AppUsageAction", _columnsAppUsageAction, _foreignKeysAppUsageAction, _indicesAppUsageAction);
                        final TableInfo _existingAppUsageAction = TableInfo.read(db, "AppUsageAction");
                        if (!_infoAppUsageAction.equals(_existingAppUsageAction)) {
                            return new RoomOpenHelper.ValidationResult(false, "AppUsageAction(com.ralritec.core.models.AppUsageAction).\n"
                                    + " Expected:\n" + _infoAppUsageAction + "\n"
                                    + " Found:\n" + _existingAppUsageAction);
                        }
                        // Reached only when all twelve tables matched. A successful result carries
                        // no message.
                        return new RoomOpenHelper.ValidationResult(true, null);
                    }
                }, "7a013dbc0b70fad7fe3869128083daac", "f06d807d5a17f087d4ab6a14a75802a2");
        // Starts the low-level helper configuration from the application context held by the Room
        // configuration.
        final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        // A null name gives an in-memory database, and any other name a file of that name.
        _sqliteConfigBuilder.name(configuration.name);
        // RoomOpenHelper is the callback, so create, upgrade, downgrade and open events from the
        // low-level helper pass through it to the delegate above.
        _sqliteConfigBuilder.callback(_openCallback);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
        // The factory carried by the configuration decides which SQLite implementation backs the
        // helper.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        // Returned unopened. The file is opened on first use, and that is when the delegate's
        // callbacks run.
        return _helper;
    }

    /**
     * Deletes every row of every table in one transaction, then checkpoints the WAL and vacuums
     * the file. Foreign keys are deferred to the commit, so the order of the deletes does not
     * matter; before API 21 they are switched off instead.
     */
    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries.
        super.assertNotMainThread();
        // Opens the file if it is not open yet, so by the time this returns, onOpen has switched
        // foreign keys on for the connection.
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        // Deferred foreign-key checks are used from API 21 (LOLLIPOP) up. Below that level,
        // enforcement is switched off for the duration of the wipe instead.
        boolean _supportsDeferForeignKeys = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        try {
            // Must run before the transaction starts, because SQLite ignores a change to
            // foreign_keys inside an open transaction.
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = FALSE");
            }
            // Goes through the base class rather than _db so the invalidation tracker takes part.
            // Observers of the twelve tables can then be told once the transaction ends.
            super.beginTransaction();
            // Set after beginTransaction because SQLite turns defer_foreign_keys off at every
            // commit or rollback. Inside the transaction it postpones foreign-key checks to the
            // commit, when TrackedTime and TrackedTimeSection are both empty.
            if (_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
            }
            // Deletes run in the order the tables were created. Each DELETE without a WHERE clause
            // removes every row of its table.
            _db.execSQL("DELETE FROM `NotificationItem`");
            _db.execSQL("DELETE FROM `Post`");
            _db.execSQL("DELETE FROM `Code`");
            _db.execSQL("DELETE FROM `FeedItem`");
            _db.execSQL("DELETE FROM `UserLessons`");
            _db.execSQL("DELETE FROM `CollectionItems`");
            _db.execSQL("DELETE FROM `ProfileDashboardStatistics`");
            // Take TrackedTime holding date "d" and TrackedTimeSection holding ("d", "s"). On API
            // 21 and up, foreign keys are on, so this statement removes both rows through the
            // cascade. Below API 21 enforcement is off, so only the TrackedTime row goes here and
            // the next statement removes the section.
            _db.execSQL("DELETE FROM `TrackedTime`");
            _db.execSQL("DELETE FROM `TrackedTimeSection`");
            _db.execSQL("DELETE FROM `Conversation`");
            _db.execSQL("DELETE FROM `Message`");
            _db.execSQL("DELETE FROM `AppUsageAction`");
            // Marks success only after all twelve deletes. An exception from any of them skips
            // this line, so endTransaction rolls every delete back.
            super.setTransactionSuccessful();
        } finally {
            // Always ends the transaction, committing or rolling back. Going through the base
            // class also lets the tracker refresh observers once no transaction remains open.
            super.endTransaction();
            // Switched back on after the transaction has ended, for the same reason it was
            // switched off before the transaction began.
            if (!_supportsDeferForeignKeys) {
                _db.execSQL("PRAGMA foreign_keys = TRUE");
            }
            // Forces a full checkpoint so rows still in the write-ahead log are copied into the
            // main file before VACUUM. The result cursor is closed at once because its rows are
            // not used.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM fails inside an open transaction. When clearAllTables is called within a
            // caller's outer transaction, the deletes commit with that outer transaction, and the
            // file is not compacted.
            if (!_db.inTransaction()) {
                // Rebuilds the file to give back the space the deleted rows used.
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * Returns the single NotificationDao for this database, built on the first call. A volatile
     * read answers later calls without locking, and only the first callers compete for the lock.
     */
    @Override
    public NotificationDao getNotificationDao() {
        // Fast path: no code here ever sets the field back to null, so a non-null value can be
        // returned as it is.
        if (notificationDao != null) {
            return notificationDao;
        } else {
            // Every getter locks the same monitor, this database, so a first call to one getter
            // briefly waits for a first call to any other.
            synchronized(this) {
                // Checks again under the lock, because another thread may have built the DAO
                // between the unlocked read and taking the monitor. Without this second check, two
                // instances could be made and callers would hold different DAOs.
                if(notificationDao == null) {
                    // The implementation receives this database instance.
                    notificationDao = new NotificationDaoImpl(this);
                }
                // Returns from inside the lock, so a thread that lost the race gets the instance
                // the winner stored.
                return notificationDao;
            }
        }
    }

    /**
     * Same lazy, double-checked pattern as getNotificationDao, with postDao as the cache.
     */
    @Override
    public PostDao getPostDao() {
        if (postDao != null) {
            return postDao;
        } else {
            synchronized(this) {
                if(postDao == null) {
                    // PostDao is built from PostDaoImpl. The single instance is shared by every
                    // caller of getPostDao.
                    postDao = new PostDaoImpl(this);
                }
                return postDao;
            }
        }
    }

    /**
     * Returns the ProfileStatisticsDao, built from ProfileStatisticsDaoImpl and cached in the
     * field trackedTimeDao, which no other getter reads.
     */
    @Override
    public ProfileStatisticsDao getStatisticsDao() {
        if (trackedTimeDao != null) {
            return trackedTimeDao;
        } else {
            synchronized(this) {
                if(trackedTimeDao == null) {
                    // Built at most once per database, because the field is checked again while
                    // the lock is held.
                    trackedTimeDao = new ProfileStatisticsDaoImpl(this);
                }
                return trackedTimeDao;
            }
        }
    }

    /**
     * Returns the ConversationDao, which is a MessengerDaoImpl cached in collectionItemDao. The
     * ConversationDaoImpl class is used by getFeedDao, not by this method.
     */
    @Override
    public ConversationDao getConversationDao() {
        if (collectionItemDao != null) {
            return collectionItemDao;
        } else {
            synchronized(this) {
                if(collectionItemDao == null) {
                    // The instance stored here is shared by every caller of getConversationDao for
                    // the life of this database object.
                    collectionItemDao = new MessengerDaoImpl(this);
                }
                return collectionItemDao;
            }
        }
    }

    /**
     * Returns the CollectionDao, built from UserLessonDaoImpl and cached in feedItemDao.
     */
    @Override
    public CollectionDao getUserLessonDao() {
        if (feedItemDao != null) {
            return feedItemDao;
        } else {
            synchronized(this) {
                if(feedItemDao == null) {
                    // Built at most once, under the same lock as every other getter.
                    feedItemDao = new UserLessonDaoImpl(this);
                }
                return feedItemDao;
            }
        }
    }

    /**
     * Same lazy pattern as the other getters, with appUsageDao as the cache.
     */
    @Override
    public AppUsageDao getAppUsageDao() {
        if (appUsageDao != null) {
            return appUsageDao;
        } else {
            synchronized(this) {
                if(appUsageDao == null) {
                    // The AppUsageDaoImpl receives this database and is then reused by every later
                    // call.
                    appUsageDao = new AppUsageDaoImpl(this);
                }
                return appUsageDao;
            }
        }
    }

    /**
     * Same lazy pattern, caching the CodeDaoImpl in codeDao.
     */
    @Override
    public CodeDao getCodeDao() {
        if (codeDao != null) {
            return codeDao;
        } else {
            synchronized(this) {
                if(codeDao == null) {
                    // Built at most once per database, because the field is checked again under
                    // the lock.
                    codeDao = new CodeDaoImpl(this);
                }
                return codeDao;
            }
        }
    }

    /**
     * Same lazy pattern, with the field userLessonDao as the cache. No other getter reads that
     * field.
     */
    @Override
    public TrackedTimeDao getTrackedTimeDao() {
        if (userLessonDao != null) {
            return userLessonDao;
        } else {
            synchronized(this) {
                if(userLessonDao == null) {
                    // The TrackedTimeDaoImpl receives this database and is then reused by every
                    // later call.
                    userLessonDao = new TrackedTimeDaoImpl(this);
                }
                return userLessonDao;
            }
        }
    }

    /**
     * Returns the FeedItemDao, built from ConversationDaoImpl and cached in conversationDao.
     */
    @Override
    public FeedItemDao getFeedDao() {
        if (conversationDao != null) {
            return conversationDao;
        } else {
            synchronized(this) {
                if(conversationDao == null) {
                    // Built at most once, under the same lock as every other getter, and shared by
                    // every later caller of getFeedDao.
                    conversationDao = new ConversationDaoImpl(this);
                }
                return conversationDao;
            }
        }
    }
}
