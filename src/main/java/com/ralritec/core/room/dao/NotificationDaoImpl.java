/*
 * Stores and loads NotificationItem rows through Room by flattening each notification and all of
 * its nested records into one wide row of 292 columns. Writes go through an insertion adapter. Its
 * bind method walks the records in a fixed order and fills parameter positions 1 to 292. getAll
 * walks the same records in the same order and rebuilds each one from its prefixed columns. The
 * constructor creates the shared statements for marking read and clearing once, and the
 * single-purpose methods acquire, run and release them inside their own transactions. Every public
 * method blocks and asserts that it is not called inside a suspending transaction.
 */
package com.ralritec.core.room.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralritec.core.models.Achievement;
import com.ralritec.core.models.Code;
import com.ralritec.core.models.Collection;
import com.ralritec.core.models.Course;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.models.NotificationItem;
import com.ralritec.core.models.Post;
import com.ralritec.core.models.User;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.models.UserPost;
import com.ralritec.core.models.challenge.Challenge;
import com.ralritec.core.models.challenge.Contest;
import com.ralritec.core.models.challenge.Player;
import com.ralritec.core.room.DateConverter;
import com.ralritec.core.room.StringListConverter;
import com.ralritec.core.room.converters.PartListConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the NotificationItem table. Every embedded record (course, achievement,
 * contest with its two players, post, comments, code, users, challenge, user lesson with its next
 * item, user post) is flattened into prefixed columns. A null record is written as NULL in all of
 * its columns, and a record whose columns are all NULL is read back as null.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationDaoImpl implements NotificationDao {
  // The database that owns every statement in this DAO. All transactions begin and end on it, and
  // the constructor ties the insertion adapter and the three shared statements to it, so they must
  // not be used with another database.
  private final RoomDatabase __db;

  // Writes whole NotificationItem objects using the INSERT OR REPLACE query built below. insertAll
  // hands it the full list inside one transaction, and the adapter binds each item through the
  // bind method defined in the constructor.
  private final EntityInsertionAdapter<NotificationItem> __insertionAdapterOfNotificationItem;

  // One converter instance serves both directions: partsToJson when binding userLesson_parts and
  // jsonToParts when reading that column in getAll. The two methods must stay a matched pair, or a
  // user lesson's parts will not survive a write followed by a read.
  private final PartListConverter __partListConverter = new PartListConverter();

  // Pooled UPDATE used only by markRead. It has one placeholder, the notification id, which must
  // be bound after every acquire because the statement is shared between calls.
  private final SharedSQLiteStatement __preparedStmtOfMarkRead;

  // Pooled UPDATE used only by markAllRead. It has no placeholders, so it is acquired and run
  // without binding.
  private final SharedSQLiteStatement __preparedStmtOfMarkAllRead;

  // Pooled DELETE used only by clearAll. It has no WHERE clause, so each run empties the whole
  // table.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Only builds the adapter and the three shared statements around the given database. No query
  // runs here, so creating the DAO reads and writes no rows and cannot fail on table contents.
  public NotificationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter pairs createQuery with bind: createQuery fixes the column order, and bind fills
    // the placeholders by position. The column list and the bind indices therefore have to change
    // together. A column added in the middle shifts every later index by one.
    this.__insertionAdapterOfNotificationItem = new EntityInsertionAdapter<NotificationItem>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means that when a new row clashes with a stored one on the table's
        // key, the stored row is replaced instead of the insert failing. Inserting a notification
        // that already exists therefore overwrites every column, including isClicked and isSeen,
        // with whatever the incoming object holds. Placeholders are filled left to right by bind,
        // positions 1 through 292, in the same order as the column names listed here.
        return "INSERT OR REPLACE INTO `NotificationItem` (`notificationId`,`notificationUserId`,`groupId`,`isClicked`,`isSeen`,`packageName`,`type`,`date`,`title`,`message`,`messageId`,`course_courseId`,`course_name`,`course_version`,`course_courseTags`,`course_courseLanguage`,`course_alias`,`course_hasAdditionalLessons`,`achievement_achievement_id`,`achievement_achievement_title`,`achievement_points`,`achievement_description`,`achievement_isUnlocked`,`achievement_icon`,`achievement_color`,`achievement_unlockDate`,`contest_id`,`contest_userId`,`contest_expireDate`,`contest_lastUpdate`,`contest_isUpdated`,`contest_courseId`,`contest_headerText`,`contest_name`,`contest_player_score`,`contest_player_status`,`contest_player_result`,`contest_player_rewardXp`,`contest_player_id`,`contest_player_xp`,`contest_player_level`,`contest_player_email`,`contest_player_name`,`contest_player_avatarUrl`,`contest_player_accessLevel`,`contest_player_alternateName`,`contest_player_badge`,`contest_opponent_score`,`contest_opponent_status`,`contest_opponent_result`,`contest_opponent_rewardXp`,`contest_opponent_id`,`contest_opponent_xp`,`contest_opponent_level`,`contest_opponent_email`,`contest_opponent_name`,`contest_opponent_avatarUrl`,`contest_opponent_accessLevel`,`contest_opponent_alternateName`,`contest_opponent_badge`,`post_postId`,`post_postRowIndex`,`post_parentId`,`post_postUserId`,`post_postMessage`,`post_editMessage`,`post_postUserName`,`post_postAvatarUrl`,`post_postXp`,`post_postLevel`,`post_index`,`post_postAccessLevel`,`post_postDate`,`post_inEditMode`,`post_validationError`,`post_postVotes`,`post_postVote`,`post_postTitle`,`post_isFollowing`,`post_postCourseId`,`post_answers`,`post_ordering`,`post_tags`,`post_isAccepted`,`post_alignment`,`post_stableId`,`post_modifyUserId`,`post_modifyDate`,`post_modifyUserName`,`post_postBadge`,`post_postIsCurrentUser`,`post_postViewCount`,`lessonComment_replyMode`,`lessonComment_quizId`,`lessonComment_type`,`lessonComment_replies`,`lessonComment_forceDown`,`lessonComment_votes`,`lessonComment_vote`,`lessonComment_id`,`lessonComment_parentId`,`lessonComment_userId`,`lessonComment_message`,`lessonComment_editMessage`,`lessonComment_userName`,`lessonComment_avatarUrl`,`lessonComment_badge`,`lessonComment_xp`,`lessonComment_level`,`lessonComment_index`,`lessonComment_accessLevel`,`lessonComment_date`,`lessonComment_inEditMode`,`lessonComment_validationError`,`code_codeId`,`code_votes`,`code_vote`,`code_publicId`,`code_codeName`,`code_language`,`code_sourceCode`,`code_cssCode`,`code_jsCode`,`code_createdDate`,`code_modifiedDate`,`code_isPublic`,`code_comments`,`code_codeUserId`,`code_codeUserName`,`code_avatarUrl`,`code_codeBadge`,`code_xp`,`code_level`,`code_codeAccessLevel`,`code_codeRowIndex`,`code_isCurrentUser`,`code_codeViewCount`,`user_id`,`user_xp`,`user_level`,`user_email`,`user_name`,`user_avatarUrl`,`user_accessLevel`,`user_alternateName`,`user_badge`,`action_id`,`action_xp`,`action_level`,`action_email`,`action_name`,`action_avatarUrl`,`action_accessLevel`,`action_alternateName`,`action_badge`,`challengeUserId`,`challengeLevel`,`challengeDate`,`status`,`challengeLanguage`,`challengeName`,`challengeCourseId`,`quizId`,`question`,`quizType`,`textContent`,`tip`,`hint`,`videoStart`,`videoEnd`,`linkedVideoId`,`codeComment_replyMode`,`codeComment_quizId`,`codeComment_type`,`codeComment_replies`,`codeComment_forceDown`,`codeComment_votes`,`codeComment_vote`,`codeComment_id`,`codeComment_parentId`,`codeComment_userId`,`codeComment_message`,`codeComment_editMessage`,`codeComment_userName`,`codeComment_avatarUrl`,`codeComment_badge`,`codeComment_xp`,`codeComment_level`,`codeComment_index`,`codeComment_accessLevel`,`codeComment_date`,`codeComment_inEditMode`,`codeComment_validationError`,`userLessonComment_replyMode`,`userLessonComment_quizId`,`userLessonComment_type`,`userLessonComment_replies`,`userLessonComment_forceDown`,`userLessonComment_votes`,`userLessonComment_vote`,`userLessonComment_id`,`userLessonComment_parentId`,`userLessonComment_userId`,`userLessonComment_message`,`userLessonComment_editMessage`,`userLessonComment_userName`,`userLessonComment_avatarUrl`,`userLessonComment_badge`,`userLessonComment_xp`,`userLessonComment_level`,`userLessonComment_index`,`userLessonComment_accessLevel`,`userLessonComment_date`,`userLessonComment_inEditMode`,`userLessonComment_validationError`,`userLesson_id`,`userLesson_ancestorId`,`userLesson_userId`,`userLesson_name`,`userLesson_content`,`userLesson_status`,`userLesson_type`,`userLesson_language`,`userLesson_isPro`,`userLesson_iconUrl`,`userLesson_color`,`userLesson_userName`,`userLesson_avatarUrl`,`userLesson_badge`,`userLesson_level`,`userLesson_xp`,`userLesson_date`,`userLesson_isBookmarked`,`userLesson_comments`,`userLesson_viewCount`,`userLesson_url`,`userLesson_accessLevel`,`userLesson_itemType`,`userLesson_parts`,`userLesson_next_date`,`userLesson_next_itemId`,`userLesson_next_isBookmarked`,`userLesson_next_id`,`userLesson_next_itemType`,`userLesson_next_type`,`userLesson_next_viewCount`,`userLesson_next_comments`,`userLesson_next_name`,`userLesson_next_iconUrl`,`userLesson_next_color`,`userLesson_next_language`,`userLesson_next_userName`,`userLesson_next_badge`,`userLesson_next_progress`,`userPost_id`,`userPost_userId`,`userPost_message`,`userPost_imageUrl`,`userPost_date`,`userPost_userName`,`userPost_avatarUrl`,`userPost_badge`,`userPost_votes`,`userPost_vote`,`userPost_comments`,`userPost_videoStoryScreenUrl`,`userPost_videoStoryCameraUrl`,`userPost_videoStoryId`,`userPost_isSeen`,`userPost_viewCount`,`userPostComment_replyMode`,`userPostComment_quizId`,`userPostComment_type`,`userPostComment_replies`,`userPostComment_forceDown`,`userPostComment_votes`,`userPostComment_vote`,`userPostComment_id`,`userPostComment_parentId`,`userPostComment_userId`,`userPostComment_message`,`userPostComment_editMessage`,`userPostComment_userName`,`userPostComment_avatarUrl`,`userPostComment_badge`,`userPostComment_xp`,`userPostComment_level`,`userPostComment_index`,`userPostComment_accessLevel`,`userPostComment_date`,`userPostComment_inEditMode`,`userPostComment_validationError`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds one notification into all 292 positions. Each nested record owns a fixed, contiguous
      // range: course 12–18, achievement 19–26, contest 27–60 (player 35–47, opponent 48–60), post
      // 61–92, comment 93–114, code 115–137, user 138–146, action user 147–155, challenge 156–171,
      // code comment 172–193, user lesson comment 194–215, user lesson 216–254 (next item
      // 240–254), user post 255–270 and user post comment 271–292. Every position is bound on
      // every call, so nothing depends on values left over from an earlier item in the same batch.
      @Override
      public void bind(SupportSQLiteStatement stmt, NotificationItem value) {
        // Id and user id are bound as plain numbers with no null branch, so these two columns are
        // never NULL when written from here. An unset id of 0 is stored as 0.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getUserId());
        // Strings all follow one pattern: null goes through bindNull and any other value through
        // bindString. A missing value is stored as NULL and read back as null by getString in
        // getAll. An empty string stays an empty string and is not turned into NULL.
        final String _tmp_1 = value.getGroupId();
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        // Booleans are stored as 1 or 0. getAll reverses this with getInt(...) != 0, so true
        // becomes 1 and comes back as true, and false becomes 0 and comes back as false. The same
        // encoding is used for every flag in every nested record.
        final int _tmp_2 = value.isClicked() ? 1 : 0;
        stmt.bindLong(4, _tmp_2);
        final int _tmp_3 = value.isSeen() ? 1 : 0;
        stmt.bindLong(5, _tmp_3);
        final String _tmp_4 = value.getPackageName();
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_4);
        }
        // type is an integer code stored as it is. Nothing in this DAO checks its range or
        // meaning.
        stmt.bindLong(7, value.getType());
        // The date is passed through DateConverter.toTimestamp first. When that yields null the
        // column gets NULL, otherwise it gets the long timestamp. getAll reverses this with
        // toDate, and the ORDER BY date DESC in getAll sorts on this stored number.
        final Long _tmp_5 = DateConverter.toTimestamp(value.getDate());
        if (_tmp_5 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_5);
        }
        final String _tmp_6 = value.getTitle();
        if (_tmp_6 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_6);
        }
        final String _tmp_7 = value.getMessage();
        if (_tmp_7 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_7);
        }
        final String _tmp_8 = value.getMessageId();
        if (_tmp_8 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_8);
        }
        // Course columns 12–18 are filled from the course only when it is non-null. Id, version
        // and the additional-lessons flag are always bound as numbers, so a stored course always
        // leaves at least three non-NULL columns. That is what lets getAll tell an empty course
        // from a missing one. For example, a course with id 0 and every string null still writes
        // 0, 0 and 0, and it reads back as a Course rather than null.
        final Course _tmpCourse_9 = value.getCourse();
        if (_tmpCourse_9 != null) {
          stmt.bindLong(12, _tmpCourse_9.getId());
          final String _tmp_10 = _tmpCourse_9.getName();
          if (_tmp_10 == null) {
            stmt.bindNull(13);
          } else {
            stmt.bindString(13, _tmp_10);
          }
          stmt.bindLong(14, _tmpCourse_9.getVersion());
          final String _tmp_11 = _tmpCourse_9.getTags();
          if (_tmp_11 == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmp_11);
          }
          final String _tmp_12 = _tmpCourse_9.getLanguage();
          if (_tmp_12 == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmp_12);
          }
          final String _tmp_13 = _tmpCourse_9.getAlias();
          if (_tmp_13 == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmp_13);
          }
          final int _tmp_14 = _tmpCourse_9.hasAdditionalLessons() ? 1 : 0;
          stmt.bindLong(18, _tmp_14);
        } else {
          // No course: all seven course columns become NULL. That is the exact pattern getAll's
          // course test treats as absent.
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
        // Achievement occupies 19–26. Id, points and the unlocked flag always bind numbers, so a
        // stored achievement is never all NULL. Its unlock date can still be NULL by itself, and
        // getAll keeps that as a null date inside a non-null achievement.
        final Achievement _tmpAchievement_15 = value.getAchievement();
        if (_tmpAchievement_15 != null) {
          stmt.bindLong(19, _tmpAchievement_15.getId());
          final String _tmp_16 = _tmpAchievement_15.getTitle();
          if (_tmp_16 == null) {
            stmt.bindNull(20);
          } else {
            stmt.bindString(20, _tmp_16);
          }
          stmt.bindLong(21, _tmpAchievement_15.getPoints());
          final String _tmp_17 = _tmpAchievement_15.getDescription();
          if (_tmp_17 == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmp_17);
          }
          final int _tmp_18 = _tmpAchievement_15.isUnlocked() ? 1 : 0;
          stmt.bindLong(23, _tmp_18);
          final String _tmp_19 = _tmpAchievement_15.getIcon();
          if (_tmp_19 == null) {
            stmt.bindNull(24);
          } else {
            stmt.bindString(24, _tmp_19);
          }
          final String _tmp_20 = _tmpAchievement_15.getColor();
          if (_tmp_20 == null) {
            stmt.bindNull(25);
          } else {
            stmt.bindString(25, _tmp_20);
          }
          // Same converter rule as the notification date. A null result binds NULL at 26 while the
          // other achievement columns keep their values.
          final Long _tmp_21 = DateConverter.toTimestamp(_tmpAchievement_15.getUnlockDate());
          if (_tmp_21 == null) {
            stmt.bindNull(26);
          } else {
            stmt.bindLong(26, _tmp_21);
          }
        } else {
          // Eight NULLs for positions 19–26 mark the achievement as absent for getAll.
          stmt.bindNull(19);
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
        }
        // The contest covers 27–60: its own eight columns at 27–34, then the player block at 35–47
        // and the opponent block at 48–60. Both players use the same 13-field layout. The
        // contest's id, user id, updated flag and course id always bind numbers, so a stored
        // contest reads back as non-null even when both players are missing.
        final Contest _tmpContest_22 = value.getContest();
        if (_tmpContest_22 != null) {
          stmt.bindLong(27, _tmpContest_22.getId());
          stmt.bindLong(28, _tmpContest_22.getUserId());
          // The expire and last-update dates are converted one at a time. Either one can be NULL
          // while the other is set, and getAll checks each with its own isNull.
          final Long _tmp_23 = DateConverter.toTimestamp(_tmpContest_22.getExpireDate());
          if (_tmp_23 == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindLong(29, _tmp_23);
          }
          final Long _tmp_24 = DateConverter.toTimestamp(_tmpContest_22.getLastUpdate());
          if (_tmp_24 == null) {
            stmt.bindNull(30);
          } else {
            stmt.bindLong(30, _tmp_24);
          }
          final int _tmp_25 = _tmpContest_22.isUpdated() ? 1 : 0;
          stmt.bindLong(31, _tmp_25);
          stmt.bindLong(32, _tmpContest_22.getCourseId());
          final String _tmp_26 = _tmpContest_22.getHeaderText();
          if (_tmp_26 == null) {
            stmt.bindNull(33);
          } else {
            stmt.bindString(33, _tmp_26);
          }
          final String _tmp_27 = _tmpContest_22.getName();
          if (_tmp_27 == null) {
            stmt.bindNull(34);
          } else {
            stmt.bindString(34, _tmp_27);
          }
          // The player is optional inside a present contest. When it is missing, only 35–47 become
          // NULL while 27–34 keep the contest's values, and getAll then rebuilds the contest with
          // a null player. A present player always writes score, status, result, reward, id, xp,
          // level and access level as numbers.
          final Player _tmpPlayer_28 = _tmpContest_22.getPlayer();
          if (_tmpPlayer_28 != null) {
            stmt.bindLong(35, _tmpPlayer_28.getScore());
            stmt.bindLong(36, _tmpPlayer_28.getStatus());
            stmt.bindLong(37, _tmpPlayer_28.getResult());
            stmt.bindLong(38, _tmpPlayer_28.getRewardXp());
            stmt.bindLong(39, _tmpPlayer_28.getId());
            stmt.bindLong(40, _tmpPlayer_28.getXp());
            stmt.bindLong(41, _tmpPlayer_28.getLevel());
            final String _tmp_29 = _tmpPlayer_28.getEmail();
            if (_tmp_29 == null) {
              stmt.bindNull(42);
            } else {
              stmt.bindString(42, _tmp_29);
            }
            final String _tmp_30 = _tmpPlayer_28.getName();
            if (_tmp_30 == null) {
              stmt.bindNull(43);
            } else {
              stmt.bindString(43, _tmp_30);
            }
            final String _tmp_31 = _tmpPlayer_28.getAvatarUrl();
            if (_tmp_31 == null) {
              stmt.bindNull(44);
            } else {
              stmt.bindString(44, _tmp_31);
            }
            stmt.bindLong(45, _tmpPlayer_28.getAccessLevel());
            final String _tmp_32 = _tmpPlayer_28.getAlternateName();
            if (_tmp_32 == null) {
              stmt.bindNull(46);
            } else {
              stmt.bindString(46, _tmp_32);
            }
            final String _tmp_33 = _tmpPlayer_28.getBadge();
            if (_tmp_33 == null) {
              stmt.bindNull(47);
            } else {
              stmt.bindString(47, _tmp_33);
            }
          } else {
            // Thirteen NULLs, one for each player column, so getAll's player test finds them all
            // NULL and leaves the player null.
            stmt.bindNull(35);
            stmt.bindNull(36);
            stmt.bindNull(37);
            stmt.bindNull(38);
            stmt.bindNull(39);
            stmt.bindNull(40);
            stmt.bindNull(41);
            stmt.bindNull(42);
            stmt.bindNull(43);
            stmt.bindNull(44);
            stmt.bindNull(45);
            stmt.bindNull(46);
            stmt.bindNull(47);
          }
          // The opponent mirrors the player block, shifted 13 positions: score is at 48 instead of
          // 35, and badge is at 60 instead of 47. A change to the Player layout must be made in
          // both bind blocks, in both NULL branches and in both read blocks in getAll.
          final Player _tmpOpponent_34 = _tmpContest_22.getOpponent();
          if (_tmpOpponent_34 != null) {
            stmt.bindLong(48, _tmpOpponent_34.getScore());
            stmt.bindLong(49, _tmpOpponent_34.getStatus());
            stmt.bindLong(50, _tmpOpponent_34.getResult());
            stmt.bindLong(51, _tmpOpponent_34.getRewardXp());
            stmt.bindLong(52, _tmpOpponent_34.getId());
            stmt.bindLong(53, _tmpOpponent_34.getXp());
            stmt.bindLong(54, _tmpOpponent_34.getLevel());
            final String _tmp_35 = _tmpOpponent_34.getEmail();
            if (_tmp_35 == null) {
              stmt.bindNull(55);
            } else {
              stmt.bindString(55, _tmp_35);
            }
            final String _tmp_36 = _tmpOpponent_34.getName();
            if (_tmp_36 == null) {
              stmt.bindNull(56);
            } else {
              stmt.bindString(56, _tmp_36);
            }
            final String _tmp_37 = _tmpOpponent_34.getAvatarUrl();
            if (_tmp_37 == null) {
              stmt.bindNull(57);
            } else {
              stmt.bindString(57, _tmp_37);
            }
            stmt.bindLong(58, _tmpOpponent_34.getAccessLevel());
            final String _tmp_38 = _tmpOpponent_34.getAlternateName();
            if (_tmp_38 == null) {
              stmt.bindNull(59);
            } else {
              stmt.bindString(59, _tmp_38);
            }
            final String _tmp_39 = _tmpOpponent_34.getBadge();
            if (_tmp_39 == null) {
              stmt.bindNull(60);
            } else {
              stmt.bindString(60, _tmp_39);
            }
          } else {
            stmt.bindNull(48);
            stmt.bindNull(49);
            stmt.bindNull(50);
            stmt.bindNull(51);
            stmt.bindNull(52);
            stmt.bindNull(53);
            stmt.bindNull(54);
            stmt.bindNull(55);
            stmt.bindNull(56);
            stmt.bindNull(57);
            stmt.bindNull(58);
            stmt.bindNull(59);
            stmt.bindNull(60);
          }
        } else {
          // No contest: all 34 positions from 27 to 60 become NULL. This covers the contest's own
          // fields and both player blocks, because the player and opponent branches above are
          // never reached.
          stmt.bindNull(27);
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
          stmt.bindNull(36);
          stmt.bindNull(37);
          stmt.bindNull(38);
          stmt.bindNull(39);
          stmt.bindNull(40);
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
          stmt.bindNull(47);
          stmt.bindNull(48);
          stmt.bindNull(49);
          stmt.bindNull(50);
          stmt.bindNull(51);
          stmt.bindNull(52);
          stmt.bindNull(53);
          stmt.bindNull(54);
          stmt.bindNull(55);
          stmt.bindNull(56);
          stmt.bindNull(57);
          stmt.bindNull(58);
          stmt.bindNull(59);
          stmt.bindNull(60);
        }
        // Post covers 61–92, which is 32 columns. Id, row index, parent id and user id bind first
        // as numbers, so a stored post is never all NULL. Votes, answers, ordering, alignment and
        // the stable id are also written as plain numbers.
        final Post _tmpPost_40 = value.getPost();
        if (_tmpPost_40 != null) {
          stmt.bindLong(61, _tmpPost_40.getId());
          stmt.bindLong(62, _tmpPost_40.getRowIndex());
          stmt.bindLong(63, _tmpPost_40.getParentId());
          stmt.bindLong(64, _tmpPost_40.getUserId());
          final String _tmp_41 = _tmpPost_40.getMessage();
          if (_tmp_41 == null) {
            stmt.bindNull(65);
          } else {
            stmt.bindString(65, _tmp_41);
          }
          final String _tmp_42 = _tmpPost_40.getEditMessage();
          if (_tmp_42 == null) {
            stmt.bindNull(66);
          } else {
            stmt.bindString(66, _tmp_42);
          }
          final String _tmp_43 = _tmpPost_40.getUserName();
          if (_tmp_43 == null) {
            stmt.bindNull(67);
          } else {
            stmt.bindString(67, _tmp_43);
          }
          final String _tmp_44 = _tmpPost_40.getAvatarUrl();
          if (_tmp_44 == null) {
            stmt.bindNull(68);
          } else {
            stmt.bindString(68, _tmp_44);
          }
          stmt.bindLong(69, _tmpPost_40.getXp());
          stmt.bindLong(70, _tmpPost_40.getLevel());
          stmt.bindLong(71, _tmpPost_40.getIndex());
          stmt.bindLong(72, _tmpPost_40.getAccessLevel());
          // The post date is at 73 and the modify date at 88. Each is converted and null-checked
          // separately, so a post that was never edited keeps a NULL modify date alongside a set
          // post date.
          final Long _tmp_45 = DateConverter.toTimestamp(_tmpPost_40.getDate());
          if (_tmp_45 == null) {
            stmt.bindNull(73);
          } else {
            stmt.bindLong(73, _tmp_45);
          }
          final int _tmp_46 = _tmpPost_40.isInEditMode() ? 1 : 0;
          stmt.bindLong(74, _tmp_46);
          final String _tmp_47 = _tmpPost_40.getValidationError();
          if (_tmp_47 == null) {
            stmt.bindNull(75);
          } else {
            stmt.bindString(75, _tmp_47);
          }
          stmt.bindLong(76, _tmpPost_40.getVotes());
          stmt.bindLong(77, _tmpPost_40.getVote());
          final String _tmp_48 = _tmpPost_40.getTitle();
          if (_tmp_48 == null) {
            stmt.bindNull(78);
          } else {
            stmt.bindString(78, _tmp_48);
          }
          final int _tmp_49 = _tmpPost_40.isFollowing() ? 1 : 0;
          stmt.bindLong(79, _tmp_49);
          stmt.bindLong(80, _tmpPost_40.getCourseId());
          stmt.bindLong(81, _tmpPost_40.getAnswers());
          stmt.bindLong(82, _tmpPost_40.getOrdering());
          // The tag list is collapsed into a single string by joinCommaSeparated, and a null
          // result binds NULL. getAll hands the stored text to splitCommaSeparated, so those two
          // converter methods together decide how a tag list looks after storage.
          final String _tmp_50 = StringListConverter.joinCommaSeparated(_tmpPost_40.getTags());
          if (_tmp_50 == null) {
            stmt.bindNull(83);
          } else {
            stmt.bindString(83, _tmp_50);
          }
          final int _tmp_51 = _tmpPost_40.isAccepted() ? 1 : 0;
          stmt.bindLong(84, _tmp_51);
          stmt.bindLong(85, _tmpPost_40.getAlignment());
          stmt.bindLong(86, _tmpPost_40.getStableId());
          // modifyUserId is a boxed Integer, unlike the other ids, so a null is kept as NULL here.
          // getAll checks isNull before reading it and returns null rather than a number, which
          // means a missing modifier is not confused with user id 0.
          final Integer _tmp_52 = _tmpPost_40.getModifyUserId();
          if (_tmp_52 == null) {
            stmt.bindNull(87);
          } else {
            stmt.bindLong(87, _tmp_52);
          }
          final Long _tmp_53 = DateConverter.toTimestamp(_tmpPost_40.getModifyDate());
          if (_tmp_53 == null) {
            stmt.bindNull(88);
          } else {
            stmt.bindLong(88, _tmp_53);
          }
          final String _tmp_54 = _tmpPost_40.getModifyUserName();
          if (_tmp_54 == null) {
            stmt.bindNull(89);
          } else {
            stmt.bindString(89, _tmp_54);
          }
          final String _tmp_55 = _tmpPost_40.getBadge();
          if (_tmp_55 == null) {
            stmt.bindNull(90);
          } else {
            stmt.bindString(90, _tmp_55);
          }
          final int _tmp_56 = _tmpPost_40.isCurrentUser() ? 1 : 0;
          stmt.bindLong(91, _tmp_56);
          stmt.bindLong(92, _tmpPost_40.getViewCount());
        } else {
          // Thirty-two NULLs cover 61–92 when there is no post.
          stmt.bindNull(61);
          stmt.bindNull(62);
          stmt.bindNull(63);
          stmt.bindNull(64);
          stmt.bindNull(65);
          stmt.bindNull(66);
          stmt.bindNull(67);
          stmt.bindNull(68);
          stmt.bindNull(69);
          stmt.bindNull(70);
          stmt.bindNull(71);
          stmt.bindNull(72);
          stmt.bindNull(73);
          stmt.bindNull(74);
          stmt.bindNull(75);
          stmt.bindNull(76);
          stmt.bindNull(77);
          stmt.bindNull(78);
          stmt.bindNull(79);
          stmt.bindNull(80);
          stmt.bindNull(81);
          stmt.bindNull(82);
          stmt.bindNull(83);
          stmt.bindNull(84);
          stmt.bindNull(85);
          stmt.bindNull(86);
          stmt.bindNull(87);
          stmt.bindNull(88);
          stmt.bindNull(89);
          stmt.bindNull(90);
          stmt.bindNull(91);
          stmt.bindNull(92);
        }
        // The main comment, a LessonComment at 93–114. Four LessonComment fields are stored with
        // the same 22-column layout at different starting positions: the comment at 93, the code
        // comment at 172, the user lesson comment at 194 and the user post comment at 271. Reply
        // mode is bound first as 1 or 0, so a stored comment never has all 22 columns NULL.
        final LessonComment _tmpLessonComment_57 = value.getComment();
        if (_tmpLessonComment_57 != null) {
          final int _tmp_58 = _tmpLessonComment_57.inReplyMode() ? 1 : 0;
          stmt.bindLong(93, _tmp_58);
          stmt.bindLong(94, _tmpLessonComment_57.getQuizId());
          stmt.bindLong(95, _tmpLessonComment_57.getType());
          stmt.bindLong(96, _tmpLessonComment_57.getReplies());
          final int _tmp_59 = _tmpLessonComment_57.isForceDown() ? 1 : 0;
          stmt.bindLong(97, _tmp_59);
          stmt.bindLong(98, _tmpLessonComment_57.getVotes());
          stmt.bindLong(99, _tmpLessonComment_57.getVote());
          stmt.bindLong(100, _tmpLessonComment_57.getId());
          stmt.bindLong(101, _tmpLessonComment_57.getParentId());
          stmt.bindLong(102, _tmpLessonComment_57.getUserId());
          final String _tmp_60 = _tmpLessonComment_57.getMessage();
          if (_tmp_60 == null) {
            stmt.bindNull(103);
          } else {
            stmt.bindString(103, _tmp_60);
          }
          final String _tmp_61 = _tmpLessonComment_57.getEditMessage();
          if (_tmp_61 == null) {
            stmt.bindNull(104);
          } else {
            stmt.bindString(104, _tmp_61);
          }
          final String _tmp_62 = _tmpLessonComment_57.getUserName();
          if (_tmp_62 == null) {
            stmt.bindNull(105);
          } else {
            stmt.bindString(105, _tmp_62);
          }
          final String _tmp_63 = _tmpLessonComment_57.getAvatarUrl();
          if (_tmp_63 == null) {
            stmt.bindNull(106);
          } else {
            stmt.bindString(106, _tmp_63);
          }
          final String _tmp_64 = _tmpLessonComment_57.getBadge();
          if (_tmp_64 == null) {
            stmt.bindNull(107);
          } else {
            stmt.bindString(107, _tmp_64);
          }
          stmt.bindLong(108, _tmpLessonComment_57.getXp());
          stmt.bindLong(109, _tmpLessonComment_57.getLevel());
          stmt.bindLong(110, _tmpLessonComment_57.getIndex());
          stmt.bindLong(111, _tmpLessonComment_57.getAccessLevel());
          // The comment date is at 112, after the five strings and four numbers. A null conversion
          // result binds NULL only there.
          final Long _tmp_65 = DateConverter.toTimestamp(_tmpLessonComment_57.getDate());
          if (_tmp_65 == null) {
            stmt.bindNull(112);
          } else {
            stmt.bindLong(112, _tmp_65);
          }
          final int _tmp_66 = _tmpLessonComment_57.isInEditMode() ? 1 : 0;
          stmt.bindLong(113, _tmp_66);
          final String _tmp_67 = _tmpLessonComment_57.getValidationError();
          if (_tmp_67 == null) {
            stmt.bindNull(114);
          } else {
            stmt.bindString(114, _tmp_67);
          }
        } else {
          // Absent comment: 22 NULLs, positions 93 through 114.
          stmt.bindNull(93);
          stmt.bindNull(94);
          stmt.bindNull(95);
          stmt.bindNull(96);
          stmt.bindNull(97);
          stmt.bindNull(98);
          stmt.bindNull(99);
          stmt.bindNull(100);
          stmt.bindNull(101);
          stmt.bindNull(102);
          stmt.bindNull(103);
          stmt.bindNull(104);
          stmt.bindNull(105);
          stmt.bindNull(106);
          stmt.bindNull(107);
          stmt.bindNull(108);
          stmt.bindNull(109);
          stmt.bindNull(110);
          stmt.bindNull(111);
          stmt.bindNull(112);
          stmt.bindNull(113);
          stmt.bindNull(114);
        }
        // Code covers 115–137, which is 23 columns. Id, votes and vote bind as numbers before any
        // string, so a stored code record is never all NULL. Source, CSS and JS text go into
        // separate columns at 121–123, and each is NULL when missing.
        final Code _tmpCode_68 = value.getCode();
        if (_tmpCode_68 != null) {
          stmt.bindLong(115, _tmpCode_68.getId());
          stmt.bindLong(116, _tmpCode_68.getVotes());
          stmt.bindLong(117, _tmpCode_68.getVote());
          final String _tmp_69 = _tmpCode_68.getPublicId();
          if (_tmp_69 == null) {
            stmt.bindNull(118);
          } else {
            stmt.bindString(118, _tmp_69);
          }
          final String _tmp_70 = _tmpCode_68.getName();
          if (_tmp_70 == null) {
            stmt.bindNull(119);
          } else {
            stmt.bindString(119, _tmp_70);
          }
          final String _tmp_71 = _tmpCode_68.getLanguage();
          if (_tmp_71 == null) {
            stmt.bindNull(120);
          } else {
            stmt.bindString(120, _tmp_71);
          }
          final String _tmp_72 = _tmpCode_68.getSourceCode();
          if (_tmp_72 == null) {
            stmt.bindNull(121);
          } else {
            stmt.bindString(121, _tmp_72);
          }
          final String _tmp_73 = _tmpCode_68.getCssCode();
          if (_tmp_73 == null) {
            stmt.bindNull(122);
          } else {
            stmt.bindString(122, _tmp_73);
          }
          final String _tmp_74 = _tmpCode_68.getJsCode();
          if (_tmp_74 == null) {
            stmt.bindNull(123);
          } else {
            stmt.bindString(123, _tmp_74);
          }
          // The created and modified dates are converted separately, at 124 and 125. Either can be
          // NULL while the other holds a timestamp.
          final Long _tmp_75 = DateConverter.toTimestamp(_tmpCode_68.getCreatedDate());
          if (_tmp_75 == null) {
            stmt.bindNull(124);
          } else {
            stmt.bindLong(124, _tmp_75);
          }
          final Long _tmp_76 = DateConverter.toTimestamp(_tmpCode_68.getModifiedDate());
          if (_tmp_76 == null) {
            stmt.bindNull(125);
          } else {
            stmt.bindLong(125, _tmp_76);
          }
          final int _tmp_77 = _tmpCode_68.isPublic() ? 1 : 0;
          stmt.bindLong(126, _tmp_77);
          stmt.bindLong(127, _tmpCode_68.getComments());
          stmt.bindLong(128, _tmpCode_68.getUserId());
          final String _tmp_78 = _tmpCode_68.getUserName();
          if (_tmp_78 == null) {
            stmt.bindNull(129);
          } else {
            stmt.bindString(129, _tmp_78);
          }
          final String _tmp_79 = _tmpCode_68.getAvatarUrl();
          if (_tmp_79 == null) {
            stmt.bindNull(130);
          } else {
            stmt.bindString(130, _tmp_79);
          }
          final String _tmp_80 = _tmpCode_68.getBadge();
          if (_tmp_80 == null) {
            stmt.bindNull(131);
          } else {
            stmt.bindString(131, _tmp_80);
          }
          stmt.bindLong(132, _tmpCode_68.getXp());
          stmt.bindLong(133, _tmpCode_68.getLevel());
          stmt.bindLong(134, _tmpCode_68.getAccessLevel());
          stmt.bindLong(135, _tmpCode_68.getRowIndex());
          final int _tmp_81 = _tmpCode_68.isCurrentUser() ? 1 : 0;
          stmt.bindLong(136, _tmp_81);
          stmt.bindLong(137, _tmpCode_68.getViewCount());
        } else {
          // No code record: 23 NULLs for 115–137.
          stmt.bindNull(115);
          stmt.bindNull(116);
          stmt.bindNull(117);
          stmt.bindNull(118);
          stmt.bindNull(119);
          stmt.bindNull(120);
          stmt.bindNull(121);
          stmt.bindNull(122);
          stmt.bindNull(123);
          stmt.bindNull(124);
          stmt.bindNull(125);
          stmt.bindNull(126);
          stmt.bindNull(127);
          stmt.bindNull(128);
          stmt.bindNull(129);
          stmt.bindNull(130);
          stmt.bindNull(131);
          stmt.bindNull(132);
          stmt.bindNull(133);
          stmt.bindNull(134);
          stmt.bindNull(135);
          stmt.bindNull(136);
          stmt.bindNull(137);
        }
        // User and action user are both User records with the same nine-field layout, at 138–146
        // and 147–155. Id, xp, level and access level always bind numbers, so a stored user always
        // leaves some non-NULL column for getAll to detect.
        final User _tmpUser_82 = value.getUser();
        if (_tmpUser_82 != null) {
          stmt.bindLong(138, _tmpUser_82.getId());
          stmt.bindLong(139, _tmpUser_82.getXp());
          stmt.bindLong(140, _tmpUser_82.getLevel());
          final String _tmp_83 = _tmpUser_82.getEmail();
          if (_tmp_83 == null) {
            stmt.bindNull(141);
          } else {
            stmt.bindString(141, _tmp_83);
          }
          final String _tmp_84 = _tmpUser_82.getName();
          if (_tmp_84 == null) {
            stmt.bindNull(142);
          } else {
            stmt.bindString(142, _tmp_84);
          }
          final String _tmp_85 = _tmpUser_82.getAvatarUrl();
          if (_tmp_85 == null) {
            stmt.bindNull(143);
          } else {
            stmt.bindString(143, _tmp_85);
          }
          stmt.bindLong(144, _tmpUser_82.getAccessLevel());
          final String _tmp_86 = _tmpUser_82.getAlternateName();
          if (_tmp_86 == null) {
            stmt.bindNull(145);
          } else {
            stmt.bindString(145, _tmp_86);
          }
          final String _tmp_87 = _tmpUser_82.getBadge();
          if (_tmp_87 == null) {
            stmt.bindNull(146);
          } else {
            stmt.bindString(146, _tmp_87);
          }
        } else {
          stmt.bindNull(138);
          stmt.bindNull(139);
          stmt.bindNull(140);
          stmt.bindNull(141);
          stmt.bindNull(142);
          stmt.bindNull(143);
          stmt.bindNull(144);
          stmt.bindNull(145);
          stmt.bindNull(146);
        }
        // The action user repeats the user layout nine positions later, using the action_ column
        // prefix instead of user_. The two blocks, their NULL branches and their read blocks in
        // getAll must change together.
        final User _tmpAction_88 = value.getActionUser();
        if (_tmpAction_88 != null) {
          stmt.bindLong(147, _tmpAction_88.getId());
          stmt.bindLong(148, _tmpAction_88.getXp());
          stmt.bindLong(149, _tmpAction_88.getLevel());
          final String _tmp_89 = _tmpAction_88.getEmail();
          if (_tmp_89 == null) {
            stmt.bindNull(150);
          } else {
            stmt.bindString(150, _tmp_89);
          }
          final String _tmp_90 = _tmpAction_88.getName();
          if (_tmp_90 == null) {
            stmt.bindNull(151);
          } else {
            stmt.bindString(151, _tmp_90);
          }
          final String _tmp_91 = _tmpAction_88.getAvatarUrl();
          if (_tmp_91 == null) {
            stmt.bindNull(152);
          } else {
            stmt.bindString(152, _tmp_91);
          }
          stmt.bindLong(153, _tmpAction_88.getAccessLevel());
          final String _tmp_92 = _tmpAction_88.getAlternateName();
          if (_tmp_92 == null) {
            stmt.bindNull(154);
          } else {
            stmt.bindString(154, _tmp_92);
          }
          final String _tmp_93 = _tmpAction_88.getBadge();
          if (_tmp_93 == null) {
            stmt.bindNull(155);
          } else {
            stmt.bindString(155, _tmp_93);
          }
        } else {
          stmt.bindNull(147);
          stmt.bindNull(148);
          stmt.bindNull(149);
          stmt.bindNull(150);
          stmt.bindNull(151);
          stmt.bindNull(152);
          stmt.bindNull(153);
          stmt.bindNull(154);
          stmt.bindNull(155);
        }
        // Challenge covers 156–171. Unlike the other records, its columns have no shared prefix;
        // they have names such as status, quizId, question and tip. User id and level bind numbers
        // first, so a stored challenge is never all NULL.
        final Challenge _tmpChallenge_94 = value.getChallenge();
        if (_tmpChallenge_94 != null) {
          stmt.bindLong(156, _tmpChallenge_94.getUserId());
          stmt.bindLong(157, _tmpChallenge_94.getLevel());
          final Long _tmp_95 = DateConverter.toTimestamp(_tmpChallenge_94.getDate());
          if (_tmp_95 == null) {
            stmt.bindNull(158);
          } else {
            stmt.bindLong(158, _tmp_95);
          }
          stmt.bindLong(159, _tmpChallenge_94.getStatus());
          final String _tmp_96 = _tmpChallenge_94.getLanguage();
          if (_tmp_96 == null) {
            stmt.bindNull(160);
          } else {
            stmt.bindString(160, _tmp_96);
          }
          final String _tmp_97 = _tmpChallenge_94.getName();
          if (_tmp_97 == null) {
            stmt.bindNull(161);
          } else {
            stmt.bindString(161, _tmp_97);
          }
          stmt.bindLong(162, _tmpChallenge_94.getCourseId());
          // The challenge's id is stored in the quizId column at 163, and its type is stored in
          // quizType at 165. getAll reads them back through setId and setType from those same
          // columns, so the pairing holds in both directions.
          stmt.bindLong(163, _tmpChallenge_94.getId());
          final String _tmp_98 = _tmpChallenge_94.getQuestion();
          if (_tmp_98 == null) {
            stmt.bindNull(164);
          } else {
            stmt.bindString(164, _tmp_98);
          }
          stmt.bindLong(165, _tmpChallenge_94.getType());
          final String _tmp_99 = _tmpChallenge_94.getTextContent();
          if (_tmp_99 == null) {
            stmt.bindNull(166);
          } else {
            stmt.bindString(166, _tmp_99);
          }
          final String _tmp_100 = _tmpChallenge_94.getTip();
          if (_tmp_100 == null) {
            stmt.bindNull(167);
          } else {
            stmt.bindString(167, _tmp_100);
          }
          final String _tmp_101 = _tmpChallenge_94.getHint();
          if (_tmp_101 == null) {
            stmt.bindNull(168);
          } else {
            stmt.bindString(168, _tmp_101);
          }
          // Video start and end are bound with bindDouble and read back in getAll with getFloat,
          // so only float precision returns. A value such as 12.5 comes back unchanged.
          stmt.bindDouble(169, _tmpChallenge_94.getVideoStart());
          stmt.bindDouble(170, _tmpChallenge_94.getVideoEnd());
          final String _tmp_102 = _tmpChallenge_94.getLinkedVideoId();
          if (_tmp_102 == null) {
            stmt.bindNull(171);
          } else {
            stmt.bindString(171, _tmp_102);
          }
        } else {
          // Sixteen NULLs cover 156–171 when there is no challenge.
          stmt.bindNull(156);
          stmt.bindNull(157);
          stmt.bindNull(158);
          stmt.bindNull(159);
          stmt.bindNull(160);
          stmt.bindNull(161);
          stmt.bindNull(162);
          stmt.bindNull(163);
          stmt.bindNull(164);
          stmt.bindNull(165);
          stmt.bindNull(166);
          stmt.bindNull(167);
          stmt.bindNull(168);
          stmt.bindNull(169);
          stmt.bindNull(170);
          stmt.bindNull(171);
        }
        // The code comment uses the LessonComment layout at 172–193. Position 93 + k of the main
        // comment corresponds to position 172 + k here, so the message sits at 182 where the main
        // comment's message is at 103.
        final LessonComment _tmpCodeComment_103 = value.getCodeComment();
        if (_tmpCodeComment_103 != null) {
          final int _tmp_104 = _tmpCodeComment_103.inReplyMode() ? 1 : 0;
          stmt.bindLong(172, _tmp_104);
          stmt.bindLong(173, _tmpCodeComment_103.getQuizId());
          stmt.bindLong(174, _tmpCodeComment_103.getType());
          stmt.bindLong(175, _tmpCodeComment_103.getReplies());
          final int _tmp_105 = _tmpCodeComment_103.isForceDown() ? 1 : 0;
          stmt.bindLong(176, _tmp_105);
          stmt.bindLong(177, _tmpCodeComment_103.getVotes());
          stmt.bindLong(178, _tmpCodeComment_103.getVote());
          stmt.bindLong(179, _tmpCodeComment_103.getId());
          stmt.bindLong(180, _tmpCodeComment_103.getParentId());
          stmt.bindLong(181, _tmpCodeComment_103.getUserId());
          final String _tmp_106 = _tmpCodeComment_103.getMessage();
          if (_tmp_106 == null) {
            stmt.bindNull(182);
          } else {
            stmt.bindString(182, _tmp_106);
          }
          final String _tmp_107 = _tmpCodeComment_103.getEditMessage();
          if (_tmp_107 == null) {
            stmt.bindNull(183);
          } else {
            stmt.bindString(183, _tmp_107);
          }
          final String _tmp_108 = _tmpCodeComment_103.getUserName();
          if (_tmp_108 == null) {
            stmt.bindNull(184);
          } else {
            stmt.bindString(184, _tmp_108);
          }
          final String _tmp_109 = _tmpCodeComment_103.getAvatarUrl();
          if (_tmp_109 == null) {
            stmt.bindNull(185);
          } else {
            stmt.bindString(185, _tmp_109);
          }
          final String _tmp_110 = _tmpCodeComment_103.getBadge();
          if (_tmp_110 == null) {
            stmt.bindNull(186);
          } else {
            stmt.bindString(186, _tmp_110);
          }
          stmt.bindLong(187, _tmpCodeComment_103.getXp());
          stmt.bindLong(188, _tmpCodeComment_103.getLevel());
          stmt.bindLong(189, _tmpCodeComment_103.getIndex());
          stmt.bindLong(190, _tmpCodeComment_103.getAccessLevel());
          final Long _tmp_111 = DateConverter.toTimestamp(_tmpCodeComment_103.getDate());
          if (_tmp_111 == null) {
            stmt.bindNull(191);
          } else {
            stmt.bindLong(191, _tmp_111);
          }
          final int _tmp_112 = _tmpCodeComment_103.isInEditMode() ? 1 : 0;
          stmt.bindLong(192, _tmp_112);
          final String _tmp_113 = _tmpCodeComment_103.getValidationError();
          if (_tmp_113 == null) {
            stmt.bindNull(193);
          } else {
            stmt.bindString(193, _tmp_113);
          }
        } else {
          stmt.bindNull(172);
          stmt.bindNull(173);
          stmt.bindNull(174);
          stmt.bindNull(175);
          stmt.bindNull(176);
          stmt.bindNull(177);
          stmt.bindNull(178);
          stmt.bindNull(179);
          stmt.bindNull(180);
          stmt.bindNull(181);
          stmt.bindNull(182);
          stmt.bindNull(183);
          stmt.bindNull(184);
          stmt.bindNull(185);
          stmt.bindNull(186);
          stmt.bindNull(187);
          stmt.bindNull(188);
          stmt.bindNull(189);
          stmt.bindNull(190);
          stmt.bindNull(191);
          stmt.bindNull(192);
          stmt.bindNull(193);
        }
        // The user lesson comment uses the same layout again at 194–215. Its message is at 204,
        // its date at 213 and its validation error at 215.
        final LessonComment _tmpUserLessonComment_114 = value.getUserLessonComment();
        if (_tmpUserLessonComment_114 != null) {
          final int _tmp_115 = _tmpUserLessonComment_114.inReplyMode() ? 1 : 0;
          stmt.bindLong(194, _tmp_115);
          stmt.bindLong(195, _tmpUserLessonComment_114.getQuizId());
          stmt.bindLong(196, _tmpUserLessonComment_114.getType());
          stmt.bindLong(197, _tmpUserLessonComment_114.getReplies());
          final int _tmp_116 = _tmpUserLessonComment_114.isForceDown() ? 1 : 0;
          stmt.bindLong(198, _tmp_116);
          stmt.bindLong(199, _tmpUserLessonComment_114.getVotes());
          stmt.bindLong(200, _tmpUserLessonComment_114.getVote());
          stmt.bindLong(201, _tmpUserLessonComment_114.getId());
          stmt.bindLong(202, _tmpUserLessonComment_114.getParentId());
          stmt.bindLong(203, _tmpUserLessonComment_114.getUserId());
          final String _tmp_117 = _tmpUserLessonComment_114.getMessage();
          if (_tmp_117 == null) {
            stmt.bindNull(204);
          } else {
            stmt.bindString(204, _tmp_117);
          }
          final String _tmp_118 = _tmpUserLessonComment_114.getEditMessage();
          if (_tmp_118 == null) {
            stmt.bindNull(205);
          } else {
            stmt.bindString(205, _tmp_118);
          }
          final String _tmp_119 = _tmpUserLessonComment_114.getUserName();
          if (_tmp_119 == null) {
            stmt.bindNull(206);
          } else {
            stmt.bindString(206, _tmp_119);
          }
          final String _tmp_120 = _tmpUserLessonComment_114.getAvatarUrl();
          if (_tmp_120 == null) {
            stmt.bindNull(207);
          } else {
            stmt.bindString(207, _tmp_120);
          }
          final String _tmp_121 = _tmpUserLessonComment_114.getBadge();
          if (_tmp_121 == null) {
            stmt.bindNull(208);
          } else {
            stmt.bindString(208, _tmp_121);
          }
          stmt.bindLong(209, _tmpUserLessonComment_114.getXp());
          stmt.bindLong(210, _tmpUserLessonComment_114.getLevel());
          stmt.bindLong(211, _tmpUserLessonComment_114.getIndex());
          stmt.bindLong(212, _tmpUserLessonComment_114.getAccessLevel());
          final Long _tmp_122 = DateConverter.toTimestamp(_tmpUserLessonComment_114.getDate());
          if (_tmp_122 == null) {
            stmt.bindNull(213);
          } else {
            stmt.bindLong(213, _tmp_122);
          }
          final int _tmp_123 = _tmpUserLessonComment_114.isInEditMode() ? 1 : 0;
          stmt.bindLong(214, _tmp_123);
          final String _tmp_124 = _tmpUserLessonComment_114.getValidationError();
          if (_tmp_124 == null) {
            stmt.bindNull(215);
          } else {
            stmt.bindString(215, _tmp_124);
          }
        } else {
          stmt.bindNull(194);
          stmt.bindNull(195);
          stmt.bindNull(196);
          stmt.bindNull(197);
          stmt.bindNull(198);
          stmt.bindNull(199);
          stmt.bindNull(200);
          stmt.bindNull(201);
          stmt.bindNull(202);
          stmt.bindNull(203);
          stmt.bindNull(204);
          stmt.bindNull(205);
          stmt.bindNull(206);
          stmt.bindNull(207);
          stmt.bindNull(208);
          stmt.bindNull(209);
          stmt.bindNull(210);
          stmt.bindNull(211);
          stmt.bindNull(212);
          stmt.bindNull(213);
          stmt.bindNull(214);
          stmt.bindNull(215);
        }
        // The user lesson covers 216–239 for its own fields plus 240–254 for the next item it
        // points to. Id, ancestor id and user id bind numbers, so a stored user lesson is never
        // all NULL, even without a next item.
        final UserLesson _tmpUserLesson_125 = value.getUserLesson();
        if (_tmpUserLesson_125 != null) {
          stmt.bindLong(216, _tmpUserLesson_125.getId());
          stmt.bindLong(217, _tmpUserLesson_125.getAncestorId());
          stmt.bindLong(218, _tmpUserLesson_125.getUserId());
          final String _tmp_126 = _tmpUserLesson_125.getName();
          if (_tmp_126 == null) {
            stmt.bindNull(219);
          } else {
            stmt.bindString(219, _tmp_126);
          }
          final String _tmp_127 = _tmpUserLesson_125.getContent();
          if (_tmp_127 == null) {
            stmt.bindNull(220);
          } else {
            stmt.bindString(220, _tmp_127);
          }
          stmt.bindLong(221, _tmpUserLesson_125.getStatus());
          stmt.bindLong(222, _tmpUserLesson_125.getType());
          final String _tmp_128 = _tmpUserLesson_125.getLanguage();
          if (_tmp_128 == null) {
            stmt.bindNull(223);
          } else {
            stmt.bindString(223, _tmp_128);
          }
          // The pro flag is at 224 and the bookmarked flag at 233. Both are stored as 1 or 0 like
          // every other boolean here.
          final int _tmp_129 = _tmpUserLesson_125.isPro() ? 1 : 0;
          stmt.bindLong(224, _tmp_129);
          final String _tmp_130 = _tmpUserLesson_125.getIconUrl();
          if (_tmp_130 == null) {
            stmt.bindNull(225);
          } else {
            stmt.bindString(225, _tmp_130);
          }
          final String _tmp_131 = _tmpUserLesson_125.getColor();
          if (_tmp_131 == null) {
            stmt.bindNull(226);
          } else {
            stmt.bindString(226, _tmp_131);
          }
          final String _tmp_132 = _tmpUserLesson_125.getUserName();
          if (_tmp_132 == null) {
            stmt.bindNull(227);
          } else {
            stmt.bindString(227, _tmp_132);
          }
          final String _tmp_133 = _tmpUserLesson_125.getAvatarUrl();
          if (_tmp_133 == null) {
            stmt.bindNull(228);
          } else {
            stmt.bindString(228, _tmp_133);
          }
          final String _tmp_134 = _tmpUserLesson_125.getBadge();
          if (_tmp_134 == null) {
            stmt.bindNull(229);
          } else {
            stmt.bindString(229, _tmp_134);
          }
          stmt.bindLong(230, _tmpUserLesson_125.getLevel());
          stmt.bindLong(231, _tmpUserLesson_125.getXp());
          // The user lesson date at 232 follows the usual rule: NULL when the converter returns
          // null, otherwise the timestamp.
          final Long _tmp_135 = DateConverter.toTimestamp(_tmpUserLesson_125.getDate());
          if (_tmp_135 == null) {
            stmt.bindNull(232);
          } else {
            stmt.bindLong(232, _tmp_135);
          }
          final int _tmp_136 = _tmpUserLesson_125.isBookmarked() ? 1 : 0;
          stmt.bindLong(233, _tmp_136);
          stmt.bindLong(234, _tmpUserLesson_125.getComments());
          stmt.bindLong(235, _tmpUserLesson_125.getViewCount());
          final String _tmp_137 = _tmpUserLesson_125.getUrl();
          if (_tmp_137 == null) {
            stmt.bindNull(236);
          } else {
            stmt.bindString(236, _tmp_137);
          }
          stmt.bindLong(237, _tmpUserLesson_125.getAccessLevel());
          stmt.bindLong(238, _tmpUserLesson_125.getItemType());
          // Parts are turned into JSON text by the shared converter instance, and a null result
          // binds NULL. This is the only column in the row written through an instance converter
          // rather than a static one.
          final String _tmp_138 = __partListConverter.partsToJson(_tmpUserLesson_125.getParts());
          if (_tmp_138 == null) {
            stmt.bindNull(239);
          } else {
            stmt.bindString(239, _tmp_138);
          }
          // The next item is optional inside a present user lesson. When it is missing, only
          // 240–254 become NULL. When it is present, its item id, bookmarked flag, id, item type,
          // type, view count and comment count always bind numbers, so it is never read back as
          // absent.
          final Collection.Item _tmpNext_139 = _tmpUserLesson_125.getNextLesson();
          if (_tmpNext_139 != null) {
            // The next item's date is its first column, at 240. It can be NULL while the rest of
            // the item is present.
            final Long _tmp_140 = DateConverter.toTimestamp(_tmpNext_139.getDate());
            if (_tmp_140 == null) {
              stmt.bindNull(240);
            } else {
              stmt.bindLong(240, _tmp_140);
            }
            stmt.bindLong(241, _tmpNext_139.getItemId());
            final int _tmp_141 = _tmpNext_139.isBookmarked() ? 1 : 0;
            stmt.bindLong(242, _tmp_141);
            stmt.bindLong(243, _tmpNext_139.getId());
            stmt.bindLong(244, _tmpNext_139.getItemType());
            stmt.bindLong(245, _tmpNext_139.getType());
            stmt.bindLong(246, _tmpNext_139.getViewCount());
            stmt.bindLong(247, _tmpNext_139.getComments());
            final String _tmp_142 = _tmpNext_139.getName();
            if (_tmp_142 == null) {
              stmt.bindNull(248);
            } else {
              stmt.bindString(248, _tmp_142);
            }
            final String _tmp_143 = _tmpNext_139.getIconUrl();
            if (_tmp_143 == null) {
              stmt.bindNull(249);
            } else {
              stmt.bindString(249, _tmp_143);
            }
            final String _tmp_144 = _tmpNext_139.getColor();
            if (_tmp_144 == null) {
              stmt.bindNull(250);
            } else {
              stmt.bindString(250, _tmp_144);
            }
            final String _tmp_145 = _tmpNext_139.getLanguage();
            if (_tmp_145 == null) {
              stmt.bindNull(251);
            } else {
              stmt.bindString(251, _tmp_145);
            }
            final String _tmp_146 = _tmpNext_139.getUserName();
            if (_tmp_146 == null) {
              stmt.bindNull(252);
            } else {
              stmt.bindString(252, _tmp_146);
            }
            final String _tmp_147 = _tmpNext_139.getBadge();
            if (_tmp_147 == null) {
              stmt.bindNull(253);
            } else {
              stmt.bindString(253, _tmp_147);
            }
            // Progress is the last next-item column, at 254. It is bound as a double and read back
            // in getAll with getFloat.
            stmt.bindDouble(254, _tmpNext_139.getProgress());
          } else {
            // Fifteen NULLs fill the next-item range 240–254, one per next-item field.
            stmt.bindNull(240);
            stmt.bindNull(241);
            stmt.bindNull(242);
            stmt.bindNull(243);
            stmt.bindNull(244);
            stmt.bindNull(245);
            stmt.bindNull(246);
            stmt.bindNull(247);
            stmt.bindNull(248);
            stmt.bindNull(249);
            stmt.bindNull(250);
            stmt.bindNull(251);
            stmt.bindNull(252);
            stmt.bindNull(253);
            stmt.bindNull(254);
          }
        } else {
          // No user lesson: 39 NULLs cover 216–254. That includes both the lesson's own fields and
          // the next-item fields, because the next-item branch is never reached.
          stmt.bindNull(216);
          stmt.bindNull(217);
          stmt.bindNull(218);
          stmt.bindNull(219);
          stmt.bindNull(220);
          stmt.bindNull(221);
          stmt.bindNull(222);
          stmt.bindNull(223);
          stmt.bindNull(224);
          stmt.bindNull(225);
          stmt.bindNull(226);
          stmt.bindNull(227);
          stmt.bindNull(228);
          stmt.bindNull(229);
          stmt.bindNull(230);
          stmt.bindNull(231);
          stmt.bindNull(232);
          stmt.bindNull(233);
          stmt.bindNull(234);
          stmt.bindNull(235);
          stmt.bindNull(236);
          stmt.bindNull(237);
          stmt.bindNull(238);
          stmt.bindNull(239);
          stmt.bindNull(240);
          stmt.bindNull(241);
          stmt.bindNull(242);
          stmt.bindNull(243);
          stmt.bindNull(244);
          stmt.bindNull(245);
          stmt.bindNull(246);
          stmt.bindNull(247);
          stmt.bindNull(248);
          stmt.bindNull(249);
          stmt.bindNull(250);
          stmt.bindNull(251);
          stmt.bindNull(252);
          stmt.bindNull(253);
          stmt.bindNull(254);
        }
        // The user post covers 255–270, and its id and user id bind numbers first. The video story
        // screen URL, camera URL and id are three separate nullable strings at 266–268.
        final UserPost _tmpUserPost_148 = value.getUserPost();
        if (_tmpUserPost_148 != null) {
          stmt.bindLong(255, _tmpUserPost_148.getId());
          stmt.bindLong(256, _tmpUserPost_148.getUserId());
          final String _tmp_149 = _tmpUserPost_148.getMessage();
          if (_tmp_149 == null) {
            stmt.bindNull(257);
          } else {
            stmt.bindString(257, _tmp_149);
          }
          final String _tmp_150 = _tmpUserPost_148.getImageUrl();
          if (_tmp_150 == null) {
            stmt.bindNull(258);
          } else {
            stmt.bindString(258, _tmp_150);
          }
          // The user post date at 259 can be NULL while the message and image URL are set.
          final Long _tmp_151 = DateConverter.toTimestamp(_tmpUserPost_148.getDate());
          if (_tmp_151 == null) {
            stmt.bindNull(259);
          } else {
            stmt.bindLong(259, _tmp_151);
          }
          final String _tmp_152 = _tmpUserPost_148.getUserName();
          if (_tmp_152 == null) {
            stmt.bindNull(260);
          } else {
            stmt.bindString(260, _tmp_152);
          }
          final String _tmp_153 = _tmpUserPost_148.getAvatarUrl();
          if (_tmp_153 == null) {
            stmt.bindNull(261);
          } else {
            stmt.bindString(261, _tmp_153);
          }
          final String _tmp_154 = _tmpUserPost_148.getBadge();
          if (_tmp_154 == null) {
            stmt.bindNull(262);
          } else {
            stmt.bindString(262, _tmp_154);
          }
          stmt.bindLong(263, _tmpUserPost_148.getVotes());
          stmt.bindLong(264, _tmpUserPost_148.getVote());
          stmt.bindLong(265, _tmpUserPost_148.getComments());
          final String _tmp_155 = _tmpUserPost_148.getVideoStoryScreenUrl();
          if (_tmp_155 == null) {
            stmt.bindNull(266);
          } else {
            stmt.bindString(266, _tmp_155);
          }
          final String _tmp_156 = _tmpUserPost_148.getVideoStoryCameraUrl();
          if (_tmp_156 == null) {
            stmt.bindNull(267);
          } else {
            stmt.bindString(267, _tmp_156);
          }
          final String _tmp_157 = _tmpUserPost_148.getVideoStoryId();
          if (_tmp_157 == null) {
            stmt.bindNull(268);
          } else {
            stmt.bindString(268, _tmp_157);
          }
          // The seen flag of the user post at 269 is separate from the notification's own isSeen
          // at 5. markAllRead only changes the notification's flag.
          final int _tmp_158 = _tmpUserPost_148.isSeen() ? 1 : 0;
          stmt.bindLong(269, _tmp_158);
          stmt.bindLong(270, _tmpUserPost_148.getViewCount());
        } else {
          stmt.bindNull(255);
          stmt.bindNull(256);
          stmt.bindNull(257);
          stmt.bindNull(258);
          stmt.bindNull(259);
          stmt.bindNull(260);
          stmt.bindNull(261);
          stmt.bindNull(262);
          stmt.bindNull(263);
          stmt.bindNull(264);
          stmt.bindNull(265);
          stmt.bindNull(266);
          stmt.bindNull(267);
          stmt.bindNull(268);
          stmt.bindNull(269);
          stmt.bindNull(270);
        }
        // The user post comment is the fourth LessonComment block, at 271–292. Its validation
        // error at 292 is the last bound position and matches the last placeholder in the insert
        // query.
        final LessonComment _tmpUserPostComment_159 = value.getUserPostComment();
        if (_tmpUserPostComment_159 != null) {
          final int _tmp_160 = _tmpUserPostComment_159.inReplyMode() ? 1 : 0;
          stmt.bindLong(271, _tmp_160);
          stmt.bindLong(272, _tmpUserPostComment_159.getQuizId());
          stmt.bindLong(273, _tmpUserPostComment_159.getType());
          stmt.bindLong(274, _tmpUserPostComment_159.getReplies());
          final int _tmp_161 = _tmpUserPostComment_159.isForceDown() ? 1 : 0;
          stmt.bindLong(275, _tmp_161);
          stmt.bindLong(276, _tmpUserPostComment_159.getVotes());
          stmt.bindLong(277, _tmpUserPostComment_159.getVote());
          stmt.bindLong(278, _tmpUserPostComment_159.getId());
          stmt.bindLong(279, _tmpUserPostComment_159.getParentId());
          stmt.bindLong(280, _tmpUserPostComment_159.getUserId());
          final String _tmp_162 = _tmpUserPostComment_159.getMessage();
          if (_tmp_162 == null) {
            stmt.bindNull(281);
          } else {
            stmt.bindString(281, _tmp_162);
          }
          final String _tmp_163 = _tmpUserPostComment_159.getEditMessage();
          if (_tmp_163 == null) {
            stmt.bindNull(282);
          } else {
            stmt.bindString(282, _tmp_163);
          }
          final String _tmp_164 = _tmpUserPostComment_159.getUserName();
          if (_tmp_164 == null) {
            stmt.bindNull(283);
          } else {
            stmt.bindString(283, _tmp_164);
          }
          final String _tmp_165 = _tmpUserPostComment_159.getAvatarUrl();
          if (_tmp_165 == null) {
            stmt.bindNull(284);
          } else {
            stmt.bindString(284, _tmp_165);
          }
          final String _tmp_166 = _tmpUserPostComment_159.getBadge();
          if (_tmp_166 == null) {
            stmt.bindNull(285);
          } else {
            stmt.bindString(285, _tmp_166);
          }
          stmt.bindLong(286, _tmpUserPostComment_159.getXp());
          stmt.bindLong(287, _tmpUserPostComment_159.getLevel());
          stmt.bindLong(288, _tmpUserPostComment_159.getIndex());
          stmt.bindLong(289, _tmpUserPostComment_159.getAccessLevel());
          final Long _tmp_167 = DateConverter.toTimestamp(_tmpUserPostComment_159.getDate());
          if (_tmp_167 == null) {
            stmt.bindNull(290);
          } else {
            stmt.bindLong(290, _tmp_167);
          }
          final int _tmp_168 = _tmpUserPostComment_159.isInEditMode() ? 1 : 0;
          stmt.bindLong(291, _tmp_168);
          final String _tmp_169 = _tmpUserPostComment_159.getValidationError();
          if (_tmp_169 == null) {
            stmt.bindNull(292);
          } else {
            stmt.bindString(292, _tmp_169);
          }
        } else {
          // Twenty-two NULLs close out the row at 271–292 when there is no user post comment.
          stmt.bindNull(271);
          stmt.bindNull(272);
          stmt.bindNull(273);
          stmt.bindNull(274);
          stmt.bindNull(275);
          stmt.bindNull(276);
          stmt.bindNull(277);
          stmt.bindNull(278);
          stmt.bindNull(279);
          stmt.bindNull(280);
          stmt.bindNull(281);
          stmt.bindNull(282);
          stmt.bindNull(283);
          stmt.bindNull(284);
          stmt.bindNull(285);
          stmt.bindNull(286);
          stmt.bindNull(287);
          stmt.bindNull(288);
          stmt.bindNull(289);
          stmt.bindNull(290);
          stmt.bindNull(291);
          stmt.bindNull(292);
        }
      }
    };
    // A clicked notification keeps its row; only the flag changes.
    this.__preparedStmtOfMarkRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Touches only the row whose notificationId equals the bound value. An id with no match
        // changes nothing and raises no error. isSeen is left as it was.
        return "UPDATE NotificationItem SET isClicked = 1 WHERE notificationId = ?";
      }
    };
    // Every stored notification becomes seen and clicked, as after marking all as read.
    this.__preparedStmtOfMarkAllRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row is updated, including rows already read. Running it a
        // second time changes no values.
        return "UPDATE NotificationItem SET isSeen = 1, isClicked = 1";
      }
    };
    // The statement for clearAll is created alongside the others and reused on every call.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row but keeps the table, so later inserts and getCount keep working.
        // getCount returns 0 right after this runs.
        return "DELETE FROM NotificationItem";
      }
    };
  }

  // Inserts the whole list in one transaction. Either every item is written, or, if one fails, the
  // transaction ends without success and none are kept. An empty list runs an empty transaction
  // and writes nothing. An item that clashes with a stored row on the key replaces that row
  // because of INSERT OR REPLACE.
  @Override
  public void insertAll(final List<NotificationItem> items) {
    // Throws if the caller is inside a suspending transaction. This method blocks and must run
    // outside one.
    __db.assertNotSuspendingTransaction();
    // The transaction opens only after the check, so a rejected call leaves no transaction open.
    __db.beginTransaction();
    try {
      // The adapter binds and executes the items one after another, using the bind method above
      // for each.
      __insertionAdapterOfNotificationItem.insert(items);
      // Marks the work for commit. It is reached only when every insert returned without throwing.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on success and on failure. If setTransactionSuccessful was not reached, ending here
      // rolls back every insert made by this call.
      __db.endTransaction();
    }
  }

  // Sets isClicked on the one notification with the given id, inside a transaction of its own.
  @Override
  public void markRead(final int id) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared statement. It must be handed back with release in the finally block below
    // so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRead.acquire();
    int _argIndex = 1;
    // Position 1 is the only placeholder in the markRead query. The int id is widened to long for
    // binding.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // The count of changed rows is discarded, so a caller cannot tell a missing id from a
      // successful update.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, even when the update throws.
      __preparedStmtOfMarkRead.release(_stmt);
    }
  }

  // Sets both isSeen and isClicked on every row with a single statement in a single transaction.
  // With an empty table it changes nothing.
  @Override
  public void markAllRead() {
    __db.assertNotSuspendingTransaction();
    // Nothing is bound because the query has no placeholders.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllRead.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkAllRead.release(_stmt);
    }
  }

  // Deletes all notifications inside one transaction using the pooled DELETE.
  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      // If this throws, the transaction ends without success and no rows are deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  // Newest first. Rows without a date sort last.
  @Override
  public List<NotificationItem> getAll() {
    // Selects every column with *. The rows are then mapped by looking up column names below, so
    // the column order in the table does not matter here, only the names.
    final String _sql = "SELECT * FROM NotificationItem ORDER BY date DESC";
    // Zero is the number of bound arguments, because the query has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query on the database directly. No transaction is opened around the read.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All 292 column positions are looked up once before the loop. getColumnIndexOrThrow throws
      // when a named column is missing, so a column renamed in the table but not here fails at the
      // first getAll call instead of returning wrong data.
      final int _cursorIndexOfNotificationId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationId");
      final int _cursorIndexOfNotificationUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "notificationUserId");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfIsClicked = CursorUtil.getColumnIndexOrThrow(_cursor, "isClicked");
      final int _cursorIndexOfIsSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "isSeen");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
      // These names are the prefixed column names from the insert query. A rename has to be made
      // in both places.
      final int _cursorIndexOfCourseCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "course_courseId");
      final int _cursorIndexOfCourseName = CursorUtil.getColumnIndexOrThrow(_cursor, "course_name");
      final int _cursorIndexOfCourseVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "course_version");
      final int _cursorIndexOfCourseCourseTags = CursorUtil.getColumnIndexOrThrow(_cursor, "course_courseTags");
      final int _cursorIndexOfCourseCourseLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "course_courseLanguage");
      final int _cursorIndexOfCourseAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "course_alias");
      final int _cursorIndexOfCourseHasAdditionalLessons = CursorUtil.getColumnIndexOrThrow(_cursor, "course_hasAdditionalLessons");
      final int _cursorIndexOfAchievementAchievementId = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_achievement_id");
      final int _cursorIndexOfAchievementAchievementTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_achievement_title");
      final int _cursorIndexOfAchievementPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_points");
      final int _cursorIndexOfAchievementDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_description");
      final int _cursorIndexOfAchievementIsUnlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_isUnlocked");
      final int _cursorIndexOfAchievementIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_icon");
      final int _cursorIndexOfAchievementColor = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_color");
      final int _cursorIndexOfAchievementUnlockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_unlockDate");
      final int _cursorIndexOfContestId = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_id");
      final int _cursorIndexOfContestUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_userId");
      final int _cursorIndexOfContestExpireDate = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_expireDate");
      final int _cursorIndexOfContestLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_lastUpdate");
      final int _cursorIndexOfContestIsUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_isUpdated");
      final int _cursorIndexOfContestCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_courseId");
      final int _cursorIndexOfContestHeaderText = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_headerText");
      final int _cursorIndexOfContestName = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_name");
      final int _cursorIndexOfContestPlayerScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_score");
      final int _cursorIndexOfContestPlayerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_status");
      final int _cursorIndexOfContestPlayerResult = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_result");
      final int _cursorIndexOfContestPlayerRewardXp = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_rewardXp");
      final int _cursorIndexOfContestPlayerId = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_id");
      final int _cursorIndexOfContestPlayerXp = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_xp");
      final int _cursorIndexOfContestPlayerLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_level");
      final int _cursorIndexOfContestPlayerEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_email");
      final int _cursorIndexOfContestPlayerName = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_name");
      final int _cursorIndexOfContestPlayerAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_avatarUrl");
      final int _cursorIndexOfContestPlayerAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_accessLevel");
      final int _cursorIndexOfContestPlayerAlternateName = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_alternateName");
      final int _cursorIndexOfContestPlayerBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_player_badge");
      final int _cursorIndexOfContestOpponentScore = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_score");
      final int _cursorIndexOfContestOpponentStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_status");
      final int _cursorIndexOfContestOpponentResult = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_result");
      final int _cursorIndexOfContestOpponentRewardXp = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_rewardXp");
      final int _cursorIndexOfContestOpponentId = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_id");
      final int _cursorIndexOfContestOpponentXp = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_xp");
      final int _cursorIndexOfContestOpponentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_level");
      final int _cursorIndexOfContestOpponentEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_email");
      final int _cursorIndexOfContestOpponentName = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_name");
      final int _cursorIndexOfContestOpponentAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_avatarUrl");
      final int _cursorIndexOfContestOpponentAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_accessLevel");
      final int _cursorIndexOfContestOpponentAlternateName = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_alternateName");
      final int _cursorIndexOfContestOpponentBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "contest_opponent_badge");
      final int _cursorIndexOfPostPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postId");
      final int _cursorIndexOfPostPostRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postRowIndex");
      final int _cursorIndexOfPostParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_parentId");
      final int _cursorIndexOfPostPostUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postUserId");
      final int _cursorIndexOfPostPostMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postMessage");
      final int _cursorIndexOfPostEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "post_editMessage");
      final int _cursorIndexOfPostPostUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postUserName");
      final int _cursorIndexOfPostPostAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postAvatarUrl");
      final int _cursorIndexOfPostPostXp = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postXp");
      final int _cursorIndexOfPostPostLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postLevel");
      final int _cursorIndexOfPostIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "post_index");
      final int _cursorIndexOfPostPostAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postAccessLevel");
      final int _cursorIndexOfPostPostDate = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postDate");
      final int _cursorIndexOfPostInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "post_inEditMode");
      final int _cursorIndexOfPostValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "post_validationError");
      final int _cursorIndexOfPostPostVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postVotes");
      final int _cursorIndexOfPostPostVote = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postVote");
      final int _cursorIndexOfPostPostTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postTitle");
      final int _cursorIndexOfPostIsFollowing = CursorUtil.getColumnIndexOrThrow(_cursor, "post_isFollowing");
      final int _cursorIndexOfPostPostCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postCourseId");
      final int _cursorIndexOfPostAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "post_answers");
      final int _cursorIndexOfPostOrdering = CursorUtil.getColumnIndexOrThrow(_cursor, "post_ordering");
      final int _cursorIndexOfPostTags = CursorUtil.getColumnIndexOrThrow(_cursor, "post_tags");
      final int _cursorIndexOfPostIsAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "post_isAccepted");
      final int _cursorIndexOfPostAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "post_alignment");
      final int _cursorIndexOfPostStableId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_stableId");
      final int _cursorIndexOfPostModifyUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "post_modifyUserId");
      final int _cursorIndexOfPostModifyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "post_modifyDate");
      final int _cursorIndexOfPostModifyUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "post_modifyUserName");
      final int _cursorIndexOfPostPostBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postBadge");
      final int _cursorIndexOfPostPostIsCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postIsCurrentUser");
      final int _cursorIndexOfPostPostViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "post_postViewCount");
      final int _cursorIndexOfLessonCommentReplyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_replyMode");
      final int _cursorIndexOfLessonCommentQuizId = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_quizId");
      final int _cursorIndexOfLessonCommentType = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_type");
      final int _cursorIndexOfLessonCommentReplies = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_replies");
      final int _cursorIndexOfLessonCommentForceDown = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_forceDown");
      final int _cursorIndexOfLessonCommentVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_votes");
      final int _cursorIndexOfLessonCommentVote = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_vote");
      final int _cursorIndexOfLessonCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_id");
      final int _cursorIndexOfLessonCommentParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_parentId");
      final int _cursorIndexOfLessonCommentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_userId");
      final int _cursorIndexOfLessonCommentMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_message");
      final int _cursorIndexOfLessonCommentEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_editMessage");
      final int _cursorIndexOfLessonCommentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_userName");
      final int _cursorIndexOfLessonCommentAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_avatarUrl");
      final int _cursorIndexOfLessonCommentBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_badge");
      final int _cursorIndexOfLessonCommentXp = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_xp");
      final int _cursorIndexOfLessonCommentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_level");
      final int _cursorIndexOfLessonCommentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_index");
      final int _cursorIndexOfLessonCommentAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_accessLevel");
      final int _cursorIndexOfLessonCommentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_date");
      final int _cursorIndexOfLessonCommentInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_inEditMode");
      final int _cursorIndexOfLessonCommentValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "lessonComment_validationError");
      final int _cursorIndexOfCodeCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeId");
      final int _cursorIndexOfCodeVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "code_votes");
      final int _cursorIndexOfCodeVote = CursorUtil.getColumnIndexOrThrow(_cursor, "code_vote");
      final int _cursorIndexOfCodePublicId = CursorUtil.getColumnIndexOrThrow(_cursor, "code_publicId");
      final int _cursorIndexOfCodeCodeName = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeName");
      final int _cursorIndexOfCodeLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "code_language");
      final int _cursorIndexOfCodeSourceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code_sourceCode");
      final int _cursorIndexOfCodeCssCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code_cssCode");
      final int _cursorIndexOfCodeJsCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code_jsCode");
      final int _cursorIndexOfCodeCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "code_createdDate");
      final int _cursorIndexOfCodeModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "code_modifiedDate");
      final int _cursorIndexOfCodeIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "code_isPublic");
      final int _cursorIndexOfCodeComments = CursorUtil.getColumnIndexOrThrow(_cursor, "code_comments");
      final int _cursorIndexOfCodeCodeUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeUserId");
      final int _cursorIndexOfCodeCodeUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeUserName");
      final int _cursorIndexOfCodeAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "code_avatarUrl");
      final int _cursorIndexOfCodeCodeBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeBadge");
      final int _cursorIndexOfCodeXp = CursorUtil.getColumnIndexOrThrow(_cursor, "code_xp");
      final int _cursorIndexOfCodeLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "code_level");
      final int _cursorIndexOfCodeCodeAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeAccessLevel");
      final int _cursorIndexOfCodeCodeRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeRowIndex");
      final int _cursorIndexOfCodeIsCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "code_isCurrentUser");
      final int _cursorIndexOfCodeCodeViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "code_codeViewCount");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfUserXp = CursorUtil.getColumnIndexOrThrow(_cursor, "user_xp");
      final int _cursorIndexOfUserLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "user_level");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "user_email");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfUserAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatarUrl");
      final int _cursorIndexOfUserAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "user_accessLevel");
      final int _cursorIndexOfUserAlternateName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_alternateName");
      final int _cursorIndexOfUserBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "user_badge");
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "action_id");
      final int _cursorIndexOfActionXp = CursorUtil.getColumnIndexOrThrow(_cursor, "action_xp");
      final int _cursorIndexOfActionLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "action_level");
      final int _cursorIndexOfActionEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "action_email");
      final int _cursorIndexOfActionName = CursorUtil.getColumnIndexOrThrow(_cursor, "action_name");
      final int _cursorIndexOfActionAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "action_avatarUrl");
      final int _cursorIndexOfActionAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "action_accessLevel");
      final int _cursorIndexOfActionAlternateName = CursorUtil.getColumnIndexOrThrow(_cursor, "action_alternateName");
      final int _cursorIndexOfActionBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "action_badge");
      // The challenge columns are looked up by their unprefixed names, such as status and quizId,
      // matching the insert query.
      final int _cursorIndexOfChallengeUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "challengeUserId");
      final int _cursorIndexOfChallengeLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "challengeLevel");
      final int _cursorIndexOfChallengeDate = CursorUtil.getColumnIndexOrThrow(_cursor, "challengeDate");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfChallengeLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "challengeLanguage");
      final int _cursorIndexOfChallengeName = CursorUtil.getColumnIndexOrThrow(_cursor, "challengeName");
      final int _cursorIndexOfChallengeCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "challengeCourseId");
      final int _cursorIndexOfQuizId = CursorUtil.getColumnIndexOrThrow(_cursor, "quizId");
      final int _cursorIndexOfQuestion = CursorUtil.getColumnIndexOrThrow(_cursor, "question");
      final int _cursorIndexOfQuizType = CursorUtil.getColumnIndexOrThrow(_cursor, "quizType");
      final int _cursorIndexOfTextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "textContent");
      final int _cursorIndexOfTip = CursorUtil.getColumnIndexOrThrow(_cursor, "tip");
      final int _cursorIndexOfHint = CursorUtil.getColumnIndexOrThrow(_cursor, "hint");
      final int _cursorIndexOfVideoStart = CursorUtil.getColumnIndexOrThrow(_cursor, "videoStart");
      final int _cursorIndexOfVideoEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "videoEnd");
      final int _cursorIndexOfLinkedVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedVideoId");
      final int _cursorIndexOfCodeCommentReplyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_replyMode");
      final int _cursorIndexOfCodeCommentQuizId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_quizId");
      final int _cursorIndexOfCodeCommentType = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_type");
      final int _cursorIndexOfCodeCommentReplies = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_replies");
      final int _cursorIndexOfCodeCommentForceDown = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_forceDown");
      final int _cursorIndexOfCodeCommentVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_votes");
      final int _cursorIndexOfCodeCommentVote = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_vote");
      final int _cursorIndexOfCodeCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_id");
      final int _cursorIndexOfCodeCommentParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_parentId");
      final int _cursorIndexOfCodeCommentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_userId");
      final int _cursorIndexOfCodeCommentMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_message");
      final int _cursorIndexOfCodeCommentEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_editMessage");
      final int _cursorIndexOfCodeCommentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_userName");
      final int _cursorIndexOfCodeCommentAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_avatarUrl");
      final int _cursorIndexOfCodeCommentBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_badge");
      final int _cursorIndexOfCodeCommentXp = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_xp");
      final int _cursorIndexOfCodeCommentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_level");
      final int _cursorIndexOfCodeCommentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_index");
      final int _cursorIndexOfCodeCommentAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_accessLevel");
      final int _cursorIndexOfCodeCommentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_date");
      final int _cursorIndexOfCodeCommentInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_inEditMode");
      final int _cursorIndexOfCodeCommentValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "codeComment_validationError");
      final int _cursorIndexOfUserLessonCommentReplyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_replyMode");
      final int _cursorIndexOfUserLessonCommentQuizId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_quizId");
      final int _cursorIndexOfUserLessonCommentType = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_type");
      final int _cursorIndexOfUserLessonCommentReplies = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_replies");
      final int _cursorIndexOfUserLessonCommentForceDown = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_forceDown");
      final int _cursorIndexOfUserLessonCommentVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_votes");
      final int _cursorIndexOfUserLessonCommentVote = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_vote");
      final int _cursorIndexOfUserLessonCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_id");
      final int _cursorIndexOfUserLessonCommentParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_parentId");
      final int _cursorIndexOfUserLessonCommentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_userId");
      final int _cursorIndexOfUserLessonCommentMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_message");
      final int _cursorIndexOfUserLessonCommentEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_editMessage");
      final int _cursorIndexOfUserLessonCommentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_userName");
      final int _cursorIndexOfUserLessonCommentAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_avatarUrl");
      final int _cursorIndexOfUserLessonCommentBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_badge");
      final int _cursorIndexOfUserLessonCommentXp = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_xp");
      final int _cursorIndexOfUserLessonCommentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_level");
      final int _cursorIndexOfUserLessonCommentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_index");
      final int _cursorIndexOfUserLessonCommentAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_accessLevel");
      final int _cursorIndexOfUserLessonCommentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_date");
      final int _cursorIndexOfUserLessonCommentInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_inEditMode");
      final int _cursorIndexOfUserLessonCommentValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "userLessonComment_validationError");
      final int _cursorIndexOfUserLessonId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_id");
      final int _cursorIndexOfUserLessonAncestorId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_ancestorId");
      final int _cursorIndexOfUserLessonUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_userId");
      final int _cursorIndexOfUserLessonName = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_name");
      final int _cursorIndexOfUserLessonContent = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_content");
      final int _cursorIndexOfUserLessonStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_status");
      final int _cursorIndexOfUserLessonType = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_type");
      final int _cursorIndexOfUserLessonLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_language");
      final int _cursorIndexOfUserLessonIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_isPro");
      final int _cursorIndexOfUserLessonIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_iconUrl");
      final int _cursorIndexOfUserLessonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_color");
      final int _cursorIndexOfUserLessonUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_userName");
      final int _cursorIndexOfUserLessonAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_avatarUrl");
      final int _cursorIndexOfUserLessonBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_badge");
      final int _cursorIndexOfUserLessonLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_level");
      final int _cursorIndexOfUserLessonXp = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_xp");
      final int _cursorIndexOfUserLessonDate = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_date");
      final int _cursorIndexOfUserLessonIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_isBookmarked");
      final int _cursorIndexOfUserLessonComments = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_comments");
      final int _cursorIndexOfUserLessonViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_viewCount");
      final int _cursorIndexOfUserLessonUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_url");
      final int _cursorIndexOfUserLessonAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_accessLevel");
      final int _cursorIndexOfUserLessonItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_itemType");
      final int _cursorIndexOfUserLessonParts = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_parts");
      final int _cursorIndexOfUserLessonNextDate = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_date");
      final int _cursorIndexOfUserLessonNextItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_itemId");
      final int _cursorIndexOfUserLessonNextIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_isBookmarked");
      final int _cursorIndexOfUserLessonNextId = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_id");
      final int _cursorIndexOfUserLessonNextItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_itemType");
      final int _cursorIndexOfUserLessonNextType = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_type");
      final int _cursorIndexOfUserLessonNextViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_viewCount");
      final int _cursorIndexOfUserLessonNextComments = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_comments");
      final int _cursorIndexOfUserLessonNextName = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_name");
      final int _cursorIndexOfUserLessonNextIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_iconUrl");
      final int _cursorIndexOfUserLessonNextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_color");
      final int _cursorIndexOfUserLessonNextLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_language");
      final int _cursorIndexOfUserLessonNextUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_userName");
      final int _cursorIndexOfUserLessonNextBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_badge");
      final int _cursorIndexOfUserLessonNextProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "userLesson_next_progress");
      final int _cursorIndexOfUserPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_id");
      final int _cursorIndexOfUserPostUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_userId");
      final int _cursorIndexOfUserPostMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_message");
      final int _cursorIndexOfUserPostImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_imageUrl");
      final int _cursorIndexOfUserPostDate = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_date");
      final int _cursorIndexOfUserPostUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_userName");
      final int _cursorIndexOfUserPostAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_avatarUrl");
      final int _cursorIndexOfUserPostBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_badge");
      final int _cursorIndexOfUserPostVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_votes");
      final int _cursorIndexOfUserPostVote = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_vote");
      final int _cursorIndexOfUserPostComments = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_comments");
      final int _cursorIndexOfUserPostVideoStoryScreenUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_videoStoryScreenUrl");
      final int _cursorIndexOfUserPostVideoStoryCameraUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_videoStoryCameraUrl");
      final int _cursorIndexOfUserPostVideoStoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_videoStoryId");
      final int _cursorIndexOfUserPostIsSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_isSeen");
      final int _cursorIndexOfUserPostViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "userPost_viewCount");
      final int _cursorIndexOfUserPostCommentReplyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_replyMode");
      final int _cursorIndexOfUserPostCommentQuizId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_quizId");
      final int _cursorIndexOfUserPostCommentType = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_type");
      final int _cursorIndexOfUserPostCommentReplies = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_replies");
      final int _cursorIndexOfUserPostCommentForceDown = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_forceDown");
      final int _cursorIndexOfUserPostCommentVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_votes");
      final int _cursorIndexOfUserPostCommentVote = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_vote");
      final int _cursorIndexOfUserPostCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_id");
      final int _cursorIndexOfUserPostCommentParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_parentId");
      final int _cursorIndexOfUserPostCommentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_userId");
      final int _cursorIndexOfUserPostCommentMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_message");
      final int _cursorIndexOfUserPostCommentEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_editMessage");
      final int _cursorIndexOfUserPostCommentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_userName");
      final int _cursorIndexOfUserPostCommentAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_avatarUrl");
      final int _cursorIndexOfUserPostCommentBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_badge");
      final int _cursorIndexOfUserPostCommentXp = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_xp");
      final int _cursorIndexOfUserPostCommentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_level");
      final int _cursorIndexOfUserPostCommentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_index");
      final int _cursorIndexOfUserPostCommentAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_accessLevel");
      final int _cursorIndexOfUserPostCommentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_date");
      final int _cursorIndexOfUserPostCommentInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_inEditMode");
      final int _cursorIndexOfUserPostCommentValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "userPostComment_validationError");
      // Capacity is set from the row count, so the list does not need to grow while it fills.
      final List<NotificationItem> _result = new ArrayList<NotificationItem>(_cursor.getCount());
      // One NotificationItem is built for each row, in the cursor's date order. An empty table
      // gives an empty list, not null.
      while (_cursor.moveToNext()) {
        // The plain fields are copied first. Then each nested record is rebuilt from its own
        // column range, in the same order bind uses.
        final NotificationItem _item = new NotificationItem();
        _item.setId(_cursor.getInt(_cursorIndexOfNotificationId));
        _item.setUserId(_cursor.getInt(_cursorIndexOfNotificationUserId));
        _item.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
        // Any non-zero value counts as true. bind only ever writes 1 or 0.
        _item.setClicked(_cursor.getInt(_cursorIndexOfIsClicked) != 0);
        _item.setSeen(_cursor.getInt(_cursorIndexOfIsSeen) != 0);
        _item.setPackageName(_cursor.getString(_cursorIndexOfPackageName));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        // isNull is checked before getLong so that a NULL date becomes a null Long for toDate
        // instead of being read as a number.
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _item.setDate(DateConverter.toDate(_tmp_1));
        _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
        _item.setMessage(_cursor.getString(_cursorIndexOfMessage));
        _item.setMessageId(_cursor.getString(_cursorIndexOfMessageId));
        // A course is built only if at least one of its seven columns is non-NULL. bind writes
        // numbers for id, version and the additional-lessons flag whenever a course exists, so a
        // stored course always passes this test. A null course wrote seven NULLs and comes back
        // null.
        final Course _tmpCourse_2;
        if (!(_cursor.isNull(_cursorIndexOfCourseCourseId) && _cursor.isNull(_cursorIndexOfCourseName) && _cursor.isNull(_cursorIndexOfCourseVersion) && _cursor.isNull(_cursorIndexOfCourseCourseTags) && _cursor.isNull(_cursorIndexOfCourseCourseLanguage) && _cursor.isNull(_cursorIndexOfCourseAlias) && _cursor.isNull(_cursorIndexOfCourseHasAdditionalLessons))) {
          _tmpCourse_2 = new Course();
          _tmpCourse_2.setId(_cursor.getInt(_cursorIndexOfCourseCourseId));
          _tmpCourse_2.setName(_cursor.getString(_cursorIndexOfCourseName));
          _tmpCourse_2.setVersion(_cursor.getInt(_cursorIndexOfCourseVersion));
          _tmpCourse_2.setTags(_cursor.getString(_cursorIndexOfCourseCourseTags));
          _tmpCourse_2.setLanguage(_cursor.getString(_cursorIndexOfCourseCourseLanguage));
          _tmpCourse_2.setAlias(_cursor.getString(_cursorIndexOfCourseAlias));
          _tmpCourse_2.setHasAdditionalLessons(_cursor.getInt(_cursorIndexOfCourseHasAdditionalLessons) != 0);
        } else {
          _tmpCourse_2 = null;
        }
        // The course is assigned to the field directly, while the other records are set through
        // setters.
        _item.course = _tmpCourse_2;
        // The same all-NULL test is applied to the eight achievement columns. The unlock date
        // inside gets its own isNull check, so a present achievement can carry a null unlock date.
        final Achievement _tmpAchievement_3;
        if (!(_cursor.isNull(_cursorIndexOfAchievementAchievementId) && _cursor.isNull(_cursorIndexOfAchievementAchievementTitle) && _cursor.isNull(_cursorIndexOfAchievementPoints) && _cursor.isNull(_cursorIndexOfAchievementDescription) && _cursor.isNull(_cursorIndexOfAchievementIsUnlocked) && _cursor.isNull(_cursorIndexOfAchievementIcon) && _cursor.isNull(_cursorIndexOfAchievementColor) && _cursor.isNull(_cursorIndexOfAchievementUnlockDate))) {
          _tmpAchievement_3 = new Achievement();
          _tmpAchievement_3.setId(_cursor.getInt(_cursorIndexOfAchievementAchievementId));
          _tmpAchievement_3.setTitle(_cursor.getString(_cursorIndexOfAchievementAchievementTitle));
          _tmpAchievement_3.setPoints(_cursor.getInt(_cursorIndexOfAchievementPoints));
          _tmpAchievement_3.setDescription(_cursor.getString(_cursorIndexOfAchievementDescription));
          _tmpAchievement_3.setUnlocked(_cursor.getInt(_cursorIndexOfAchievementIsUnlocked) != 0);
          _tmpAchievement_3.setIcon(_cursor.getString(_cursorIndexOfAchievementIcon));
          _tmpAchievement_3.setColor(_cursor.getString(_cursorIndexOfAchievementColor));
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfAchievementUnlockDate)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfAchievementUnlockDate);
          }
          _tmpAchievement_3.setUnlockDate(DateConverter.toDate(_tmp_4));
        } else {
          _tmpAchievement_3 = null;
        }
        _item.setAchievement(_tmpAchievement_3);
        // The contest test spans all 34 columns, the contest's own and both players'. A contest
        // written by bind always has a non-NULL contest_id, so the contest is rebuilt even when
        // both players are absent.
        final Contest _tmpContest_5;
        if (!(_cursor.isNull(_cursorIndexOfContestId) && _cursor.isNull(_cursorIndexOfContestUserId) && _cursor.isNull(_cursorIndexOfContestExpireDate) && _cursor.isNull(_cursorIndexOfContestLastUpdate) && _cursor.isNull(_cursorIndexOfContestIsUpdated) && _cursor.isNull(_cursorIndexOfContestCourseId) && _cursor.isNull(_cursorIndexOfContestHeaderText) && _cursor.isNull(_cursorIndexOfContestName) && _cursor.isNull(_cursorIndexOfContestPlayerScore) && _cursor.isNull(_cursorIndexOfContestPlayerStatus) && _cursor.isNull(_cursorIndexOfContestPlayerResult) && _cursor.isNull(_cursorIndexOfContestPlayerRewardXp) && _cursor.isNull(_cursorIndexOfContestPlayerId) && _cursor.isNull(_cursorIndexOfContestPlayerXp) && _cursor.isNull(_cursorIndexOfContestPlayerLevel) && _cursor.isNull(_cursorIndexOfContestPlayerEmail) && _cursor.isNull(_cursorIndexOfContestPlayerName) && _cursor.isNull(_cursorIndexOfContestPlayerAvatarUrl) && _cursor.isNull(_cursorIndexOfContestPlayerAccessLevel) && _cursor.isNull(_cursorIndexOfContestPlayerAlternateName) && _cursor.isNull(_cursorIndexOfContestPlayerBadge) && _cursor.isNull(_cursorIndexOfContestOpponentScore) && _cursor.isNull(_cursorIndexOfContestOpponentStatus) && _cursor.isNull(_cursorIndexOfContestOpponentResult) && _cursor.isNull(_cursorIndexOfContestOpponentRewardXp) && _cursor.isNull(_cursorIndexOfContestOpponentId) && _cursor.isNull(_cursorIndexOfContestOpponentXp) && _cursor.isNull(_cursorIndexOfContestOpponentLevel) && _cursor.isNull(_cursorIndexOfContestOpponentEmail) && _cursor.isNull(_cursorIndexOfContestOpponentName) && _cursor.isNull(_cursorIndexOfContestOpponentAvatarUrl) && _cursor.isNull(_cursorIndexOfContestOpponentAccessLevel) && _cursor.isNull(_cursorIndexOfContestOpponentAlternateName) && _cursor.isNull(_cursorIndexOfContestOpponentBadge))) {
          _tmpContest_5 = new Contest();
          _tmpContest_5.setId(_cursor.getInt(_cursorIndexOfContestId));
          _tmpContest_5.setUserId(_cursor.getInt(_cursorIndexOfContestUserId));
          final Long _tmp_6;
          if (_cursor.isNull(_cursorIndexOfContestExpireDate)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getLong(_cursorIndexOfContestExpireDate);
          }
          _tmpContest_5.setExpireDate(DateConverter.toDate(_tmp_6));
          final Long _tmp_7;
          if (_cursor.isNull(_cursorIndexOfContestLastUpdate)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _cursor.getLong(_cursorIndexOfContestLastUpdate);
          }
          _tmpContest_5.setLastUpdate(DateConverter.toDate(_tmp_7));
          // The updated flag is rebuilt from 1 or 0 like the other booleans. The course id and
          // name follow as plain reads.
          _tmpContest_5.setIsUpdated(_cursor.getInt(_cursorIndexOfContestIsUpdated) != 0);
          _tmpContest_5.setCourseId(_cursor.getInt(_cursorIndexOfContestCourseId));
          _tmpContest_5.setHeaderText(_cursor.getString(_cursorIndexOfContestHeaderText));
          _tmpContest_5.setName(_cursor.getString(_cursorIndexOfContestName));
          // Inside a rebuilt contest, the player gets its own test over just its 13 columns. A
          // contest stored with a null player therefore comes back with a null player rather than
          // an empty Player.
          final Player _tmpPlayer_8;
          if (!(_cursor.isNull(_cursorIndexOfContestPlayerScore) && _cursor.isNull(_cursorIndexOfContestPlayerStatus) && _cursor.isNull(_cursorIndexOfContestPlayerResult) && _cursor.isNull(_cursorIndexOfContestPlayerRewardXp) && _cursor.isNull(_cursorIndexOfContestPlayerId) && _cursor.isNull(_cursorIndexOfContestPlayerXp) && _cursor.isNull(_cursorIndexOfContestPlayerLevel) && _cursor.isNull(_cursorIndexOfContestPlayerEmail) && _cursor.isNull(_cursorIndexOfContestPlayerName) && _cursor.isNull(_cursorIndexOfContestPlayerAvatarUrl) && _cursor.isNull(_cursorIndexOfContestPlayerAccessLevel) && _cursor.isNull(_cursorIndexOfContestPlayerAlternateName) && _cursor.isNull(_cursorIndexOfContestPlayerBadge))) {
            _tmpPlayer_8 = new Player();
            _tmpPlayer_8.setScore(_cursor.getInt(_cursorIndexOfContestPlayerScore));
            _tmpPlayer_8.setStatus(_cursor.getInt(_cursorIndexOfContestPlayerStatus));
            _tmpPlayer_8.setResult(_cursor.getInt(_cursorIndexOfContestPlayerResult));
            _tmpPlayer_8.setRewardXp(_cursor.getInt(_cursorIndexOfContestPlayerRewardXp));
            _tmpPlayer_8.setId(_cursor.getInt(_cursorIndexOfContestPlayerId));
            _tmpPlayer_8.setXp(_cursor.getInt(_cursorIndexOfContestPlayerXp));
            _tmpPlayer_8.setLevel(_cursor.getInt(_cursorIndexOfContestPlayerLevel));
            _tmpPlayer_8.setEmail(_cursor.getString(_cursorIndexOfContestPlayerEmail));
            _tmpPlayer_8.setName(_cursor.getString(_cursorIndexOfContestPlayerName));
            _tmpPlayer_8.setAvatarUrl(_cursor.getString(_cursorIndexOfContestPlayerAvatarUrl));
            _tmpPlayer_8.setAccessLevel(_cursor.getInt(_cursorIndexOfContestPlayerAccessLevel));
            _tmpPlayer_8.setAlternateName(_cursor.getString(_cursorIndexOfContestPlayerAlternateName));
            _tmpPlayer_8.setBadge(_cursor.getString(_cursorIndexOfContestPlayerBadge));
          } else {
            _tmpPlayer_8 = null;
          }
          _tmpContest_5.setPlayer(_tmpPlayer_8);
          // The opponent test repeats the player test on the opponent's 13 columns. A contest can
          // come back with a player and no opponent, or the other way round.
          final Player _tmpOpponent_9;
          if (!(_cursor.isNull(_cursorIndexOfContestOpponentScore) && _cursor.isNull(_cursorIndexOfContestOpponentStatus) && _cursor.isNull(_cursorIndexOfContestOpponentResult) && _cursor.isNull(_cursorIndexOfContestOpponentRewardXp) && _cursor.isNull(_cursorIndexOfContestOpponentId) && _cursor.isNull(_cursorIndexOfContestOpponentXp) && _cursor.isNull(_cursorIndexOfContestOpponentLevel) && _cursor.isNull(_cursorIndexOfContestOpponentEmail) && _cursor.isNull(_cursorIndexOfContestOpponentName) && _cursor.isNull(_cursorIndexOfContestOpponentAvatarUrl) && _cursor.isNull(_cursorIndexOfContestOpponentAccessLevel) && _cursor.isNull(_cursorIndexOfContestOpponentAlternateName) && _cursor.isNull(_cursorIndexOfContestOpponentBadge))) {
            _tmpOpponent_9 = new Player();
            _tmpOpponent_9.setScore(_cursor.getInt(_cursorIndexOfContestOpponentScore));
            _tmpOpponent_9.setStatus(_cursor.getInt(_cursorIndexOfContestOpponentStatus));
            _tmpOpponent_9.setResult(_cursor.getInt(_cursorIndexOfContestOpponentResult));
            _tmpOpponent_9.setRewardXp(_cursor.getInt(_cursorIndexOfContestOpponentRewardXp));
            _tmpOpponent_9.setId(_cursor.getInt(_cursorIndexOfContestOpponentId));
            _tmpOpponent_9.setXp(_cursor.getInt(_cursorIndexOfContestOpponentXp));
            _tmpOpponent_9.setLevel(_cursor.getInt(_cursorIndexOfContestOpponentLevel));
            _tmpOpponent_9.setEmail(_cursor.getString(_cursorIndexOfContestOpponentEmail));
            _tmpOpponent_9.setName(_cursor.getString(_cursorIndexOfContestOpponentName));
            _tmpOpponent_9.setAvatarUrl(_cursor.getString(_cursorIndexOfContestOpponentAvatarUrl));
            _tmpOpponent_9.setAccessLevel(_cursor.getInt(_cursorIndexOfContestOpponentAccessLevel));
            _tmpOpponent_9.setAlternateName(_cursor.getString(_cursorIndexOfContestOpponentAlternateName));
            _tmpOpponent_9.setBadge(_cursor.getString(_cursorIndexOfContestOpponentBadge));
          } else {
            _tmpOpponent_9 = null;
          }
          _tmpContest_5.setOpponent(_tmpOpponent_9);
        } else {
          _tmpContest_5 = null;
        }
        _item.contest = _tmpContest_5;
        // The post test covers all 32 post columns. A post written by bind always has a non-NULL
        // post_postId, so the whole test comes out all NULL only for a stored null post.
        final Post _tmpPost_10;
        if (!(_cursor.isNull(_cursorIndexOfPostPostId) && _cursor.isNull(_cursorIndexOfPostPostRowIndex) && _cursor.isNull(_cursorIndexOfPostParentId) && _cursor.isNull(_cursorIndexOfPostPostUserId) && _cursor.isNull(_cursorIndexOfPostPostMessage) && _cursor.isNull(_cursorIndexOfPostEditMessage) && _cursor.isNull(_cursorIndexOfPostPostUserName) && _cursor.isNull(_cursorIndexOfPostPostAvatarUrl) && _cursor.isNull(_cursorIndexOfPostPostXp) && _cursor.isNull(_cursorIndexOfPostPostLevel) && _cursor.isNull(_cursorIndexOfPostIndex) && _cursor.isNull(_cursorIndexOfPostPostAccessLevel) && _cursor.isNull(_cursorIndexOfPostPostDate) && _cursor.isNull(_cursorIndexOfPostInEditMode) && _cursor.isNull(_cursorIndexOfPostValidationError) && _cursor.isNull(_cursorIndexOfPostPostVotes) && _cursor.isNull(_cursorIndexOfPostPostVote) && _cursor.isNull(_cursorIndexOfPostPostTitle) && _cursor.isNull(_cursorIndexOfPostIsFollowing) && _cursor.isNull(_cursorIndexOfPostPostCourseId) && _cursor.isNull(_cursorIndexOfPostAnswers) && _cursor.isNull(_cursorIndexOfPostOrdering) && _cursor.isNull(_cursorIndexOfPostTags) && _cursor.isNull(_cursorIndexOfPostIsAccepted) && _cursor.isNull(_cursorIndexOfPostAlignment) && _cursor.isNull(_cursorIndexOfPostStableId) && _cursor.isNull(_cursorIndexOfPostModifyUserId) && _cursor.isNull(_cursorIndexOfPostModifyDate) && _cursor.isNull(_cursorIndexOfPostModifyUserName) && _cursor.isNull(_cursorIndexOfPostPostBadge) && _cursor.isNull(_cursorIndexOfPostPostIsCurrentUser) && _cursor.isNull(_cursorIndexOfPostPostViewCount))) {
          _tmpPost_10 = new Post();
          _tmpPost_10.setId(_cursor.getInt(_cursorIndexOfPostPostId));
          _tmpPost_10.setRowIndex(_cursor.getInt(_cursorIndexOfPostPostRowIndex));
          _tmpPost_10.setParentId(_cursor.getInt(_cursorIndexOfPostParentId));
          _tmpPost_10.setUserId(_cursor.getInt(_cursorIndexOfPostPostUserId));
          _tmpPost_10.setMessage(_cursor.getString(_cursorIndexOfPostPostMessage));
          _tmpPost_10.setEditMessage(_cursor.getString(_cursorIndexOfPostEditMessage));
          _tmpPost_10.setUserName(_cursor.getString(_cursorIndexOfPostPostUserName));
          _tmpPost_10.setAvatarUrl(_cursor.getString(_cursorIndexOfPostPostAvatarUrl));
          _tmpPost_10.setXp(_cursor.getInt(_cursorIndexOfPostPostXp));
          _tmpPost_10.setLevel(_cursor.getInt(_cursorIndexOfPostPostLevel));
          _tmpPost_10.setIndex(_cursor.getInt(_cursorIndexOfPostIndex));
          _tmpPost_10.setAccessLevel(_cursor.getInt(_cursorIndexOfPostPostAccessLevel));
          final Long _tmp_11;
          if (_cursor.isNull(_cursorIndexOfPostPostDate)) {
            _tmp_11 = null;
          } else {
            _tmp_11 = _cursor.getLong(_cursorIndexOfPostPostDate);
          }
          _tmpPost_10.setDate(DateConverter.toDate(_tmp_11));
          _tmpPost_10.setInEditMode(_cursor.getInt(_cursorIndexOfPostInEditMode) != 0);
          _tmpPost_10.setValidationError(_cursor.getString(_cursorIndexOfPostValidationError));
          _tmpPost_10.setVotes(_cursor.getInt(_cursorIndexOfPostPostVotes));
          _tmpPost_10.setVote(_cursor.getInt(_cursorIndexOfPostPostVote));
          _tmpPost_10.setTitle(_cursor.getString(_cursorIndexOfPostPostTitle));
          _tmpPost_10.setFollowing(_cursor.getInt(_cursorIndexOfPostIsFollowing) != 0);
          _tmpPost_10.setCourseId(_cursor.getInt(_cursorIndexOfPostPostCourseId));
          _tmpPost_10.setAnswers(_cursor.getInt(_cursorIndexOfPostAnswers));
          _tmpPost_10.setOrdering(_cursor.getInt(_cursorIndexOfPostOrdering));
          // The stored tag text, or null when the column is NULL, goes to splitCommaSeparated, the
          // counterpart of joinCommaSeparated in bind.
          _tmpPost_10.setTags(StringListConverter.splitCommaSeparated(_cursor.getString(_cursorIndexOfPostTags)));
          _tmpPost_10.setAccepted(_cursor.getInt(_cursorIndexOfPostIsAccepted) != 0);
          _tmpPost_10.setAlignment(_cursor.getInt(_cursorIndexOfPostAlignment));
          _tmpPost_10.setStableId(_cursor.getInt(_cursorIndexOfPostStableId));
          // Kept boxed: a NULL column gives a null Integer, which preserves the null that bind
          // stored.
          final Integer _tmp_12;
          if (_cursor.isNull(_cursorIndexOfPostModifyUserId)) {
            _tmp_12 = null;
          } else {
            _tmp_12 = _cursor.getInt(_cursorIndexOfPostModifyUserId);
          }
          _tmpPost_10.setModifyUserId(_tmp_12);
          final Long _tmp_13;
          if (_cursor.isNull(_cursorIndexOfPostModifyDate)) {
            _tmp_13 = null;
          } else {
            _tmp_13 = _cursor.getLong(_cursorIndexOfPostModifyDate);
          }
          _tmpPost_10.setModifyDate(DateConverter.toDate(_tmp_13));
          _tmpPost_10.setModifyUserName(_cursor.getString(_cursorIndexOfPostModifyUserName));
          _tmpPost_10.setBadge(_cursor.getString(_cursorIndexOfPostPostBadge));
          _tmpPost_10.setCurrentUser(_cursor.getInt(_cursorIndexOfPostPostIsCurrentUser) != 0);
          _tmpPost_10.setViewCount(_cursor.getInt(_cursorIndexOfPostPostViewCount));
        } else {
          _tmpPost_10 = null;
        }
        _item.setPost(_tmpPost_10);
        // The four LessonComment blocks below all use the same 22-column test and the same setter
        // order. They differ only in the column prefix: lessonComment_, codeComment_,
        // userLessonComment_ and userPostComment_.
        final LessonComment _tmpLessonComment_14;
        if (!(_cursor.isNull(_cursorIndexOfLessonCommentReplyMode) && _cursor.isNull(_cursorIndexOfLessonCommentQuizId) && _cursor.isNull(_cursorIndexOfLessonCommentType) && _cursor.isNull(_cursorIndexOfLessonCommentReplies) && _cursor.isNull(_cursorIndexOfLessonCommentForceDown) && _cursor.isNull(_cursorIndexOfLessonCommentVotes) && _cursor.isNull(_cursorIndexOfLessonCommentVote) && _cursor.isNull(_cursorIndexOfLessonCommentId) && _cursor.isNull(_cursorIndexOfLessonCommentParentId) && _cursor.isNull(_cursorIndexOfLessonCommentUserId) && _cursor.isNull(_cursorIndexOfLessonCommentMessage) && _cursor.isNull(_cursorIndexOfLessonCommentEditMessage) && _cursor.isNull(_cursorIndexOfLessonCommentUserName) && _cursor.isNull(_cursorIndexOfLessonCommentAvatarUrl) && _cursor.isNull(_cursorIndexOfLessonCommentBadge) && _cursor.isNull(_cursorIndexOfLessonCommentXp) && _cursor.isNull(_cursorIndexOfLessonCommentLevel) && _cursor.isNull(_cursorIndexOfLessonCommentIndex) && _cursor.isNull(_cursorIndexOfLessonCommentAccessLevel) && _cursor.isNull(_cursorIndexOfLessonCommentDate) && _cursor.isNull(_cursorIndexOfLessonCommentInEditMode) && _cursor.isNull(_cursorIndexOfLessonCommentValidationError))) {
          _tmpLessonComment_14 = new LessonComment();
          _tmpLessonComment_14.setReplyMode(_cursor.getInt(_cursorIndexOfLessonCommentReplyMode) != 0);
          _tmpLessonComment_14.setQuizId(_cursor.getInt(_cursorIndexOfLessonCommentQuizId));
          _tmpLessonComment_14.setType(_cursor.getInt(_cursorIndexOfLessonCommentType));
          _tmpLessonComment_14.setReplies(_cursor.getInt(_cursorIndexOfLessonCommentReplies));
          _tmpLessonComment_14.setForceDown(_cursor.getInt(_cursorIndexOfLessonCommentForceDown) != 0);
          _tmpLessonComment_14.setVotes(_cursor.getInt(_cursorIndexOfLessonCommentVotes));
          _tmpLessonComment_14.setVote(_cursor.getInt(_cursorIndexOfLessonCommentVote));
          _tmpLessonComment_14.setId(_cursor.getInt(_cursorIndexOfLessonCommentId));
          _tmpLessonComment_14.setParentId(_cursor.getInt(_cursorIndexOfLessonCommentParentId));
          _tmpLessonComment_14.setUserId(_cursor.getInt(_cursorIndexOfLessonCommentUserId));
          _tmpLessonComment_14.setMessage(_cursor.getString(_cursorIndexOfLessonCommentMessage));
          _tmpLessonComment_14.setEditMessage(_cursor.getString(_cursorIndexOfLessonCommentEditMessage));
          _tmpLessonComment_14.setUserName(_cursor.getString(_cursorIndexOfLessonCommentUserName));
          _tmpLessonComment_14.setAvatarUrl(_cursor.getString(_cursorIndexOfLessonCommentAvatarUrl));
          _tmpLessonComment_14.setBadge(_cursor.getString(_cursorIndexOfLessonCommentBadge));
          _tmpLessonComment_14.setXp(_cursor.getInt(_cursorIndexOfLessonCommentXp));
          _tmpLessonComment_14.setLevel(_cursor.getInt(_cursorIndexOfLessonCommentLevel));
          _tmpLessonComment_14.setIndex(_cursor.getInt(_cursorIndexOfLessonCommentIndex));
          _tmpLessonComment_14.setAccessLevel(_cursor.getInt(_cursorIndexOfLessonCommentAccessLevel));
          final Long _tmp_15;
          if (_cursor.isNull(_cursorIndexOfLessonCommentDate)) {
            _tmp_15 = null;
          } else {
            _tmp_15 = _cursor.getLong(_cursorIndexOfLessonCommentDate);
          }
          _tmpLessonComment_14.setDate(DateConverter.toDate(_tmp_15));
          _tmpLessonComment_14.setInEditMode(_cursor.getInt(_cursorIndexOfLessonCommentInEditMode) != 0);
          _tmpLessonComment_14.setValidationError(_cursor.getString(_cursorIndexOfLessonCommentValidationError));
        } else {
          _tmpLessonComment_14 = null;
        }
        _item.setComment(_tmpLessonComment_14);
        // The code record is built when any of its 23 columns is non-NULL. Its two dates are each
        // converted after their own isNull check.
        final Code _tmpCode_16;
        if (!(_cursor.isNull(_cursorIndexOfCodeCodeId) && _cursor.isNull(_cursorIndexOfCodeVotes) && _cursor.isNull(_cursorIndexOfCodeVote) && _cursor.isNull(_cursorIndexOfCodePublicId) && _cursor.isNull(_cursorIndexOfCodeCodeName) && _cursor.isNull(_cursorIndexOfCodeLanguage) && _cursor.isNull(_cursorIndexOfCodeSourceCode) && _cursor.isNull(_cursorIndexOfCodeCssCode) && _cursor.isNull(_cursorIndexOfCodeJsCode) && _cursor.isNull(_cursorIndexOfCodeCreatedDate) && _cursor.isNull(_cursorIndexOfCodeModifiedDate) && _cursor.isNull(_cursorIndexOfCodeIsPublic) && _cursor.isNull(_cursorIndexOfCodeComments) && _cursor.isNull(_cursorIndexOfCodeCodeUserId) && _cursor.isNull(_cursorIndexOfCodeCodeUserName) && _cursor.isNull(_cursorIndexOfCodeAvatarUrl) && _cursor.isNull(_cursorIndexOfCodeCodeBadge) && _cursor.isNull(_cursorIndexOfCodeXp) && _cursor.isNull(_cursorIndexOfCodeLevel) && _cursor.isNull(_cursorIndexOfCodeCodeAccessLevel) && _cursor.isNull(_cursorIndexOfCodeCodeRowIndex) && _cursor.isNull(_cursorIndexOfCodeIsCurrentUser) && _cursor.isNull(_cursorIndexOfCodeCodeViewCount))) {
          _tmpCode_16 = new Code();
          _tmpCode_16.setId(_cursor.getInt(_cursorIndexOfCodeCodeId));
          _tmpCode_16.setVotes(_cursor.getInt(_cursorIndexOfCodeVotes));
          _tmpCode_16.setVote(_cursor.getInt(_cursorIndexOfCodeVote));
          _tmpCode_16.setPublicId(_cursor.getString(_cursorIndexOfCodePublicId));
          _tmpCode_16.setName(_cursor.getString(_cursorIndexOfCodeCodeName));
          _tmpCode_16.setLanguage(_cursor.getString(_cursorIndexOfCodeLanguage));
          _tmpCode_16.setSourceCode(_cursor.getString(_cursorIndexOfCodeSourceCode));
          _tmpCode_16.setCssCode(_cursor.getString(_cursorIndexOfCodeCssCode));
          _tmpCode_16.setJsCode(_cursor.getString(_cursorIndexOfCodeJsCode));
          final Long _tmp_17;
          if (_cursor.isNull(_cursorIndexOfCodeCreatedDate)) {
            _tmp_17 = null;
          } else {
            _tmp_17 = _cursor.getLong(_cursorIndexOfCodeCreatedDate);
          }
          _tmpCode_16.setCreatedDate(DateConverter.toDate(_tmp_17));
          final Long _tmp_18;
          if (_cursor.isNull(_cursorIndexOfCodeModifiedDate)) {
            _tmp_18 = null;
          } else {
            _tmp_18 = _cursor.getLong(_cursorIndexOfCodeModifiedDate);
          }
          _tmpCode_16.setModifiedDate(DateConverter.toDate(_tmp_18));
          _tmpCode_16.setPublic(_cursor.getInt(_cursorIndexOfCodeIsPublic) != 0);
          _tmpCode_16.setComments(_cursor.getInt(_cursorIndexOfCodeComments));
          _tmpCode_16.setUserId(_cursor.getInt(_cursorIndexOfCodeCodeUserId));
          _tmpCode_16.setUserName(_cursor.getString(_cursorIndexOfCodeCodeUserName));
          _tmpCode_16.setAvatarUrl(_cursor.getString(_cursorIndexOfCodeAvatarUrl));
          _tmpCode_16.setBadge(_cursor.getString(_cursorIndexOfCodeCodeBadge));
          _tmpCode_16.setXp(_cursor.getInt(_cursorIndexOfCodeXp));
          _tmpCode_16.setLevel(_cursor.getInt(_cursorIndexOfCodeLevel));
          _tmpCode_16.setAccessLevel(_cursor.getInt(_cursorIndexOfCodeCodeAccessLevel));
          _tmpCode_16.setRowIndex(_cursor.getInt(_cursorIndexOfCodeCodeRowIndex));
          _tmpCode_16.setCurrentUser(_cursor.getInt(_cursorIndexOfCodeIsCurrentUser) != 0);
          _tmpCode_16.setViewCount(_cursor.getInt(_cursorIndexOfCodeCodeViewCount));
        } else {
          _tmpCode_16 = null;
        }
        _item.setCode(_tmpCode_16);
        // User and action user are rebuilt with the same nine-column pattern, once with the user_
        // prefix and once with action_. Each is tested separately, so a row can carry either one
        // without the other.
        final User _tmpUser_19;
        if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfUserXp) && _cursor.isNull(_cursorIndexOfUserLevel) && _cursor.isNull(_cursorIndexOfUserEmail) && _cursor.isNull(_cursorIndexOfUserName) && _cursor.isNull(_cursorIndexOfUserAvatarUrl) && _cursor.isNull(_cursorIndexOfUserAccessLevel) && _cursor.isNull(_cursorIndexOfUserAlternateName) && _cursor.isNull(_cursorIndexOfUserBadge))) {
          _tmpUser_19 = new User();
          _tmpUser_19.setId(_cursor.getInt(_cursorIndexOfUserId));
          _tmpUser_19.setXp(_cursor.getInt(_cursorIndexOfUserXp));
          _tmpUser_19.setLevel(_cursor.getInt(_cursorIndexOfUserLevel));
          _tmpUser_19.setEmail(_cursor.getString(_cursorIndexOfUserEmail));
          _tmpUser_19.setName(_cursor.getString(_cursorIndexOfUserName));
          _tmpUser_19.setAvatarUrl(_cursor.getString(_cursorIndexOfUserAvatarUrl));
          _tmpUser_19.setAccessLevel(_cursor.getInt(_cursorIndexOfUserAccessLevel));
          _tmpUser_19.setAlternateName(_cursor.getString(_cursorIndexOfUserAlternateName));
          _tmpUser_19.setBadge(_cursor.getString(_cursorIndexOfUserBadge));
        } else {
          _tmpUser_19 = null;
        }
        _item.setUser(_tmpUser_19);
        final User _tmpAction_20;
        if (!(_cursor.isNull(_cursorIndexOfActionId) && _cursor.isNull(_cursorIndexOfActionXp) && _cursor.isNull(_cursorIndexOfActionLevel) && _cursor.isNull(_cursorIndexOfActionEmail) && _cursor.isNull(_cursorIndexOfActionName) && _cursor.isNull(_cursorIndexOfActionAvatarUrl) && _cursor.isNull(_cursorIndexOfActionAccessLevel) && _cursor.isNull(_cursorIndexOfActionAlternateName) && _cursor.isNull(_cursorIndexOfActionBadge))) {
          _tmpAction_20 = new User();
          _tmpAction_20.setId(_cursor.getInt(_cursorIndexOfActionId));
          _tmpAction_20.setXp(_cursor.getInt(_cursorIndexOfActionXp));
          _tmpAction_20.setLevel(_cursor.getInt(_cursorIndexOfActionLevel));
          _tmpAction_20.setEmail(_cursor.getString(_cursorIndexOfActionEmail));
          _tmpAction_20.setName(_cursor.getString(_cursorIndexOfActionName));
          _tmpAction_20.setAvatarUrl(_cursor.getString(_cursorIndexOfActionAvatarUrl));
          _tmpAction_20.setAccessLevel(_cursor.getInt(_cursorIndexOfActionAccessLevel));
          _tmpAction_20.setAlternateName(_cursor.getString(_cursorIndexOfActionAlternateName));
          _tmpAction_20.setBadge(_cursor.getString(_cursorIndexOfActionBadge));
        } else {
          _tmpAction_20 = null;
        }
        _item.setActionUser(_tmpAction_20);
        // The challenge test checks the unprefixed challenge columns, including quizId, quizType,
        // videoStart and videoEnd.
        final Challenge _tmpChallenge_21;
        if (!(_cursor.isNull(_cursorIndexOfChallengeUserId) && _cursor.isNull(_cursorIndexOfChallengeLevel) && _cursor.isNull(_cursorIndexOfChallengeDate) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfChallengeLanguage) && _cursor.isNull(_cursorIndexOfChallengeName) && _cursor.isNull(_cursorIndexOfChallengeCourseId) && _cursor.isNull(_cursorIndexOfQuizId) && _cursor.isNull(_cursorIndexOfQuestion) && _cursor.isNull(_cursorIndexOfQuizType) && _cursor.isNull(_cursorIndexOfTextContent) && _cursor.isNull(_cursorIndexOfTip) && _cursor.isNull(_cursorIndexOfHint) && _cursor.isNull(_cursorIndexOfVideoStart) && _cursor.isNull(_cursorIndexOfVideoEnd) && _cursor.isNull(_cursorIndexOfLinkedVideoId))) {
          _tmpChallenge_21 = new Challenge();
          _tmpChallenge_21.setUserId(_cursor.getInt(_cursorIndexOfChallengeUserId));
          _tmpChallenge_21.setLevel(_cursor.getInt(_cursorIndexOfChallengeLevel));
          final Long _tmp_22;
          if (_cursor.isNull(_cursorIndexOfChallengeDate)) {
            _tmp_22 = null;
          } else {
            _tmp_22 = _cursor.getLong(_cursorIndexOfChallengeDate);
          }
          _tmpChallenge_21.setDate(DateConverter.toDate(_tmp_22));
          _tmpChallenge_21.setStatus(_cursor.getInt(_cursorIndexOfStatus));
          _tmpChallenge_21.setLanguage(_cursor.getString(_cursorIndexOfChallengeLanguage));
          _tmpChallenge_21.setName(_cursor.getString(_cursorIndexOfChallengeName));
          _tmpChallenge_21.setCourseId(_cursor.getInt(_cursorIndexOfChallengeCourseId));
          // The id comes from quizId, the column where bind stored the challenge's id.
          _tmpChallenge_21.setId(_cursor.getInt(_cursorIndexOfQuizId));
          _tmpChallenge_21.setQuestion(_cursor.getString(_cursorIndexOfQuestion));
          _tmpChallenge_21.setType(_cursor.getInt(_cursorIndexOfQuizType));
          _tmpChallenge_21.setTextContent(_cursor.getString(_cursorIndexOfTextContent));
          _tmpChallenge_21.setTip(_cursor.getString(_cursorIndexOfTip));
          _tmpChallenge_21.setHint(_cursor.getString(_cursorIndexOfHint));
          // getFloat narrows the values that bind stored with bindDouble.
          _tmpChallenge_21.setVideoStart(_cursor.getFloat(_cursorIndexOfVideoStart));
          _tmpChallenge_21.setVideoEnd(_cursor.getFloat(_cursorIndexOfVideoEnd));
          _tmpChallenge_21.setLinkedVideoId(_cursor.getString(_cursorIndexOfLinkedVideoId));
        } else {
          _tmpChallenge_21 = null;
        }
        _item.setChallenge(_tmpChallenge_21);
        // The code comment is built independently of the main comment, so a row can carry both,
        // either one or neither.
        final LessonComment _tmpCodeComment_23;
        if (!(_cursor.isNull(_cursorIndexOfCodeCommentReplyMode) && _cursor.isNull(_cursorIndexOfCodeCommentQuizId) && _cursor.isNull(_cursorIndexOfCodeCommentType) && _cursor.isNull(_cursorIndexOfCodeCommentReplies) && _cursor.isNull(_cursorIndexOfCodeCommentForceDown) && _cursor.isNull(_cursorIndexOfCodeCommentVotes) && _cursor.isNull(_cursorIndexOfCodeCommentVote) && _cursor.isNull(_cursorIndexOfCodeCommentId) && _cursor.isNull(_cursorIndexOfCodeCommentParentId) && _cursor.isNull(_cursorIndexOfCodeCommentUserId) && _cursor.isNull(_cursorIndexOfCodeCommentMessage) && _cursor.isNull(_cursorIndexOfCodeCommentEditMessage) && _cursor.isNull(_cursorIndexOfCodeCommentUserName) && _cursor.isNull(_cursorIndexOfCodeCommentAvatarUrl) && _cursor.isNull(_cursorIndexOfCodeCommentBadge) && _cursor.isNull(_cursorIndexOfCodeCommentXp) && _cursor.isNull(_cursorIndexOfCodeCommentLevel) && _cursor.isNull(_cursorIndexOfCodeCommentIndex) && _cursor.isNull(_cursorIndexOfCodeCommentAccessLevel) && _cursor.isNull(_cursorIndexOfCodeCommentDate) && _cursor.isNull(_cursorIndexOfCodeCommentInEditMode) && _cursor.isNull(_cursorIndexOfCodeCommentValidationError))) {
          _tmpCodeComment_23 = new LessonComment();
          _tmpCodeComment_23.setReplyMode(_cursor.getInt(_cursorIndexOfCodeCommentReplyMode) != 0);
          _tmpCodeComment_23.setQuizId(_cursor.getInt(_cursorIndexOfCodeCommentQuizId));
          _tmpCodeComment_23.setType(_cursor.getInt(_cursorIndexOfCodeCommentType));
          _tmpCodeComment_23.setReplies(_cursor.getInt(_cursorIndexOfCodeCommentReplies));
          _tmpCodeComment_23.setForceDown(_cursor.getInt(_cursorIndexOfCodeCommentForceDown) != 0);
          _tmpCodeComment_23.setVotes(_cursor.getInt(_cursorIndexOfCodeCommentVotes));
          _tmpCodeComment_23.setVote(_cursor.getInt(_cursorIndexOfCodeCommentVote));
          _tmpCodeComment_23.setId(_cursor.getInt(_cursorIndexOfCodeCommentId));
          _tmpCodeComment_23.setParentId(_cursor.getInt(_cursorIndexOfCodeCommentParentId));
          _tmpCodeComment_23.setUserId(_cursor.getInt(_cursorIndexOfCodeCommentUserId));
          _tmpCodeComment_23.setMessage(_cursor.getString(_cursorIndexOfCodeCommentMessage));
          _tmpCodeComment_23.setEditMessage(_cursor.getString(_cursorIndexOfCodeCommentEditMessage));
          _tmpCodeComment_23.setUserName(_cursor.getString(_cursorIndexOfCodeCommentUserName));
          _tmpCodeComment_23.setAvatarUrl(_cursor.getString(_cursorIndexOfCodeCommentAvatarUrl));
          _tmpCodeComment_23.setBadge(_cursor.getString(_cursorIndexOfCodeCommentBadge));
          _tmpCodeComment_23.setXp(_cursor.getInt(_cursorIndexOfCodeCommentXp));
          _tmpCodeComment_23.setLevel(_cursor.getInt(_cursorIndexOfCodeCommentLevel));
          _tmpCodeComment_23.setIndex(_cursor.getInt(_cursorIndexOfCodeCommentIndex));
          _tmpCodeComment_23.setAccessLevel(_cursor.getInt(_cursorIndexOfCodeCommentAccessLevel));
          final Long _tmp_24;
          if (_cursor.isNull(_cursorIndexOfCodeCommentDate)) {
            _tmp_24 = null;
          } else {
            _tmp_24 = _cursor.getLong(_cursorIndexOfCodeCommentDate);
          }
          _tmpCodeComment_23.setDate(DateConverter.toDate(_tmp_24));
          _tmpCodeComment_23.setInEditMode(_cursor.getInt(_cursorIndexOfCodeCommentInEditMode) != 0);
          _tmpCodeComment_23.setValidationError(_cursor.getString(_cursorIndexOfCodeCommentValidationError));
        } else {
          _tmpCodeComment_23 = null;
        }
        _item.setCodeComment(_tmpCodeComment_23);
        // The user lesson comment uses the same pattern with the userLessonComment_ prefix.
        final LessonComment _tmpUserLessonComment_25;
        if (!(_cursor.isNull(_cursorIndexOfUserLessonCommentReplyMode) && _cursor.isNull(_cursorIndexOfUserLessonCommentQuizId) && _cursor.isNull(_cursorIndexOfUserLessonCommentType) && _cursor.isNull(_cursorIndexOfUserLessonCommentReplies) && _cursor.isNull(_cursorIndexOfUserLessonCommentForceDown) && _cursor.isNull(_cursorIndexOfUserLessonCommentVotes) && _cursor.isNull(_cursorIndexOfUserLessonCommentVote) && _cursor.isNull(_cursorIndexOfUserLessonCommentId) && _cursor.isNull(_cursorIndexOfUserLessonCommentParentId) && _cursor.isNull(_cursorIndexOfUserLessonCommentUserId) && _cursor.isNull(_cursorIndexOfUserLessonCommentMessage) && _cursor.isNull(_cursorIndexOfUserLessonCommentEditMessage) && _cursor.isNull(_cursorIndexOfUserLessonCommentUserName) && _cursor.isNull(_cursorIndexOfUserLessonCommentAvatarUrl) && _cursor.isNull(_cursorIndexOfUserLessonCommentBadge) && _cursor.isNull(_cursorIndexOfUserLessonCommentXp) && _cursor.isNull(_cursorIndexOfUserLessonCommentLevel) && _cursor.isNull(_cursorIndexOfUserLessonCommentIndex) && _cursor.isNull(_cursorIndexOfUserLessonCommentAccessLevel) && _cursor.isNull(_cursorIndexOfUserLessonCommentDate) && _cursor.isNull(_cursorIndexOfUserLessonCommentInEditMode) && _cursor.isNull(_cursorIndexOfUserLessonCommentValidationError))) {
          _tmpUserLessonComment_25 = new LessonComment();
          _tmpUserLessonComment_25.setReplyMode(_cursor.getInt(_cursorIndexOfUserLessonCommentReplyMode) != 0);
          _tmpUserLessonComment_25.setQuizId(_cursor.getInt(_cursorIndexOfUserLessonCommentQuizId));
          _tmpUserLessonComment_25.setType(_cursor.getInt(_cursorIndexOfUserLessonCommentType));
          _tmpUserLessonComment_25.setReplies(_cursor.getInt(_cursorIndexOfUserLessonCommentReplies));
          _tmpUserLessonComment_25.setForceDown(_cursor.getInt(_cursorIndexOfUserLessonCommentForceDown) != 0);
          _tmpUserLessonComment_25.setVotes(_cursor.getInt(_cursorIndexOfUserLessonCommentVotes));
          _tmpUserLessonComment_25.setVote(_cursor.getInt(_cursorIndexOfUserLessonCommentVote));
          _tmpUserLessonComment_25.setId(_cursor.getInt(_cursorIndexOfUserLessonCommentId));
          _tmpUserLessonComment_25.setParentId(_cursor.getInt(_cursorIndexOfUserLessonCommentParentId));
          _tmpUserLessonComment_25.setUserId(_cursor.getInt(_cursorIndexOfUserLessonCommentUserId));
          _tmpUserLessonComment_25.setMessage(_cursor.getString(_cursorIndexOfUserLessonCommentMessage));
          _tmpUserLessonComment_25.setEditMessage(_cursor.getString(_cursorIndexOfUserLessonCommentEditMessage));
          _tmpUserLessonComment_25.setUserName(_cursor.getString(_cursorIndexOfUserLessonCommentUserName));
          _tmpUserLessonComment_25.setAvatarUrl(_cursor.getString(_cursorIndexOfUserLessonCommentAvatarUrl));
          _tmpUserLessonComment_25.setBadge(_cursor.getString(_cursorIndexOfUserLessonCommentBadge));
          _tmpUserLessonComment_25.setXp(_cursor.getInt(_cursorIndexOfUserLessonCommentXp));
          _tmpUserLessonComment_25.setLevel(_cursor.getInt(_cursorIndexOfUserLessonCommentLevel));
          _tmpUserLessonComment_25.setIndex(_cursor.getInt(_cursorIndexOfUserLessonCommentIndex));
          _tmpUserLessonComment_25.setAccessLevel(_cursor.getInt(_cursorIndexOfUserLessonCommentAccessLevel));
          final Long _tmp_26;
          if (_cursor.isNull(_cursorIndexOfUserLessonCommentDate)) {
            _tmp_26 = null;
          } else {
            _tmp_26 = _cursor.getLong(_cursorIndexOfUserLessonCommentDate);
          }
          _tmpUserLessonComment_25.setDate(DateConverter.toDate(_tmp_26));
          _tmpUserLessonComment_25.setInEditMode(_cursor.getInt(_cursorIndexOfUserLessonCommentInEditMode) != 0);
          _tmpUserLessonComment_25.setValidationError(_cursor.getString(_cursorIndexOfUserLessonCommentValidationError));
        } else {
          _tmpUserLessonComment_25 = null;
        }
        _item.setUserLessonComment(_tmpUserLessonComment_25);
        // The user lesson test spans 39 columns, including the 15 next-item columns. A present
        // user lesson always has a non-NULL userLesson_id, so it is rebuilt even when no next item
        // was stored.
        final UserLesson _tmpUserLesson_27;
        if (!(_cursor.isNull(_cursorIndexOfUserLessonId) && _cursor.isNull(_cursorIndexOfUserLessonAncestorId) && _cursor.isNull(_cursorIndexOfUserLessonUserId) && _cursor.isNull(_cursorIndexOfUserLessonName) && _cursor.isNull(_cursorIndexOfUserLessonContent) && _cursor.isNull(_cursorIndexOfUserLessonStatus) && _cursor.isNull(_cursorIndexOfUserLessonType) && _cursor.isNull(_cursorIndexOfUserLessonLanguage) && _cursor.isNull(_cursorIndexOfUserLessonIsPro) && _cursor.isNull(_cursorIndexOfUserLessonIconUrl) && _cursor.isNull(_cursorIndexOfUserLessonColor) && _cursor.isNull(_cursorIndexOfUserLessonUserName) && _cursor.isNull(_cursorIndexOfUserLessonAvatarUrl) && _cursor.isNull(_cursorIndexOfUserLessonBadge) && _cursor.isNull(_cursorIndexOfUserLessonLevel) && _cursor.isNull(_cursorIndexOfUserLessonXp) && _cursor.isNull(_cursorIndexOfUserLessonDate) && _cursor.isNull(_cursorIndexOfUserLessonIsBookmarked) && _cursor.isNull(_cursorIndexOfUserLessonComments) && _cursor.isNull(_cursorIndexOfUserLessonViewCount) && _cursor.isNull(_cursorIndexOfUserLessonUrl) && _cursor.isNull(_cursorIndexOfUserLessonAccessLevel) && _cursor.isNull(_cursorIndexOfUserLessonItemType) && _cursor.isNull(_cursorIndexOfUserLessonParts) && _cursor.isNull(_cursorIndexOfUserLessonNextDate) && _cursor.isNull(_cursorIndexOfUserLessonNextItemId) && _cursor.isNull(_cursorIndexOfUserLessonNextIsBookmarked) && _cursor.isNull(_cursorIndexOfUserLessonNextId) && _cursor.isNull(_cursorIndexOfUserLessonNextItemType) && _cursor.isNull(_cursorIndexOfUserLessonNextType) && _cursor.isNull(_cursorIndexOfUserLessonNextViewCount) && _cursor.isNull(_cursorIndexOfUserLessonNextComments) && _cursor.isNull(_cursorIndexOfUserLessonNextName) && _cursor.isNull(_cursorIndexOfUserLessonNextIconUrl) && _cursor.isNull(_cursorIndexOfUserLessonNextColor) && _cursor.isNull(_cursorIndexOfUserLessonNextLanguage) && _cursor.isNull(_cursorIndexOfUserLessonNextUserName) && _cursor.isNull(_cursorIndexOfUserLessonNextBadge) && _cursor.isNull(_cursorIndexOfUserLessonNextProgress))) {
          _tmpUserLesson_27 = new UserLesson();
          _tmpUserLesson_27.setId(_cursor.getInt(_cursorIndexOfUserLessonId));
          _tmpUserLesson_27.setAncestorId(_cursor.getInt(_cursorIndexOfUserLessonAncestorId));
          _tmpUserLesson_27.setUserId(_cursor.getInt(_cursorIndexOfUserLessonUserId));
          _tmpUserLesson_27.setName(_cursor.getString(_cursorIndexOfUserLessonName));
          _tmpUserLesson_27.setContent(_cursor.getString(_cursorIndexOfUserLessonContent));
          _tmpUserLesson_27.setStatus(_cursor.getInt(_cursorIndexOfUserLessonStatus));
          _tmpUserLesson_27.setType(_cursor.getInt(_cursorIndexOfUserLessonType));
          _tmpUserLesson_27.setLanguage(_cursor.getString(_cursorIndexOfUserLessonLanguage));
          _tmpUserLesson_27.setPro(_cursor.getInt(_cursorIndexOfUserLessonIsPro) != 0);
          _tmpUserLesson_27.setIconUrl(_cursor.getString(_cursorIndexOfUserLessonIconUrl));
          _tmpUserLesson_27.setColor(_cursor.getString(_cursorIndexOfUserLessonColor));
          _tmpUserLesson_27.setUserName(_cursor.getString(_cursorIndexOfUserLessonUserName));
          _tmpUserLesson_27.setAvatarUrl(_cursor.getString(_cursorIndexOfUserLessonAvatarUrl));
          _tmpUserLesson_27.setBadge(_cursor.getString(_cursorIndexOfUserLessonBadge));
          _tmpUserLesson_27.setLevel(_cursor.getInt(_cursorIndexOfUserLessonLevel));
          _tmpUserLesson_27.setXp(_cursor.getInt(_cursorIndexOfUserLessonXp));
          final Long _tmp_28;
          if (_cursor.isNull(_cursorIndexOfUserLessonDate)) {
            _tmp_28 = null;
          } else {
            _tmp_28 = _cursor.getLong(_cursorIndexOfUserLessonDate);
          }
          _tmpUserLesson_27.setDate(DateConverter.toDate(_tmp_28));
          _tmpUserLesson_27.setBookmarked(_cursor.getInt(_cursorIndexOfUserLessonIsBookmarked) != 0);
          _tmpUserLesson_27.setComments(_cursor.getInt(_cursorIndexOfUserLessonComments));
          _tmpUserLesson_27.setViewCount(_cursor.getInt(_cursorIndexOfUserLessonViewCount));
          _tmpUserLesson_27.setUrl(_cursor.getString(_cursorIndexOfUserLessonUrl));
          _tmpUserLesson_27.setAccessLevel(_cursor.getInt(_cursorIndexOfUserLessonAccessLevel));
          _tmpUserLesson_27.setItemType(_cursor.getInt(_cursorIndexOfUserLessonItemType));
          // The parts text is passed to jsonToParts on the shared converter, mirroring partsToJson
          // in bind.
          _tmpUserLesson_27.setParts(__partListConverter.jsonToParts(_cursor.getString(_cursorIndexOfUserLessonParts)));
          // The next item gets its own test over its 15 columns, so a lesson stored without one
          // keeps a null next item.
          final Collection.Item _tmpNext_29;
          if (!(_cursor.isNull(_cursorIndexOfUserLessonNextDate) && _cursor.isNull(_cursorIndexOfUserLessonNextItemId) && _cursor.isNull(_cursorIndexOfUserLessonNextIsBookmarked) && _cursor.isNull(_cursorIndexOfUserLessonNextId) && _cursor.isNull(_cursorIndexOfUserLessonNextItemType) && _cursor.isNull(_cursorIndexOfUserLessonNextType) && _cursor.isNull(_cursorIndexOfUserLessonNextViewCount) && _cursor.isNull(_cursorIndexOfUserLessonNextComments) && _cursor.isNull(_cursorIndexOfUserLessonNextName) && _cursor.isNull(_cursorIndexOfUserLessonNextIconUrl) && _cursor.isNull(_cursorIndexOfUserLessonNextColor) && _cursor.isNull(_cursorIndexOfUserLessonNextLanguage) && _cursor.isNull(_cursorIndexOfUserLessonNextUserName) && _cursor.isNull(_cursorIndexOfUserLessonNextBadge) && _cursor.isNull(_cursorIndexOfUserLessonNextProgress))) {
            _tmpNext_29 = new Collection.Item();
            final Long _tmp_30;
            if (_cursor.isNull(_cursorIndexOfUserLessonNextDate)) {
              _tmp_30 = null;
            } else {
              _tmp_30 = _cursor.getLong(_cursorIndexOfUserLessonNextDate);
            }
            _tmpNext_29.setDate(DateConverter.toDate(_tmp_30));
            _tmpNext_29.setItemId(_cursor.getInt(_cursorIndexOfUserLessonNextItemId));
            _tmpNext_29.setBookmarked(_cursor.getInt(_cursorIndexOfUserLessonNextIsBookmarked) != 0);
            _tmpNext_29.setId(_cursor.getInt(_cursorIndexOfUserLessonNextId));
            _tmpNext_29.setItemType(_cursor.getInt(_cursorIndexOfUserLessonNextItemType));
            _tmpNext_29.setType(_cursor.getInt(_cursorIndexOfUserLessonNextType));
            _tmpNext_29.setViewCount(_cursor.getInt(_cursorIndexOfUserLessonNextViewCount));
            _tmpNext_29.setComments(_cursor.getInt(_cursorIndexOfUserLessonNextComments));
            _tmpNext_29.setName(_cursor.getString(_cursorIndexOfUserLessonNextName));
            _tmpNext_29.setIconUrl(_cursor.getString(_cursorIndexOfUserLessonNextIconUrl));
            _tmpNext_29.setColor(_cursor.getString(_cursorIndexOfUserLessonNextColor));
            _tmpNext_29.setLanguage(_cursor.getString(_cursorIndexOfUserLessonNextLanguage));
            _tmpNext_29.setUserName(_cursor.getString(_cursorIndexOfUserLessonNextUserName));
            _tmpNext_29.setBadge(_cursor.getString(_cursorIndexOfUserLessonNextBadge));
            // Progress, stored with bindDouble, comes back through getFloat.
            _tmpNext_29.setProgress(_cursor.getFloat(_cursorIndexOfUserLessonNextProgress));
          } else {
            _tmpNext_29 = null;
          }
          _tmpUserLesson_27.setNextLesson(_tmpNext_29);
        } else {
          _tmpUserLesson_27 = null;
        }
        _item.setUserLesson(_tmpUserLesson_27);
        // The user post is built when any of its 16 columns is non-NULL. bind always writes
        // userPost_id for a present post.
        final UserPost _tmpUserPost_31;
        if (!(_cursor.isNull(_cursorIndexOfUserPostId) && _cursor.isNull(_cursorIndexOfUserPostUserId) && _cursor.isNull(_cursorIndexOfUserPostMessage) && _cursor.isNull(_cursorIndexOfUserPostImageUrl) && _cursor.isNull(_cursorIndexOfUserPostDate) && _cursor.isNull(_cursorIndexOfUserPostUserName) && _cursor.isNull(_cursorIndexOfUserPostAvatarUrl) && _cursor.isNull(_cursorIndexOfUserPostBadge) && _cursor.isNull(_cursorIndexOfUserPostVotes) && _cursor.isNull(_cursorIndexOfUserPostVote) && _cursor.isNull(_cursorIndexOfUserPostComments) && _cursor.isNull(_cursorIndexOfUserPostVideoStoryScreenUrl) && _cursor.isNull(_cursorIndexOfUserPostVideoStoryCameraUrl) && _cursor.isNull(_cursorIndexOfUserPostVideoStoryId) && _cursor.isNull(_cursorIndexOfUserPostIsSeen) && _cursor.isNull(_cursorIndexOfUserPostViewCount))) {
          _tmpUserPost_31 = new UserPost();
          _tmpUserPost_31.setId(_cursor.getInt(_cursorIndexOfUserPostId));
          _tmpUserPost_31.setUserId(_cursor.getInt(_cursorIndexOfUserPostUserId));
          _tmpUserPost_31.setMessage(_cursor.getString(_cursorIndexOfUserPostMessage));
          _tmpUserPost_31.setImageUrl(_cursor.getString(_cursorIndexOfUserPostImageUrl));
          final Long _tmp_32;
          if (_cursor.isNull(_cursorIndexOfUserPostDate)) {
            _tmp_32 = null;
          } else {
            _tmp_32 = _cursor.getLong(_cursorIndexOfUserPostDate);
          }
          _tmpUserPost_31.setDate(DateConverter.toDate(_tmp_32));
          _tmpUserPost_31.setUserName(_cursor.getString(_cursorIndexOfUserPostUserName));
          _tmpUserPost_31.setAvatarUrl(_cursor.getString(_cursorIndexOfUserPostAvatarUrl));
          _tmpUserPost_31.setBadge(_cursor.getString(_cursorIndexOfUserPostBadge));
          _tmpUserPost_31.setVotes(_cursor.getInt(_cursorIndexOfUserPostVotes));
          _tmpUserPost_31.setVote(_cursor.getInt(_cursorIndexOfUserPostVote));
          _tmpUserPost_31.setComments(_cursor.getInt(_cursorIndexOfUserPostComments));
          _tmpUserPost_31.setVideoStoryScreenUrl(_cursor.getString(_cursorIndexOfUserPostVideoStoryScreenUrl));
          _tmpUserPost_31.setVideoStoryCameraUrl(_cursor.getString(_cursorIndexOfUserPostVideoStoryCameraUrl));
          _tmpUserPost_31.setVideoStoryId(_cursor.getString(_cursorIndexOfUserPostVideoStoryId));
          _tmpUserPost_31.setSeen(_cursor.getInt(_cursorIndexOfUserPostIsSeen) != 0);
          _tmpUserPost_31.setViewCount(_cursor.getInt(_cursorIndexOfUserPostViewCount));
        } else {
          _tmpUserPost_31 = null;
        }
        _item.setUserPost(_tmpUserPost_31);
        // The last record in the row. After it the item is complete and is added to the result.
        final LessonComment _tmpUserPostComment_33;
        if (!(_cursor.isNull(_cursorIndexOfUserPostCommentReplyMode) && _cursor.isNull(_cursorIndexOfUserPostCommentQuizId) && _cursor.isNull(_cursorIndexOfUserPostCommentType) && _cursor.isNull(_cursorIndexOfUserPostCommentReplies) && _cursor.isNull(_cursorIndexOfUserPostCommentForceDown) && _cursor.isNull(_cursorIndexOfUserPostCommentVotes) && _cursor.isNull(_cursorIndexOfUserPostCommentVote) && _cursor.isNull(_cursorIndexOfUserPostCommentId) && _cursor.isNull(_cursorIndexOfUserPostCommentParentId) && _cursor.isNull(_cursorIndexOfUserPostCommentUserId) && _cursor.isNull(_cursorIndexOfUserPostCommentMessage) && _cursor.isNull(_cursorIndexOfUserPostCommentEditMessage) && _cursor.isNull(_cursorIndexOfUserPostCommentUserName) && _cursor.isNull(_cursorIndexOfUserPostCommentAvatarUrl) && _cursor.isNull(_cursorIndexOfUserPostCommentBadge) && _cursor.isNull(_cursorIndexOfUserPostCommentXp) && _cursor.isNull(_cursorIndexOfUserPostCommentLevel) && _cursor.isNull(_cursorIndexOfUserPostCommentIndex) && _cursor.isNull(_cursorIndexOfUserPostCommentAccessLevel) && _cursor.isNull(_cursorIndexOfUserPostCommentDate) && _cursor.isNull(_cursorIndexOfUserPostCommentInEditMode) && _cursor.isNull(_cursorIndexOfUserPostCommentValidationError))) {
          _tmpUserPostComment_33 = new LessonComment();
          _tmpUserPostComment_33.setReplyMode(_cursor.getInt(_cursorIndexOfUserPostCommentReplyMode) != 0);
          _tmpUserPostComment_33.setQuizId(_cursor.getInt(_cursorIndexOfUserPostCommentQuizId));
          _tmpUserPostComment_33.setType(_cursor.getInt(_cursorIndexOfUserPostCommentType));
          _tmpUserPostComment_33.setReplies(_cursor.getInt(_cursorIndexOfUserPostCommentReplies));
          _tmpUserPostComment_33.setForceDown(_cursor.getInt(_cursorIndexOfUserPostCommentForceDown) != 0);
          _tmpUserPostComment_33.setVotes(_cursor.getInt(_cursorIndexOfUserPostCommentVotes));
          _tmpUserPostComment_33.setVote(_cursor.getInt(_cursorIndexOfUserPostCommentVote));
          _tmpUserPostComment_33.setId(_cursor.getInt(_cursorIndexOfUserPostCommentId));
          _tmpUserPostComment_33.setParentId(_cursor.getInt(_cursorIndexOfUserPostCommentParentId));
          _tmpUserPostComment_33.setUserId(_cursor.getInt(_cursorIndexOfUserPostCommentUserId));
          _tmpUserPostComment_33.setMessage(_cursor.getString(_cursorIndexOfUserPostCommentMessage));
          _tmpUserPostComment_33.setEditMessage(_cursor.getString(_cursorIndexOfUserPostCommentEditMessage));
          _tmpUserPostComment_33.setUserName(_cursor.getString(_cursorIndexOfUserPostCommentUserName));
          _tmpUserPostComment_33.setAvatarUrl(_cursor.getString(_cursorIndexOfUserPostCommentAvatarUrl));
          _tmpUserPostComment_33.setBadge(_cursor.getString(_cursorIndexOfUserPostCommentBadge));
          _tmpUserPostComment_33.setXp(_cursor.getInt(_cursorIndexOfUserPostCommentXp));
          _tmpUserPostComment_33.setLevel(_cursor.getInt(_cursorIndexOfUserPostCommentLevel));
          _tmpUserPostComment_33.setIndex(_cursor.getInt(_cursorIndexOfUserPostCommentIndex));
          _tmpUserPostComment_33.setAccessLevel(_cursor.getInt(_cursorIndexOfUserPostCommentAccessLevel));
          final Long _tmp_34;
          if (_cursor.isNull(_cursorIndexOfUserPostCommentDate)) {
            _tmp_34 = null;
          } else {
            _tmp_34 = _cursor.getLong(_cursorIndexOfUserPostCommentDate);
          }
          _tmpUserPostComment_33.setDate(DateConverter.toDate(_tmp_34));
          _tmpUserPostComment_33.setInEditMode(_cursor.getInt(_cursorIndexOfUserPostCommentInEditMode) != 0);
          _tmpUserPostComment_33.setValidationError(_cursor.getString(_cursorIndexOfUserPostCommentValidationError));
        } else {
          _tmpUserPostComment_33 = null;
        }
        _item.setUserPostComment(_tmpUserPostComment_33);
        _result.add(_item);
      }
      // Returned only after every row has been mapped. The finally block then closes the cursor.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement run even when a lookup or conversion
      // throws, such as getColumnIndexOrThrow on a missing column.
      _cursor.close();
      _statement.release();
    }
  }

  // Counts all stored notifications, with no filter on isSeen or isClicked.
  @Override
  public int getCount() {
    // COUNT(*) gives exactly one row even on an empty table, where the value is 0.
    final String _sql = "SELECT COUNT(*) FROM NotificationItem";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // The else branch keeps the result at 0 if the cursor has no first row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are freed whether or not reading the count succeeds.
      _cursor.close();
      _statement.release();
    }
  }
}
