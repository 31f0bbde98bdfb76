/*
 * Stores and reads FeedItem rows through Room. insertAll writes a batch in one transaction through
 * an insertion adapter that flattens each item and its nested records into 210 bound values.
 * deleteAll empties the table, getCurrentUser rebuilds the items of one feed, and countCurrentUser
 * counts that feed. The database handle, the adapter, the delete statement and the parts converter
 * are created once in the constructor and shared by every call. Each column name appears three
 * times, in the insert list, as a bind position and as a cursor lookup, and the three must stay in
 * step. All methods run synchronously on the calling thread.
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
import com.ralritec.core.models.FeedItem;
import com.ralritec.core.models.LessonComment;
import com.ralritec.core.models.Module;
import com.ralritec.core.models.Post;
import com.ralritec.core.models.User;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.models.UserPost;
import com.ralritec.core.models.challenge.Contest;
import com.ralritec.core.models.challenge.Player;
import com.ralritec.core.room.DateConverter;
import com.ralritec.core.room.StringListConverter;
import com.ralritec.core.room.converters.PartListConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the FeedItem table, which holds both feeds: the current user's own items
 * (currentUserFeed = 1) and the general feed (currentUserFeed = 0). Course, achievement, post and
 * code records use their bare column names; module, contest, comment, user, user lesson and user
 * post records are prefixed. A null record is written as NULL in all of its columns, and a record
 * whose columns are all NULL is read back as null.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDaoImpl implements FeedItemDao {
  // Database every statement runs against; it also opens and closes the transactions around the
  // two writes.
  private final RoomDatabase __db;

  // Built once in the constructor. It compiles the INSERT from createQuery and calls bind for each
  // item, so every bind position must match the column's place in that list exactly.
  private final EntityInsertionAdapter<FeedItem> __insertionAdapterOfFeedItem;

  // One converter instance shared by the write path (partsToJson in bind) and the read path
  // (jsonToParts in getCurrentUser), so lesson parts are written and parsed by the same object.
  private final PartListConverter __partListConverter = new PartListConverter();

  // Reusable DELETE statement; deleteAll acquires it and releases it after each use so the cached
  // statement can be taken again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Takes the RoomDatabase these statements belong to. Nothing is run against the database here;
  // the adapter and the delete statement only hold their SQL until first used.
  public ConversationDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter: createQuery supplies the SQL and bind fills one row. For a list, one
    // statement is bound and executed once per item, in list order.
    this.__insertionAdapterOfFeedItem = new EntityInsertionAdapter<FeedItem>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that clashes with an existing one on a uniqueness constraint
        // replace it instead of failing the whole batch. There are 210 column names and 210
        // placeholders, and each column's place in this list is the index bind uses, so inserting
        // a column in the middle shifts every later bind index. Backticks let a name such as
        // index, a SQL keyword, serve as a column.
        return "INSERT OR REPLACE INTO `FeedItem` (`feedItemId`,`feedVotes`,`feedVote`,`toId`,`fromId`,`date`,`type`,`title`,`message`,`packageName`,`currentUserFeed`,`isExpanded`,`courseId`,`name`,`version`,`courseTags`,`courseLanguage`,`alias`,`hasAdditionalLessons`,`module_id`,`module_groupId`,`module_name`,`module_alignment`,`module_hintPrice`,`module_skipPrice`,`module_rewardXp`,`module_allowShortcut`,`achievement_id`,`achievement_title`,`points`,`description`,`isUnlocked`,`icon`,`color`,`unlockDate`,`contest_id`,`contest_userId`,`contest_expireDate`,`contest_lastUpdate`,`contest_isUpdated`,`contest_courseId`,`contest_headerText`,`contest_name`,`contest_player_score`,`contest_player_status`,`contest_player_result`,`contest_player_rewardXp`,`contest_player_id`,`contest_player_xp`,`contest_player_level`,`contest_player_email`,`contest_player_name`,`contest_player_avatarUrl`,`contest_player_accessLevel`,`contest_player_alternateName`,`contest_player_badge`,`contest_opponent_score`,`contest_opponent_status`,`contest_opponent_result`,`contest_opponent_rewardXp`,`contest_opponent_id`,`contest_opponent_xp`,`contest_opponent_level`,`contest_opponent_email`,`contest_opponent_name`,`contest_opponent_avatarUrl`,`contest_opponent_accessLevel`,`contest_opponent_alternateName`,`contest_opponent_badge`,`postId`,`postRowIndex`,`parentId`,`postUserId`,`postMessage`,`editMessage`,`postUserName`,`postAvatarUrl`,`postXp`,`postLevel`,`index`,`postAccessLevel`,`postDate`,`inEditMode`,`validationError`,`postVotes`,`postVote`,`postTitle`,`isFollowing`,`postCourseId`,`answers`,`ordering`,`tags`,`isAccepted`,`alignment`,`stableId`,`modifyUserId`,`modifyDate`,`modifyUserName`,`postBadge`,`postIsCurrentUser`,`postViewCount`,`comment_replyMode`,`comment_quizId`,`comment_type`,`comment_replies`,`comment_forceDown`,`comment_votes`,`comment_vote`,`comment_id`,`comment_parentId`,`comment_userId`,`comment_message`,`comment_editMessage`,`comment_userName`,`comment_avatarUrl`,`comment_badge`,`comment_xp`,`comment_level`,`comment_index`,`comment_accessLevel`,`comment_date`,`comment_inEditMode`,`comment_validationError`,`codeId`,`votes`,`vote`,`publicId`,`codeName`,`language`,`sourceCode`,`cssCode`,`jsCode`,`createdDate`,`modifiedDate`,`isPublic`,`comments`,`codeUserId`,`codeUserName`,`avatarUrl`,`codeBadge`,`xp`,`level`,`codeAccessLevel`,`codeRowIndex`,`isCurrentUser`,`codeViewCount`,`user_id`,`user_xp`,`user_level`,`user_email`,`user_name`,`user_avatarUrl`,`user_accessLevel`,`user_alternateName`,`user_badge`,`userLesson_id`,`userLesson_ancestorId`,`userLesson_userId`,`userLesson_name`,`userLesson_content`,`userLesson_status`,`userLesson_type`,`userLesson_language`,`userLesson_isPro`,`userLesson_iconUrl`,`userLesson_color`,`userLesson_userName`,`userLesson_avatarUrl`,`userLesson_badge`,`userLesson_level`,`userLesson_xp`,`userLesson_date`,`userLesson_isBookmarked`,`userLesson_comments`,`userLesson_viewCount`,`userLesson_url`,`userLesson_accessLevel`,`userLesson_itemType`,`userLesson_parts`,`userLesson_next_date`,`userLesson_next_itemId`,`userLesson_next_isBookmarked`,`userLesson_next_id`,`userLesson_next_itemType`,`userLesson_next_type`,`userLesson_next_viewCount`,`userLesson_next_comments`,`userLesson_next_name`,`userLesson_next_iconUrl`,`userLesson_next_color`,`userLesson_next_language`,`userLesson_next_userName`,`userLesson_next_badge`,`userLesson_next_progress`,`userPost_id`,`userPost_userId`,`userPost_message`,`userPost_imageUrl`,`userPost_date`,`userPost_userName`,`userPost_avatarUrl`,`userPost_badge`,`userPost_votes`,`userPost_vote`,`userPost_comments`,`userPost_videoStoryScreenUrl`,`userPost_videoStoryCameraUrl`,`userPost_videoStoryId`,`userPost_isSeen`,`userPost_viewCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FeedItem value) {
        // Positions 1 to 5 are the item's own ids and vote counts, always bound as longs, so these
        // columns are never NULL for an item written here.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getVotes());
        stmt.bindLong(3, value.getVote());
        stmt.bindLong(4, value.getToId());
        stmt.bindLong(5, value.getFromId());
        // The converter may give null for a date; that case is stored as NULL rather than a
        // number, and getCurrentUser checks isNull before converting back.
        final Long _tmp_1 = DateConverter.toTimestamp(value.getDate());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        stmt.bindLong(7, value.getType());
        // bindString does not accept null, so each nullable string is bound with bindNull instead;
        // the same two-way pattern repeats for every string column below.
        final String _tmp_2 = value.getTitle();
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_2);
        }
        final String _tmp_3 = value.getMessage();
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        final String _tmp_4 = value.getPackageName();
        if (_tmp_4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_4);
        }
        // Booleans are stored as 1 or 0. currentUserFeed is the column both queries filter on, so
        // the 1 or 0 written here decides which feed the row belongs to.
        final int _tmp_5 = value.isCurrentUserFeed() ? 1 : 0;
        stmt.bindLong(11, _tmp_5);
        final int _tmp_6 = value.isExpanded() ? 1 : 0;
        stmt.bindLong(12, _tmp_6);
        // Course fills columns 13 to 19. Its id is always bound as a number when a course exists,
        // which guarantees at least one non-NULL column, so the read side can tell a stored course
        // from an absent one.
        final Course _tmpCourse_7 = value.getCourse();
        if (_tmpCourse_7 != null) {
          stmt.bindLong(13, _tmpCourse_7.getId());
          final String _tmp_8 = _tmpCourse_7.getName();
          if (_tmp_8 == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindString(14, _tmp_8);
          }
          stmt.bindLong(15, _tmpCourse_7.getVersion());
          final String _tmp_9 = _tmpCourse_7.getTags();
          if (_tmp_9 == null) {
            stmt.bindNull(16);
          } else {
            stmt.bindString(16, _tmp_9);
          }
          final String _tmp_10 = _tmpCourse_7.getLanguage();
          if (_tmp_10 == null) {
            stmt.bindNull(17);
          } else {
            stmt.bindString(17, _tmp_10);
          }
          final String _tmp_11 = _tmpCourse_7.getAlias();
          if (_tmp_11 == null) {
            stmt.bindNull(18);
          } else {
            stmt.bindString(18, _tmp_11);
          }
          // Stored as 1 or 0 like the other flags; the read side treats any non-zero value as
          // true.
          final int _tmp_12 = _tmpCourse_7.hasAdditionalLessons() ? 1 : 0;
          stmt.bindLong(19, _tmp_12);
        } else {
          // No course: all seven course columns get NULL. The same statement is reused for every
          // item of a batch and a binding stays until it is overwritten, so every position must be
          // bound on each call; without these NULLs the previous item's course values would leak
          // into this row. Each else branch below does the same for its record.
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
          stmt.bindNull(19);
        }
        // Module fills columns 20 to 27. Its id, group id, alignment, prices, reward and shortcut
        // flag are always bound when a module exists; only the name may be NULL.
        final Module _tmpModule_13 = value.getModule();
        if (_tmpModule_13 != null) {
          stmt.bindLong(20, _tmpModule_13.getId());
          stmt.bindLong(21, _tmpModule_13.getGroupId());
          final String _tmp_14 = _tmpModule_13.getName();
          if (_tmp_14 == null) {
            stmt.bindNull(22);
          } else {
            stmt.bindString(22, _tmp_14);
          }
          stmt.bindLong(23, _tmpModule_13.getAlignment());
          stmt.bindLong(24, _tmpModule_13.getHintPrice());
          stmt.bindLong(25, _tmpModule_13.getSkipPrice());
          stmt.bindLong(26, _tmpModule_13.getRewardXp());
          final int _tmp_15 = _tmpModule_13.isAllowShortcut() ? 1 : 0;
          stmt.bindLong(27, _tmp_15);
        } else {
          // Eight NULLs for columns 20 to 27 when the item has no module.
          stmt.bindNull(20);
          stmt.bindNull(21);
          stmt.bindNull(22);
          stmt.bindNull(23);
          stmt.bindNull(24);
          stmt.bindNull(25);
          stmt.bindNull(26);
          stmt.bindNull(27);
        }
        // Achievement fills columns 28 to 35. The id, points and unlock flag are always bound;
        // title, description, icon, colour and unlock date may be NULL.
        final Achievement _tmpAchievement_16 = value.getAchievement();
        if (_tmpAchievement_16 != null) {
          stmt.bindLong(28, _tmpAchievement_16.getId());
          final String _tmp_17 = _tmpAchievement_16.getTitle();
          if (_tmp_17 == null) {
            stmt.bindNull(29);
          } else {
            stmt.bindString(29, _tmp_17);
          }
          stmt.bindLong(30, _tmpAchievement_16.getPoints());
          final String _tmp_18 = _tmpAchievement_16.getDescription();
          if (_tmp_18 == null) {
            stmt.bindNull(31);
          } else {
            stmt.bindString(31, _tmp_18);
          }
          final int _tmp_19 = _tmpAchievement_16.isUnlocked() ? 1 : 0;
          stmt.bindLong(32, _tmp_19);
          final String _tmp_20 = _tmpAchievement_16.getIcon();
          if (_tmp_20 == null) {
            stmt.bindNull(33);
          } else {
            stmt.bindString(33, _tmp_20);
          }
          final String _tmp_21 = _tmpAchievement_16.getColor();
          if (_tmp_21 == null) {
            stmt.bindNull(34);
          } else {
            stmt.bindString(34, _tmp_21);
          }
          // The unlock date goes through the same converter as the item date; a null result
          // becomes NULL in column 35.
          final Long _tmp_22 = DateConverter.toTimestamp(_tmpAchievement_16.getUnlockDate());
          if (_tmp_22 == null) {
            stmt.bindNull(35);
          } else {
            stmt.bindLong(35, _tmp_22);
          }
        } else {
          // Absent achievement: NULL in all eight columns 28 to 35.
          stmt.bindNull(28);
          stmt.bindNull(29);
          stmt.bindNull(30);
          stmt.bindNull(31);
          stmt.bindNull(32);
          stmt.bindNull(33);
          stmt.bindNull(34);
          stmt.bindNull(35);
        }
        // Contest fills columns 36 to 43 for itself, then 44 to 56 for the player and 57 to 69 for
        // the opponent, 34 columns in all.
        final Contest _tmpContest_23 = value.getContest();
        if (_tmpContest_23 != null) {
          stmt.bindLong(36, _tmpContest_23.getId());
          stmt.bindLong(37, _tmpContest_23.getUserId());
          // Expire date (38) and last update (39) are each stored as NULL when the converter gives
          // null.
          final Long _tmp_24 = DateConverter.toTimestamp(_tmpContest_23.getExpireDate());
          if (_tmp_24 == null) {
            stmt.bindNull(38);
          } else {
            stmt.bindLong(38, _tmp_24);
          }
          final Long _tmp_25 = DateConverter.toTimestamp(_tmpContest_23.getLastUpdate());
          if (_tmp_25 == null) {
            stmt.bindNull(39);
          } else {
            stmt.bindLong(39, _tmp_25);
          }
          final int _tmp_26 = _tmpContest_23.isUpdated() ? 1 : 0;
          stmt.bindLong(40, _tmp_26);
          stmt.bindLong(41, _tmpContest_23.getCourseId());
          final String _tmp_27 = _tmpContest_23.getHeaderText();
          if (_tmp_27 == null) {
            stmt.bindNull(42);
          } else {
            stmt.bindString(42, _tmp_27);
          }
          final String _tmp_28 = _tmpContest_23.getName();
          if (_tmp_28 == null) {
            stmt.bindNull(43);
          } else {
            stmt.bindString(43, _tmp_28);
          }
          // Player and opponent are nested records with their own null handling: a contest can be
          // stored with either side missing, which leaves only that side's 13 columns NULL while
          // the contest's own columns keep their values.
          final Player _tmpPlayer_29 = _tmpContest_23.getPlayer();
          if (_tmpPlayer_29 != null) {
            stmt.bindLong(44, _tmpPlayer_29.getScore());
            stmt.bindLong(45, _tmpPlayer_29.getStatus());
            stmt.bindLong(46, _tmpPlayer_29.getResult());
            stmt.bindLong(47, _tmpPlayer_29.getRewardXp());
            stmt.bindLong(48, _tmpPlayer_29.getId());
            stmt.bindLong(49, _tmpPlayer_29.getXp());
            stmt.bindLong(50, _tmpPlayer_29.getLevel());
            final String _tmp_30 = _tmpPlayer_29.getEmail();
            if (_tmp_30 == null) {
              stmt.bindNull(51);
            } else {
              stmt.bindString(51, _tmp_30);
            }
            final String _tmp_31 = _tmpPlayer_29.getName();
            if (_tmp_31 == null) {
              stmt.bindNull(52);
            } else {
              stmt.bindString(52, _tmp_31);
            }
            final String _tmp_32 = _tmpPlayer_29.getAvatarUrl();
            if (_tmp_32 == null) {
              stmt.bindNull(53);
            } else {
              stmt.bindString(53, _tmp_32);
            }
            stmt.bindLong(54, _tmpPlayer_29.getAccessLevel());
            final String _tmp_33 = _tmpPlayer_29.getAlternateName();
            if (_tmp_33 == null) {
              stmt.bindNull(55);
            } else {
              stmt.bindString(55, _tmp_33);
            }
            final String _tmp_34 = _tmpPlayer_29.getBadge();
            if (_tmp_34 == null) {
              stmt.bindNull(56);
            } else {
              stmt.bindString(56, _tmp_34);
            }
          } else {
            // No player: columns 44 to 56 are NULL. On reading, the contest is still built because
            // its id in column 36 holds a value, and only the player comes back null.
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
          }
          // Opponent uses the same 13 fields as the player, shifted by 13 positions: score goes to
          // 57 instead of 44, badge to 69 instead of 56.
          final Player _tmpOpponent_35 = _tmpContest_23.getOpponent();
          if (_tmpOpponent_35 != null) {
            stmt.bindLong(57, _tmpOpponent_35.getScore());
            stmt.bindLong(58, _tmpOpponent_35.getStatus());
            stmt.bindLong(59, _tmpOpponent_35.getResult());
            stmt.bindLong(60, _tmpOpponent_35.getRewardXp());
            stmt.bindLong(61, _tmpOpponent_35.getId());
            stmt.bindLong(62, _tmpOpponent_35.getXp());
            stmt.bindLong(63, _tmpOpponent_35.getLevel());
            final String _tmp_36 = _tmpOpponent_35.getEmail();
            if (_tmp_36 == null) {
              stmt.bindNull(64);
            } else {
              stmt.bindString(64, _tmp_36);
            }
            final String _tmp_37 = _tmpOpponent_35.getName();
            if (_tmp_37 == null) {
              stmt.bindNull(65);
            } else {
              stmt.bindString(65, _tmp_37);
            }
            final String _tmp_38 = _tmpOpponent_35.getAvatarUrl();
            if (_tmp_38 == null) {
              stmt.bindNull(66);
            } else {
              stmt.bindString(66, _tmp_38);
            }
            stmt.bindLong(67, _tmpOpponent_35.getAccessLevel());
            final String _tmp_39 = _tmpOpponent_35.getAlternateName();
            if (_tmp_39 == null) {
              stmt.bindNull(68);
            } else {
              stmt.bindString(68, _tmp_39);
            }
            final String _tmp_40 = _tmpOpponent_35.getBadge();
            if (_tmp_40 == null) {
              stmt.bindNull(69);
            } else {
              stmt.bindString(69, _tmp_40);
            }
          } else {
            // Columns 57 to 69 are NULL for a missing opponent; as with the player, the contest
            // itself is unaffected.
            stmt.bindNull(57);
            stmt.bindNull(58);
            stmt.bindNull(59);
            stmt.bindNull(60);
            stmt.bindNull(61);
            stmt.bindNull(62);
            stmt.bindNull(63);
            stmt.bindNull(64);
            stmt.bindNull(65);
            stmt.bindNull(66);
            stmt.bindNull(67);
            stmt.bindNull(68);
            stmt.bindNull(69);
          }
        } else {
          // No contest: all 34 columns 36 to 69 are NULL, covering the player and opponent slots
          // too, so the read side's contest test, which checks all 34, finds them empty and yields
          // null.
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
          stmt.bindNull(61);
          stmt.bindNull(62);
          stmt.bindNull(63);
          stmt.bindNull(64);
          stmt.bindNull(65);
          stmt.bindNull(66);
          stmt.bindNull(67);
          stmt.bindNull(68);
          stmt.bindNull(69);
        }
        // Post fills 32 columns, 70 to 101. Most names carry a post prefix (postId, postMessage),
        // but several, such as parentId, editMessage, index, tags and ordering, are bare; the
        // cursor lookups use the same names.
        final Post _tmpPost_41 = value.getPost();
        if (_tmpPost_41 != null) {
          stmt.bindLong(70, _tmpPost_41.getId());
          stmt.bindLong(71, _tmpPost_41.getRowIndex());
          stmt.bindLong(72, _tmpPost_41.getParentId());
          stmt.bindLong(73, _tmpPost_41.getUserId());
          final String _tmp_42 = _tmpPost_41.getMessage();
          if (_tmp_42 == null) {
            stmt.bindNull(74);
          } else {
            stmt.bindString(74, _tmp_42);
          }
          final String _tmp_43 = _tmpPost_41.getEditMessage();
          if (_tmp_43 == null) {
            stmt.bindNull(75);
          } else {
            stmt.bindString(75, _tmp_43);
          }
          final String _tmp_44 = _tmpPost_41.getUserName();
          if (_tmp_44 == null) {
            stmt.bindNull(76);
          } else {
            stmt.bindString(76, _tmp_44);
          }
          final String _tmp_45 = _tmpPost_41.getAvatarUrl();
          if (_tmp_45 == null) {
            stmt.bindNull(77);
          } else {
            stmt.bindString(77, _tmp_45);
          }
          stmt.bindLong(78, _tmpPost_41.getXp());
          stmt.bindLong(79, _tmpPost_41.getLevel());
          stmt.bindLong(80, _tmpPost_41.getIndex());
          stmt.bindLong(81, _tmpPost_41.getAccessLevel());
          final Long _tmp_46 = DateConverter.toTimestamp(_tmpPost_41.getDate());
          if (_tmp_46 == null) {
            stmt.bindNull(82);
          } else {
            stmt.bindLong(82, _tmp_46);
          }
          final int _tmp_47 = _tmpPost_41.isInEditMode() ? 1 : 0;
          stmt.bindLong(83, _tmp_47);
          final String _tmp_48 = _tmpPost_41.getValidationError();
          if (_tmp_48 == null) {
            stmt.bindNull(84);
          } else {
            stmt.bindString(84, _tmp_48);
          }
          stmt.bindLong(85, _tmpPost_41.getVotes());
          stmt.bindLong(86, _tmpPost_41.getVote());
          final String _tmp_49 = _tmpPost_41.getTitle();
          if (_tmp_49 == null) {
            stmt.bindNull(87);
          } else {
            stmt.bindString(87, _tmp_49);
          }
          final int _tmp_50 = _tmpPost_41.isFollowing() ? 1 : 0;
          stmt.bindLong(88, _tmp_50);
          stmt.bindLong(89, _tmpPost_41.getCourseId());
          stmt.bindLong(90, _tmpPost_41.getAnswers());
          stmt.bindLong(91, _tmpPost_41.getOrdering());
          // The tag list is flattened into one string by StringListConverter; when the converter
          // gives null the column is NULL. getCurrentUser turns it back into a list with
          // splitCommaSeparated.
          final String _tmp_51 = StringListConverter.joinCommaSeparated(_tmpPost_41.getTags());
          if (_tmp_51 == null) {
            stmt.bindNull(92);
          } else {
            stmt.bindString(92, _tmp_51);
          }
          final int _tmp_52 = _tmpPost_41.isAccepted() ? 1 : 0;
          stmt.bindLong(93, _tmp_52);
          stmt.bindLong(94, _tmpPost_41.getAlignment());
          stmt.bindLong(95, _tmpPost_41.getStableId());
          // modifyUserId is an Integer, not an int, so a post can carry null here; it is stored as
          // NULL rather than 0, which keeps null and 0 distinct after a round trip.
          final Integer _tmp_53 = _tmpPost_41.getModifyUserId();
          if (_tmp_53 == null) {
            stmt.bindNull(96);
          } else {
            stmt.bindLong(96, _tmp_53);
          }
          final Long _tmp_54 = DateConverter.toTimestamp(_tmpPost_41.getModifyDate());
          if (_tmp_54 == null) {
            stmt.bindNull(97);
          } else {
            stmt.bindLong(97, _tmp_54);
          }
          final String _tmp_55 = _tmpPost_41.getModifyUserName();
          if (_tmp_55 == null) {
            stmt.bindNull(98);
          } else {
            stmt.bindString(98, _tmp_55);
          }
          final String _tmp_56 = _tmpPost_41.getBadge();
          if (_tmp_56 == null) {
            stmt.bindNull(99);
          } else {
            stmt.bindString(99, _tmp_56);
          }
          final int _tmp_57 = _tmpPost_41.isCurrentUser() ? 1 : 0;
          stmt.bindLong(100, _tmp_57);
          stmt.bindLong(101, _tmpPost_41.getViewCount());
        } else {
          // Absent post: NULL in all 32 columns 70 to 101.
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
          stmt.bindNull(93);
          stmt.bindNull(94);
          stmt.bindNull(95);
          stmt.bindNull(96);
          stmt.bindNull(97);
          stmt.bindNull(98);
          stmt.bindNull(99);
          stmt.bindNull(100);
          stmt.bindNull(101);
        }
        // LessonComment fills 22 columns, 102 to 123, all prefixed comment_. Their order follows
        // the insert list, which starts with the reply mode flag, while the comment id only comes
        // at 109.
        final LessonComment _tmpComment_58 = value.getComment();
        if (_tmpComment_58 != null) {
          final int _tmp_59 = _tmpComment_58.inReplyMode() ? 1 : 0;
          stmt.bindLong(102, _tmp_59);
          stmt.bindLong(103, _tmpComment_58.getQuizId());
          stmt.bindLong(104, _tmpComment_58.getType());
          stmt.bindLong(105, _tmpComment_58.getReplies());
          final int _tmp_60 = _tmpComment_58.isForceDown() ? 1 : 0;
          stmt.bindLong(106, _tmp_60);
          stmt.bindLong(107, _tmpComment_58.getVotes());
          stmt.bindLong(108, _tmpComment_58.getVote());
          stmt.bindLong(109, _tmpComment_58.getId());
          stmt.bindLong(110, _tmpComment_58.getParentId());
          stmt.bindLong(111, _tmpComment_58.getUserId());
          final String _tmp_61 = _tmpComment_58.getMessage();
          if (_tmp_61 == null) {
            stmt.bindNull(112);
          } else {
            stmt.bindString(112, _tmp_61);
          }
          final String _tmp_62 = _tmpComment_58.getEditMessage();
          if (_tmp_62 == null) {
            stmt.bindNull(113);
          } else {
            stmt.bindString(113, _tmp_62);
          }
          final String _tmp_63 = _tmpComment_58.getUserName();
          if (_tmp_63 == null) {
            stmt.bindNull(114);
          } else {
            stmt.bindString(114, _tmp_63);
          }
          final String _tmp_64 = _tmpComment_58.getAvatarUrl();
          if (_tmp_64 == null) {
            stmt.bindNull(115);
          } else {
            stmt.bindString(115, _tmp_64);
          }
          final String _tmp_65 = _tmpComment_58.getBadge();
          if (_tmp_65 == null) {
            stmt.bindNull(116);
          } else {
            stmt.bindString(116, _tmp_65);
          }
          stmt.bindLong(117, _tmpComment_58.getXp());
          stmt.bindLong(118, _tmpComment_58.getLevel());
          stmt.bindLong(119, _tmpComment_58.getIndex());
          stmt.bindLong(120, _tmpComment_58.getAccessLevel());
          // Comment date in column 121, NULL when the converter gives null.
          final Long _tmp_66 = DateConverter.toTimestamp(_tmpComment_58.getDate());
          if (_tmp_66 == null) {
            stmt.bindNull(121);
          } else {
            stmt.bindLong(121, _tmp_66);
          }
          final int _tmp_67 = _tmpComment_58.isInEditMode() ? 1 : 0;
          stmt.bindLong(122, _tmp_67);
          final String _tmp_68 = _tmpComment_58.getValidationError();
          if (_tmp_68 == null) {
            stmt.bindNull(123);
          } else {
            stmt.bindString(123, _tmp_68);
          }
        } else {
          // NULL in the 22 comment columns when the item has no comment.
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
          stmt.bindNull(115);
          stmt.bindNull(116);
          stmt.bindNull(117);
          stmt.bindNull(118);
          stmt.bindNull(119);
          stmt.bindNull(120);
          stmt.bindNull(121);
          stmt.bindNull(122);
          stmt.bindNull(123);
        }
        // Code fills 23 columns, 124 to 146. Several of its names are bare and generic (votes,
        // vote, language, avatarUrl, xp, level, comments); these columns belong to the code record
        // only, even though other records have fields of the same meaning.
        final Code _tmpCode_69 = value.getCode();
        if (_tmpCode_69 != null) {
          stmt.bindLong(124, _tmpCode_69.getId());
          stmt.bindLong(125, _tmpCode_69.getVotes());
          stmt.bindLong(126, _tmpCode_69.getVote());
          final String _tmp_70 = _tmpCode_69.getPublicId();
          if (_tmp_70 == null) {
            stmt.bindNull(127);
          } else {
            stmt.bindString(127, _tmp_70);
          }
          final String _tmp_71 = _tmpCode_69.getName();
          if (_tmp_71 == null) {
            stmt.bindNull(128);
          } else {
            stmt.bindString(128, _tmp_71);
          }
          final String _tmp_72 = _tmpCode_69.getLanguage();
          if (_tmp_72 == null) {
            stmt.bindNull(129);
          } else {
            stmt.bindString(129, _tmp_72);
          }
          final String _tmp_73 = _tmpCode_69.getSourceCode();
          if (_tmp_73 == null) {
            stmt.bindNull(130);
          } else {
            stmt.bindString(130, _tmp_73);
          }
          final String _tmp_74 = _tmpCode_69.getCssCode();
          if (_tmp_74 == null) {
            stmt.bindNull(131);
          } else {
            stmt.bindString(131, _tmp_74);
          }
          final String _tmp_75 = _tmpCode_69.getJsCode();
          if (_tmp_75 == null) {
            stmt.bindNull(132);
          } else {
            stmt.bindString(132, _tmp_75);
          }
          // Created (133) and modified (134) dates are each NULL when the converter gives null.
          final Long _tmp_76 = DateConverter.toTimestamp(_tmpCode_69.getCreatedDate());
          if (_tmp_76 == null) {
            stmt.bindNull(133);
          } else {
            stmt.bindLong(133, _tmp_76);
          }
          final Long _tmp_77 = DateConverter.toTimestamp(_tmpCode_69.getModifiedDate());
          if (_tmp_77 == null) {
            stmt.bindNull(134);
          } else {
            stmt.bindLong(134, _tmp_77);
          }
          final int _tmp_78 = _tmpCode_69.isPublic() ? 1 : 0;
          stmt.bindLong(135, _tmp_78);
          stmt.bindLong(136, _tmpCode_69.getComments());
          stmt.bindLong(137, _tmpCode_69.getUserId());
          final String _tmp_79 = _tmpCode_69.getUserName();
          if (_tmp_79 == null) {
            stmt.bindNull(138);
          } else {
            stmt.bindString(138, _tmp_79);
          }
          final String _tmp_80 = _tmpCode_69.getAvatarUrl();
          if (_tmp_80 == null) {
            stmt.bindNull(139);
          } else {
            stmt.bindString(139, _tmp_80);
          }
          final String _tmp_81 = _tmpCode_69.getBadge();
          if (_tmp_81 == null) {
            stmt.bindNull(140);
          } else {
            stmt.bindString(140, _tmp_81);
          }
          stmt.bindLong(141, _tmpCode_69.getXp());
          stmt.bindLong(142, _tmpCode_69.getLevel());
          stmt.bindLong(143, _tmpCode_69.getAccessLevel());
          stmt.bindLong(144, _tmpCode_69.getRowIndex());
          final int _tmp_82 = _tmpCode_69.isCurrentUser() ? 1 : 0;
          stmt.bindLong(145, _tmp_82);
          stmt.bindLong(146, _tmpCode_69.getViewCount());
        } else {
          // 23 NULLs for a missing code record.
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
        // User fills nine user_ columns, 147 to 155. Id, xp, level and access level are always
        // bound when a user exists; email, name, avatar, alternate name and badge may be NULL.
        final User _tmpUser_83 = value.getUser();
        if (_tmpUser_83 != null) {
          stmt.bindLong(147, _tmpUser_83.getId());
          stmt.bindLong(148, _tmpUser_83.getXp());
          stmt.bindLong(149, _tmpUser_83.getLevel());
          final String _tmp_84 = _tmpUser_83.getEmail();
          if (_tmp_84 == null) {
            stmt.bindNull(150);
          } else {
            stmt.bindString(150, _tmp_84);
          }
          final String _tmp_85 = _tmpUser_83.getName();
          if (_tmp_85 == null) {
            stmt.bindNull(151);
          } else {
            stmt.bindString(151, _tmp_85);
          }
          final String _tmp_86 = _tmpUser_83.getAvatarUrl();
          if (_tmp_86 == null) {
            stmt.bindNull(152);
          } else {
            stmt.bindString(152, _tmp_86);
          }
          stmt.bindLong(153, _tmpUser_83.getAccessLevel());
          final String _tmp_87 = _tmpUser_83.getAlternateName();
          if (_tmp_87 == null) {
            stmt.bindNull(154);
          } else {
            stmt.bindString(154, _tmp_87);
          }
          final String _tmp_88 = _tmpUser_83.getBadge();
          if (_tmp_88 == null) {
            stmt.bindNull(155);
          } else {
            stmt.bindString(155, _tmp_88);
          }
        } else {
          // NULL in 147 to 155 for an item without a user.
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
        // UserLesson fills 24 columns, 156 to 179, and its next lesson another 15, 180 to 194;
        // both sets carry the userLesson_ prefix, the nested ones with next_ after it.
        final UserLesson _tmpUserLesson_89 = value.getUserLesson();
        if (_tmpUserLesson_89 != null) {
          stmt.bindLong(156, _tmpUserLesson_89.getId());
          stmt.bindLong(157, _tmpUserLesson_89.getAncestorId());
          stmt.bindLong(158, _tmpUserLesson_89.getUserId());
          final String _tmp_90 = _tmpUserLesson_89.getName();
          if (_tmp_90 == null) {
            stmt.bindNull(159);
          } else {
            stmt.bindString(159, _tmp_90);
          }
          final String _tmp_91 = _tmpUserLesson_89.getContent();
          if (_tmp_91 == null) {
            stmt.bindNull(160);
          } else {
            stmt.bindString(160, _tmp_91);
          }
          stmt.bindLong(161, _tmpUserLesson_89.getStatus());
          stmt.bindLong(162, _tmpUserLesson_89.getType());
          final String _tmp_92 = _tmpUserLesson_89.getLanguage();
          if (_tmp_92 == null) {
            stmt.bindNull(163);
          } else {
            stmt.bindString(163, _tmp_92);
          }
          final int _tmp_93 = _tmpUserLesson_89.isPro() ? 1 : 0;
          stmt.bindLong(164, _tmp_93);
          final String _tmp_94 = _tmpUserLesson_89.getIconUrl();
          if (_tmp_94 == null) {
            stmt.bindNull(165);
          } else {
            stmt.bindString(165, _tmp_94);
          }
          final String _tmp_95 = _tmpUserLesson_89.getColor();
          if (_tmp_95 == null) {
            stmt.bindNull(166);
          } else {
            stmt.bindString(166, _tmp_95);
          }
          final String _tmp_96 = _tmpUserLesson_89.getUserName();
          if (_tmp_96 == null) {
            stmt.bindNull(167);
          } else {
            stmt.bindString(167, _tmp_96);
          }
          final String _tmp_97 = _tmpUserLesson_89.getAvatarUrl();
          if (_tmp_97 == null) {
            stmt.bindNull(168);
          } else {
            stmt.bindString(168, _tmp_97);
          }
          final String _tmp_98 = _tmpUserLesson_89.getBadge();
          if (_tmp_98 == null) {
            stmt.bindNull(169);
          } else {
            stmt.bindString(169, _tmp_98);
          }
          stmt.bindLong(170, _tmpUserLesson_89.getLevel());
          stmt.bindLong(171, _tmpUserLesson_89.getXp());
          final Long _tmp_99 = DateConverter.toTimestamp(_tmpUserLesson_89.getDate());
          if (_tmp_99 == null) {
            stmt.bindNull(172);
          } else {
            stmt.bindLong(172, _tmp_99);
          }
          final int _tmp_100 = _tmpUserLesson_89.isBookmarked() ? 1 : 0;
          stmt.bindLong(173, _tmp_100);
          stmt.bindLong(174, _tmpUserLesson_89.getComments());
          stmt.bindLong(175, _tmpUserLesson_89.getViewCount());
          final String _tmp_101 = _tmpUserLesson_89.getUrl();
          if (_tmp_101 == null) {
            stmt.bindNull(176);
          } else {
            stmt.bindString(176, _tmp_101);
          }
          stmt.bindLong(177, _tmpUserLesson_89.getAccessLevel());
          stmt.bindLong(178, _tmpUserLesson_89.getItemType());
          // Parts are turned into a single string in column 179 by the converter held in the
          // field; a null result is stored as NULL.
          final String _tmp_102 = __partListConverter.partsToJson(_tmpUserLesson_89.getParts());
          if (_tmp_102 == null) {
            stmt.bindNull(179);
          } else {
            stmt.bindString(179, _tmp_102);
          }
          // The next lesson is optional inside a present lesson; when it is absent, only 180 to
          // 194 are NULL and the lesson's own columns keep their values.
          final Collection.Item _tmpNext_103 = _tmpUserLesson_89.getNextLesson();
          if (_tmpNext_103 != null) {
            final Long _tmp_104 = DateConverter.toTimestamp(_tmpNext_103.getDate());
            if (_tmp_104 == null) {
              stmt.bindNull(180);
            } else {
              stmt.bindLong(180, _tmp_104);
            }
            stmt.bindLong(181, _tmpNext_103.getItemId());
            final int _tmp_105 = _tmpNext_103.isBookmarked() ? 1 : 0;
            stmt.bindLong(182, _tmp_105);
            stmt.bindLong(183, _tmpNext_103.getId());
            stmt.bindLong(184, _tmpNext_103.getItemType());
            stmt.bindLong(185, _tmpNext_103.getType());
            stmt.bindLong(186, _tmpNext_103.getViewCount());
            stmt.bindLong(187, _tmpNext_103.getComments());
            final String _tmp_106 = _tmpNext_103.getName();
            if (_tmp_106 == null) {
              stmt.bindNull(188);
            } else {
              stmt.bindString(188, _tmp_106);
            }
            final String _tmp_107 = _tmpNext_103.getIconUrl();
            if (_tmp_107 == null) {
              stmt.bindNull(189);
            } else {
              stmt.bindString(189, _tmp_107);
            }
            final String _tmp_108 = _tmpNext_103.getColor();
            if (_tmp_108 == null) {
              stmt.bindNull(190);
            } else {
              stmt.bindString(190, _tmp_108);
            }
            final String _tmp_109 = _tmpNext_103.getLanguage();
            if (_tmp_109 == null) {
              stmt.bindNull(191);
            } else {
              stmt.bindString(191, _tmp_109);
            }
            final String _tmp_110 = _tmpNext_103.getUserName();
            if (_tmp_110 == null) {
              stmt.bindNull(192);
            } else {
              stmt.bindString(192, _tmp_110);
            }
            final String _tmp_111 = _tmpNext_103.getBadge();
            if (_tmp_111 == null) {
              stmt.bindNull(193);
            } else {
              stmt.bindString(193, _tmp_111);
            }
            // Progress is bound as a double; the read side takes it back with getFloat.
            stmt.bindDouble(194, _tmpNext_103.getProgress());
          } else {
            // 15 NULLs for a lesson without a next lesson.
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
            stmt.bindNull(194);
          }
        } else {
          // No user lesson: 39 NULLs, covering the lesson's 24 columns and its next lesson's 15,
          // so both read back as null.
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
          stmt.bindNull(194);
        }
        // UserPost fills the last 16 columns, 195 to 210, which is where the 210 placeholders of
        // the insert end.
        final UserPost _tmpUserPost_112 = value.getUserPost();
        if (_tmpUserPost_112 != null) {
          stmt.bindLong(195, _tmpUserPost_112.getId());
          stmt.bindLong(196, _tmpUserPost_112.getUserId());
          final String _tmp_113 = _tmpUserPost_112.getMessage();
          if (_tmp_113 == null) {
            stmt.bindNull(197);
          } else {
            stmt.bindString(197, _tmp_113);
          }
          final String _tmp_114 = _tmpUserPost_112.getImageUrl();
          if (_tmp_114 == null) {
            stmt.bindNull(198);
          } else {
            stmt.bindString(198, _tmp_114);
          }
          final Long _tmp_115 = DateConverter.toTimestamp(_tmpUserPost_112.getDate());
          if (_tmp_115 == null) {
            stmt.bindNull(199);
          } else {
            stmt.bindLong(199, _tmp_115);
          }
          final String _tmp_116 = _tmpUserPost_112.getUserName();
          if (_tmp_116 == null) {
            stmt.bindNull(200);
          } else {
            stmt.bindString(200, _tmp_116);
          }
          final String _tmp_117 = _tmpUserPost_112.getAvatarUrl();
          if (_tmp_117 == null) {
            stmt.bindNull(201);
          } else {
            stmt.bindString(201, _tmp_117);
          }
          final String _tmp_118 = _tmpUserPost_112.getBadge();
          if (_tmp_118 == null) {
            stmt.bindNull(202);
          } else {
            stmt.bindString(202, _tmp_118);
          }
          stmt.bindLong(203, _tmpUserPost_112.getVotes());
          stmt.bindLong(204, _tmpUserPost_112.getVote());
          stmt.bindLong(205, _tmpUserPost_112.getComments());
          final String _tmp_119 = _tmpUserPost_112.getVideoStoryScreenUrl();
          if (_tmp_119 == null) {
            stmt.bindNull(206);
          } else {
            stmt.bindString(206, _tmp_119);
          }
          final String _tmp_120 = _tmpUserPost_112.getVideoStoryCameraUrl();
          if (_tmp_120 == null) {
            stmt.bindNull(207);
          } else {
            stmt.bindString(207, _tmp_120);
          }
          final String _tmp_121 = _tmpUserPost_112.getVideoStoryId();
          if (_tmp_121 == null) {
            stmt.bindNull(208);
          } else {
            stmt.bindString(208, _tmp_121);
          }
          // isSeen goes in as 1 or 0 at column 209; the view count in 210 is the final value bound
          // for a row.
          final int _tmp_122 = _tmpUserPost_112.isSeen() ? 1 : 0;
          stmt.bindLong(209, _tmp_122);
          stmt.bindLong(210, _tmpUserPost_112.getViewCount());
        } else {
          // 16 NULLs close the row for an item without a user post; after this block every
          // position 1 to 210 has been bound on both paths of every record.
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
        }
      }
    };
    // Created once and shared. DELETE without a WHERE clause removes the rows of both feeds
    // together.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM FeedItem";
      }
    };
  }

  // Writes the whole list inside one transaction: either every item is stored, or, if an insert
  // throws, setTransactionSuccessful is skipped and endTransaction rolls the batch back. An empty
  // list commits a transaction that writes nothing.
  @Override
  public void insertAll(final List<FeedItem> items) {
    // Room check that throws if this blocking method is called inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes each item in list order; when two items of the same list
      // clash on a uniqueness constraint, the later one replaces the earlier because of OR
      // REPLACE.
      __insertionAdapterOfFeedItem.insert(items);
      // Reached only if every insert returned without throwing; it marks the transaction for
      // commit.
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether or not an insert threw, so the transaction is never left open; it commits
      // only if the success flag was set.
      __db.endTransaction();
    }
  }

  // Empties the whole table in one transaction; both feeds go, not only one.
  @Override
  public void deleteAll() {
    // Same blocking-call guard as in insertAll.
    __db.assertNotSuspendingTransaction();
    // Taken from the shared statement before the transaction and handed back in finally; release
    // must follow every acquire so the cached statement can be reused by the next call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // Deletes every row; the returned row count is not used.
      _stmt.executeUpdateDelete();
      // Set only when the delete returned normally, so a failure rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction, also when the delete threw.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // status picks the feed: true for the current user's own items. Newest first.
  @Override
  public List<FeedItem> getCurrentUser(final boolean status) {
    // ORDER BY date DESC puts the largest stored timestamp first, and SQLite sorts NULL as the
    // smallest value, so items without a date come last. For stored dates 200, NULL and 100 the
    // order is 200, 100, NULL.
    final String _sql = "SELECT * FROM FeedItem WHERE currentUserFeed = ? ORDER BY date DESC";
    // Pooled query object with room for one argument; it is released in the finally block so the
    // pool can hand it out again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The flag is bound as 1 or 0, the same values bind writes to currentUserFeed, so each row
    // written by insertAll matches exactly one of the two feeds.
    final int _tmp_arg0 = status ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp_arg0);
    // Same blocking-call guard as the writes.
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and with no cancellation signal; the cursor is
    // closed in finally.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. CursorUtil throws when a
      // name is missing from the result, so a column renamed in the table but not here fails on
      // the first call rather than reading wrong data.
      final int _cursorIndexOfFeedItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "feedItemId");
      final int _cursorIndexOfFeedVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "feedVotes");
      final int _cursorIndexOfFeedVote = CursorUtil.getColumnIndexOrThrow(_cursor, "feedVote");
      final int _cursorIndexOfToId = CursorUtil.getColumnIndexOrThrow(_cursor, "toId");
      final int _cursorIndexOfFromId = CursorUtil.getColumnIndexOrThrow(_cursor, "fromId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
      final int _cursorIndexOfCurrentUserFeed = CursorUtil.getColumnIndexOrThrow(_cursor, "currentUserFeed");
      final int _cursorIndexOfIsExpanded = CursorUtil.getColumnIndexOrThrow(_cursor, "isExpanded");
      final int _cursorIndexOfCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "courseId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfCourseTags = CursorUtil.getColumnIndexOrThrow(_cursor, "courseTags");
      final int _cursorIndexOfCourseLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "courseLanguage");
      final int _cursorIndexOfAlias = CursorUtil.getColumnIndexOrThrow(_cursor, "alias");
      final int _cursorIndexOfHasAdditionalLessons = CursorUtil.getColumnIndexOrThrow(_cursor, "hasAdditionalLessons");
      final int _cursorIndexOfModuleId = CursorUtil.getColumnIndexOrThrow(_cursor, "module_id");
      final int _cursorIndexOfModuleGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "module_groupId");
      final int _cursorIndexOfModuleName = CursorUtil.getColumnIndexOrThrow(_cursor, "module_name");
      final int _cursorIndexOfModuleAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "module_alignment");
      final int _cursorIndexOfModuleHintPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "module_hintPrice");
      final int _cursorIndexOfModuleSkipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "module_skipPrice");
      final int _cursorIndexOfModuleRewardXp = CursorUtil.getColumnIndexOrThrow(_cursor, "module_rewardXp");
      final int _cursorIndexOfModuleAllowShortcut = CursorUtil.getColumnIndexOrThrow(_cursor, "module_allowShortcut");
      final int _cursorIndexOfAchievementId = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_id");
      final int _cursorIndexOfAchievementTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "achievement_title");
      final int _cursorIndexOfPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "points");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfIsUnlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isUnlocked");
      final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfUnlockDate = CursorUtil.getColumnIndexOrThrow(_cursor, "unlockDate");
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
      final int _cursorIndexOfPostId = CursorUtil.getColumnIndexOrThrow(_cursor, "postId");
      final int _cursorIndexOfPostRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "postRowIndex");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfPostUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "postUserId");
      final int _cursorIndexOfPostMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "postMessage");
      final int _cursorIndexOfEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "editMessage");
      final int _cursorIndexOfPostUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "postUserName");
      final int _cursorIndexOfPostAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "postAvatarUrl");
      final int _cursorIndexOfPostXp = CursorUtil.getColumnIndexOrThrow(_cursor, "postXp");
      final int _cursorIndexOfPostLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "postLevel");
      // The post's index column; it has no prefix, matching the backtick-quoted index in the
      // insert list.
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfPostAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "postAccessLevel");
      final int _cursorIndexOfPostDate = CursorUtil.getColumnIndexOrThrow(_cursor, "postDate");
      final int _cursorIndexOfInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inEditMode");
      final int _cursorIndexOfValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "validationError");
      final int _cursorIndexOfPostVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "postVotes");
      final int _cursorIndexOfPostVote = CursorUtil.getColumnIndexOrThrow(_cursor, "postVote");
      final int _cursorIndexOfPostTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "postTitle");
      final int _cursorIndexOfIsFollowing = CursorUtil.getColumnIndexOrThrow(_cursor, "isFollowing");
      final int _cursorIndexOfPostCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "postCourseId");
      final int _cursorIndexOfAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "answers");
      final int _cursorIndexOfOrdering = CursorUtil.getColumnIndexOrThrow(_cursor, "ordering");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfIsAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "isAccepted");
      final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
      final int _cursorIndexOfStableId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableId");
      final int _cursorIndexOfModifyUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyUserId");
      final int _cursorIndexOfModifyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyDate");
      final int _cursorIndexOfModifyUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyUserName");
      final int _cursorIndexOfPostBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "postBadge");
      final int _cursorIndexOfPostIsCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "postIsCurrentUser");
      final int _cursorIndexOfPostViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "postViewCount");
      final int _cursorIndexOfCommentReplyMode = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_replyMode");
      final int _cursorIndexOfCommentQuizId = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_quizId");
      final int _cursorIndexOfCommentType = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_type");
      final int _cursorIndexOfCommentReplies = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_replies");
      final int _cursorIndexOfCommentForceDown = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_forceDown");
      final int _cursorIndexOfCommentVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_votes");
      final int _cursorIndexOfCommentVote = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_vote");
      final int _cursorIndexOfCommentId = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_id");
      final int _cursorIndexOfCommentParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_parentId");
      final int _cursorIndexOfCommentUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_userId");
      final int _cursorIndexOfCommentMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_message");
      final int _cursorIndexOfCommentEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_editMessage");
      final int _cursorIndexOfCommentUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_userName");
      final int _cursorIndexOfCommentAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_avatarUrl");
      final int _cursorIndexOfCommentBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_badge");
      final int _cursorIndexOfCommentXp = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_xp");
      final int _cursorIndexOfCommentLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_level");
      final int _cursorIndexOfCommentIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_index");
      final int _cursorIndexOfCommentAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_accessLevel");
      final int _cursorIndexOfCommentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_date");
      final int _cursorIndexOfCommentInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_inEditMode");
      final int _cursorIndexOfCommentValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "comment_validationError");
      final int _cursorIndexOfCodeId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeId");
      final int _cursorIndexOfVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "votes");
      final int _cursorIndexOfVote = CursorUtil.getColumnIndexOrThrow(_cursor, "vote");
      final int _cursorIndexOfPublicId = CursorUtil.getColumnIndexOrThrow(_cursor, "publicId");
      final int _cursorIndexOfCodeName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeName");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfSourceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceCode");
      final int _cursorIndexOfCssCode = CursorUtil.getColumnIndexOrThrow(_cursor, "cssCode");
      final int _cursorIndexOfJsCode = CursorUtil.getColumnIndexOrThrow(_cursor, "jsCode");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedDate");
      final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
      final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
      final int _cursorIndexOfCodeUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserId");
      final int _cursorIndexOfCodeUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserName");
      // Bare avatarUrl, xp and level below are the code record's columns (139, 141, 142), not a
      // user's.
      final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
      final int _cursorIndexOfCodeBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "codeBadge");
      final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfCodeAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "codeAccessLevel");
      final int _cursorIndexOfCodeRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "codeRowIndex");
      final int _cursorIndexOfIsCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrentUser");
      final int _cursorIndexOfCodeViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "codeViewCount");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfUserXp = CursorUtil.getColumnIndexOrThrow(_cursor, "user_xp");
      final int _cursorIndexOfUserLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "user_level");
      final int _cursorIndexOfUserEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "user_email");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_name");
      final int _cursorIndexOfUserAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatarUrl");
      final int _cursorIndexOfUserAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "user_accessLevel");
      final int _cursorIndexOfUserAlternateName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_alternateName");
      final int _cursorIndexOfUserBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "user_badge");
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
      // Sized to the row count; a feed with no rows gives an empty list, never null.
      final List<FeedItem> _result = new ArrayList<FeedItem>(_cursor.getCount());
      // One FeedItem per row, built field by field; each nested record is built only when its
      // columns are not all NULL.
      while (_cursor.moveToNext()) {
        final FeedItem _item = new FeedItem();
        _item.setId(_cursor.getInt(_cursorIndexOfFeedItemId));
        _item.setVotes(_cursor.getInt(_cursorIndexOfFeedVotes));
        _item.setVote(_cursor.getInt(_cursorIndexOfFeedVote));
        _item.setToId(_cursor.getInt(_cursorIndexOfToId));
        _item.setFromId(_cursor.getInt(_cursorIndexOfFromId));
        final Long _tmp_1;
        // A NULL date stays a null Long and is handed to DateConverter.toDate, mirroring the NULL
        // that bind writes when the converter gave null.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _item.setDate(DateConverter.toDate(_tmp_1));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setTitle(_cursor.getString(_cursorIndexOfTitle));
        _item.setMessage(_cursor.getString(_cursorIndexOfMessage));
        _item.setPackageName(_cursor.getString(_cursorIndexOfPackageName));
        // Stored as 1 or 0; any non-zero value reads as true.
        _item.setCurrentUserFeed(_cursor.getInt(_cursorIndexOfCurrentUserFeed) != 0);
        _item.setExpanded(_cursor.getInt(_cursorIndexOfIsExpanded) != 0);
        final Course _tmpCourse_2;
        // Course is rebuilt unless all seven of its columns are NULL. Because bind writes the id
        // whenever a course exists, a stored course always has a non-NULL courseId and comes back
        // as an object, while an absent one comes back null.
        if (!(_cursor.isNull(_cursorIndexOfCourseId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfVersion) && _cursor.isNull(_cursorIndexOfCourseTags) && _cursor.isNull(_cursorIndexOfCourseLanguage) && _cursor.isNull(_cursorIndexOfAlias) && _cursor.isNull(_cursorIndexOfHasAdditionalLessons))) {
          _tmpCourse_2 = new Course();
          _tmpCourse_2.setId(_cursor.getInt(_cursorIndexOfCourseId));
          _tmpCourse_2.setName(_cursor.getString(_cursorIndexOfName));
          _tmpCourse_2.setVersion(_cursor.getInt(_cursorIndexOfVersion));
          _tmpCourse_2.setTags(_cursor.getString(_cursorIndexOfCourseTags));
          _tmpCourse_2.setLanguage(_cursor.getString(_cursorIndexOfCourseLanguage));
          _tmpCourse_2.setAlias(_cursor.getString(_cursorIndexOfAlias));
          _tmpCourse_2.setHasAdditionalLessons(_cursor.getInt(_cursorIndexOfHasAdditionalLessons) != 0);
        } else {
          _tmpCourse_2 = null;
        }
        _item.setCourse(_tmpCourse_2);
        final Module _tmpModule_3;
        // Same test over the eight module columns 20 to 27.
        if (!(_cursor.isNull(_cursorIndexOfModuleId) && _cursor.isNull(_cursorIndexOfModuleGroupId) && _cursor.isNull(_cursorIndexOfModuleName) && _cursor.isNull(_cursorIndexOfModuleAlignment) && _cursor.isNull(_cursorIndexOfModuleHintPrice) && _cursor.isNull(_cursorIndexOfModuleSkipPrice) && _cursor.isNull(_cursorIndexOfModuleRewardXp) && _cursor.isNull(_cursorIndexOfModuleAllowShortcut))) {
          _tmpModule_3 = new Module();
          _tmpModule_3.setId(_cursor.getInt(_cursorIndexOfModuleId));
          _tmpModule_3.setGroupId(_cursor.getInt(_cursorIndexOfModuleGroupId));
          _tmpModule_3.setName(_cursor.getString(_cursorIndexOfModuleName));
          _tmpModule_3.setAlignment(_cursor.getInt(_cursorIndexOfModuleAlignment));
          _tmpModule_3.setHintPrice(_cursor.getInt(_cursorIndexOfModuleHintPrice));
          _tmpModule_3.setSkipPrice(_cursor.getInt(_cursorIndexOfModuleSkipPrice));
          _tmpModule_3.setRewardXp(_cursor.getInt(_cursorIndexOfModuleRewardXp));
          _tmpModule_3.setAllowShortcut(_cursor.getInt(_cursorIndexOfModuleAllowShortcut) != 0);
        } else {
          _tmpModule_3 = null;
        }
        // The module is assigned to the field directly, not through a setter as the other records
        // are.
        _item.module = _tmpModule_3;
        final Achievement _tmpAchievement_4;
        // Achievement is null only when all eight columns 28 to 35 are NULL; its unlock date is
        // read with its own isNull check because it can be NULL even when the achievement exists.
        if (!(_cursor.isNull(_cursorIndexOfAchievementId) && _cursor.isNull(_cursorIndexOfAchievementTitle) && _cursor.isNull(_cursorIndexOfPoints) && _cursor.isNull(_cursorIndexOfDescription) && _cursor.isNull(_cursorIndexOfIsUnlocked) && _cursor.isNull(_cursorIndexOfIcon) && _cursor.isNull(_cursorIndexOfColor) && _cursor.isNull(_cursorIndexOfUnlockDate))) {
          _tmpAchievement_4 = new Achievement();
          _tmpAchievement_4.setId(_cursor.getInt(_cursorIndexOfAchievementId));
          _tmpAchievement_4.setTitle(_cursor.getString(_cursorIndexOfAchievementTitle));
          _tmpAchievement_4.setPoints(_cursor.getInt(_cursorIndexOfPoints));
          _tmpAchievement_4.setDescription(_cursor.getString(_cursorIndexOfDescription));
          _tmpAchievement_4.setUnlocked(_cursor.getInt(_cursorIndexOfIsUnlocked) != 0);
          _tmpAchievement_4.setIcon(_cursor.getString(_cursorIndexOfIcon));
          _tmpAchievement_4.setColor(_cursor.getString(_cursorIndexOfColor));
          final Long _tmp_5;
          if (_cursor.isNull(_cursorIndexOfUnlockDate)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getLong(_cursorIndexOfUnlockDate);
          }
          _tmpAchievement_4.setUnlockDate(DateConverter.toDate(_tmp_5));
        } else {
          _tmpAchievement_4 = null;
        }
        _item.setAchievement(_tmpAchievement_4);
        final Contest _tmpContest_6;
        // The contest test covers all 34 contest, player and opponent columns, mirroring the 34
        // NULLs bind writes for a missing contest. A contest stored with both players absent still
        // has its id column set, so it is built with null player and opponent.
        if (!(_cursor.isNull(_cursorIndexOfContestId) && _cursor.isNull(_cursorIndexOfContestUserId) && _cursor.isNull(_cursorIndexOfContestExpireDate) && _cursor.isNull(_cursorIndexOfContestLastUpdate) && _cursor.isNull(_cursorIndexOfContestIsUpdated) && _cursor.isNull(_cursorIndexOfContestCourseId) && _cursor.isNull(_cursorIndexOfContestHeaderText) && _cursor.isNull(_cursorIndexOfContestName) && _cursor.isNull(_cursorIndexOfContestPlayerScore) && _cursor.isNull(_cursorIndexOfContestPlayerStatus) && _cursor.isNull(_cursorIndexOfContestPlayerResult) && _cursor.isNull(_cursorIndexOfContestPlayerRewardXp) && _cursor.isNull(_cursorIndexOfContestPlayerId) && _cursor.isNull(_cursorIndexOfContestPlayerXp) && _cursor.isNull(_cursorIndexOfContestPlayerLevel) && _cursor.isNull(_cursorIndexOfContestPlayerEmail) && _cursor.isNull(_cursorIndexOfContestPlayerName) && _cursor.isNull(_cursorIndexOfContestPlayerAvatarUrl) && _cursor.isNull(_cursorIndexOfContestPlayerAccessLevel) && _cursor.isNull(_cursorIndexOfContestPlayerAlternateName) && _cursor.isNull(_cursorIndexOfContestPlayerBadge) && _cursor.isNull(_cursorIndexOfContestOpponentScore) && _cursor.isNull(_cursorIndexOfContestOpponentStatus) && _cursor.isNull(_cursorIndexOfContestOpponentResult) && _cursor.isNull(_cursorIndexOfContestOpponentRewardXp) && _cursor.isNull(_cursorIndexOfContestOpponentId) && _cursor.isNull(_cursorIndexOfContestOpponentXp) && _cursor.isNull(_cursorIndexOfContestOpponentLevel) && _cursor.isNull(_cursorIndexOfContestOpponentEmail) && _cursor.isNull(_cursorIndexOfContestOpponentName) && _cursor.isNull(_cursorIndexOfContestOpponentAvatarUrl) && _cursor.isNull(_cursorIndexOfContestOpponentAccessLevel) && _cursor.isNull(_cursorIndexOfContestOpponentAlternateName) && _cursor.isNull(_cursorIndexOfContestOpponentBadge))) {
          _tmpContest_6 = new Contest();
          _tmpContest_6.setId(_cursor.getInt(_cursorIndexOfContestId));
          _tmpContest_6.setUserId(_cursor.getInt(_cursorIndexOfContestUserId));
          final Long _tmp_7;
          if (_cursor.isNull(_cursorIndexOfContestExpireDate)) {
            _tmp_7 = null;
          } else {
            _tmp_7 = _cursor.getLong(_cursorIndexOfContestExpireDate);
          }
          _tmpContest_6.setExpireDate(DateConverter.toDate(_tmp_7));
          final Long _tmp_8;
          if (_cursor.isNull(_cursorIndexOfContestLastUpdate)) {
            _tmp_8 = null;
          } else {
            _tmp_8 = _cursor.getLong(_cursorIndexOfContestLastUpdate);
          }
          _tmpContest_6.setLastUpdate(DateConverter.toDate(_tmp_8));
          _tmpContest_6.setIsUpdated(_cursor.getInt(_cursorIndexOfContestIsUpdated) != 0);
          _tmpContest_6.setCourseId(_cursor.getInt(_cursorIndexOfContestCourseId));
          _tmpContest_6.setHeaderText(_cursor.getString(_cursorIndexOfContestHeaderText));
          _tmpContest_6.setName(_cursor.getString(_cursorIndexOfContestName));
          final Player _tmpPlayer_9;
          // Player test over its own 13 columns only, so a contest stored without a player gets
          // null here while its other fields are filled.
          if (!(_cursor.isNull(_cursorIndexOfContestPlayerScore) && _cursor.isNull(_cursorIndexOfContestPlayerStatus) && _cursor.isNull(_cursorIndexOfContestPlayerResult) && _cursor.isNull(_cursorIndexOfContestPlayerRewardXp) && _cursor.isNull(_cursorIndexOfContestPlayerId) && _cursor.isNull(_cursorIndexOfContestPlayerXp) && _cursor.isNull(_cursorIndexOfContestPlayerLevel) && _cursor.isNull(_cursorIndexOfContestPlayerEmail) && _cursor.isNull(_cursorIndexOfContestPlayerName) && _cursor.isNull(_cursorIndexOfContestPlayerAvatarUrl) && _cursor.isNull(_cursorIndexOfContestPlayerAccessLevel) && _cursor.isNull(_cursorIndexOfContestPlayerAlternateName) && _cursor.isNull(_cursorIndexOfContestPlayerBadge))) {
            _tmpPlayer_9 = new Player();
            _tmpPlayer_9.setScore(_cursor.getInt(_cursorIndexOfContestPlayerScore));
            _tmpPlayer_9.setStatus(_cursor.getInt(_cursorIndexOfContestPlayerStatus));
            _tmpPlayer_9.setResult(_cursor.getInt(_cursorIndexOfContestPlayerResult));
            _tmpPlayer_9.setRewardXp(_cursor.getInt(_cursorIndexOfContestPlayerRewardXp));
            _tmpPlayer_9.setId(_cursor.getInt(_cursorIndexOfContestPlayerId));
            _tmpPlayer_9.setXp(_cursor.getInt(_cursorIndexOfContestPlayerXp));
            _tmpPlayer_9.setLevel(_cursor.getInt(_cursorIndexOfContestPlayerLevel));
            _tmpPlayer_9.setEmail(_cursor.getString(_cursorIndexOfContestPlayerEmail));
            _tmpPlayer_9.setName(_cursor.getString(_cursorIndexOfContestPlayerName));
            _tmpPlayer_9.setAvatarUrl(_cursor.getString(_cursorIndexOfContestPlayerAvatarUrl));
            _tmpPlayer_9.setAccessLevel(_cursor.getInt(_cursorIndexOfContestPlayerAccessLevel));
            _tmpPlayer_9.setAlternateName(_cursor.getString(_cursorIndexOfContestPlayerAlternateName));
            _tmpPlayer_9.setBadge(_cursor.getString(_cursorIndexOfContestPlayerBadge));
          } else {
            _tmpPlayer_9 = null;
          }
          _tmpContest_6.setPlayer(_tmpPlayer_9);
          final Player _tmpOpponent_10;
          // Same 13-column test for the opponent, independent of the player: either side can come
          // back null while the other is built.
          if (!(_cursor.isNull(_cursorIndexOfContestOpponentScore) && _cursor.isNull(_cursorIndexOfContestOpponentStatus) && _cursor.isNull(_cursorIndexOfContestOpponentResult) && _cursor.isNull(_cursorIndexOfContestOpponentRewardXp) && _cursor.isNull(_cursorIndexOfContestOpponentId) && _cursor.isNull(_cursorIndexOfContestOpponentXp) && _cursor.isNull(_cursorIndexOfContestOpponentLevel) && _cursor.isNull(_cursorIndexOfContestOpponentEmail) && _cursor.isNull(_cursorIndexOfContestOpponentName) && _cursor.isNull(_cursorIndexOfContestOpponentAvatarUrl) && _cursor.isNull(_cursorIndexOfContestOpponentAccessLevel) && _cursor.isNull(_cursorIndexOfContestOpponentAlternateName) && _cursor.isNull(_cursorIndexOfContestOpponentBadge))) {
            _tmpOpponent_10 = new Player();
            _tmpOpponent_10.setScore(_cursor.getInt(_cursorIndexOfContestOpponentScore));
            _tmpOpponent_10.setStatus(_cursor.getInt(_cursorIndexOfContestOpponentStatus));
            _tmpOpponent_10.setResult(_cursor.getInt(_cursorIndexOfContestOpponentResult));
            _tmpOpponent_10.setRewardXp(_cursor.getInt(_cursorIndexOfContestOpponentRewardXp));
            _tmpOpponent_10.setId(_cursor.getInt(_cursorIndexOfContestOpponentId));
            _tmpOpponent_10.setXp(_cursor.getInt(_cursorIndexOfContestOpponentXp));
            _tmpOpponent_10.setLevel(_cursor.getInt(_cursorIndexOfContestOpponentLevel));
            _tmpOpponent_10.setEmail(_cursor.getString(_cursorIndexOfContestOpponentEmail));
            _tmpOpponent_10.setName(_cursor.getString(_cursorIndexOfContestOpponentName));
            _tmpOpponent_10.setAvatarUrl(_cursor.getString(_cursorIndexOfContestOpponentAvatarUrl));
            _tmpOpponent_10.setAccessLevel(_cursor.getInt(_cursorIndexOfContestOpponentAccessLevel));
            _tmpOpponent_10.setAlternateName(_cursor.getString(_cursorIndexOfContestOpponentAlternateName));
            _tmpOpponent_10.setBadge(_cursor.getString(_cursorIndexOfContestOpponentBadge));
          } else {
            _tmpOpponent_10 = null;
          }
          _tmpContest_6.setOpponent(_tmpOpponent_10);
        } else {
          _tmpContest_6 = null;
        }
        _item.setContest(_tmpContest_6);
        final Post _tmpPost_11;
        // Post is rebuilt unless all 32 columns are NULL; its id, row index and other int fields
        // are always written when a post exists, so a stored post always passes.
        if (!(_cursor.isNull(_cursorIndexOfPostId) && _cursor.isNull(_cursorIndexOfPostRowIndex) && _cursor.isNull(_cursorIndexOfParentId) && _cursor.isNull(_cursorIndexOfPostUserId) && _cursor.isNull(_cursorIndexOfPostMessage) && _cursor.isNull(_cursorIndexOfEditMessage) && _cursor.isNull(_cursorIndexOfPostUserName) && _cursor.isNull(_cursorIndexOfPostAvatarUrl) && _cursor.isNull(_cursorIndexOfPostXp) && _cursor.isNull(_cursorIndexOfPostLevel) && _cursor.isNull(_cursorIndexOfIndex) && _cursor.isNull(_cursorIndexOfPostAccessLevel) && _cursor.isNull(_cursorIndexOfPostDate) && _cursor.isNull(_cursorIndexOfInEditMode) && _cursor.isNull(_cursorIndexOfValidationError) && _cursor.isNull(_cursorIndexOfPostVotes) && _cursor.isNull(_cursorIndexOfPostVote) && _cursor.isNull(_cursorIndexOfPostTitle) && _cursor.isNull(_cursorIndexOfIsFollowing) && _cursor.isNull(_cursorIndexOfPostCourseId) && _cursor.isNull(_cursorIndexOfAnswers) && _cursor.isNull(_cursorIndexOfOrdering) && _cursor.isNull(_cursorIndexOfTags) && _cursor.isNull(_cursorIndexOfIsAccepted) && _cursor.isNull(_cursorIndexOfAlignment) && _cursor.isNull(_cursorIndexOfStableId) && _cursor.isNull(_cursorIndexOfModifyUserId) && _cursor.isNull(_cursorIndexOfModifyDate) && _cursor.isNull(_cursorIndexOfModifyUserName) && _cursor.isNull(_cursorIndexOfPostBadge) && _cursor.isNull(_cursorIndexOfPostIsCurrentUser) && _cursor.isNull(_cursorIndexOfPostViewCount))) {
          _tmpPost_11 = new Post();
          _tmpPost_11.setId(_cursor.getInt(_cursorIndexOfPostId));
          _tmpPost_11.setRowIndex(_cursor.getInt(_cursorIndexOfPostRowIndex));
          _tmpPost_11.setParentId(_cursor.getInt(_cursorIndexOfParentId));
          _tmpPost_11.setUserId(_cursor.getInt(_cursorIndexOfPostUserId));
          _tmpPost_11.setMessage(_cursor.getString(_cursorIndexOfPostMessage));
          _tmpPost_11.setEditMessage(_cursor.getString(_cursorIndexOfEditMessage));
          _tmpPost_11.setUserName(_cursor.getString(_cursorIndexOfPostUserName));
          _tmpPost_11.setAvatarUrl(_cursor.getString(_cursorIndexOfPostAvatarUrl));
          _tmpPost_11.setXp(_cursor.getInt(_cursorIndexOfPostXp));
          _tmpPost_11.setLevel(_cursor.getInt(_cursorIndexOfPostLevel));
          _tmpPost_11.setIndex(_cursor.getInt(_cursorIndexOfIndex));
          _tmpPost_11.setAccessLevel(_cursor.getInt(_cursorIndexOfPostAccessLevel));
          final Long _tmp_12;
          if (_cursor.isNull(_cursorIndexOfPostDate)) {
            _tmp_12 = null;
          } else {
            _tmp_12 = _cursor.getLong(_cursorIndexOfPostDate);
          }
          _tmpPost_11.setDate(DateConverter.toDate(_tmp_12));
          _tmpPost_11.setInEditMode(_cursor.getInt(_cursorIndexOfInEditMode) != 0);
          _tmpPost_11.setValidationError(_cursor.getString(_cursorIndexOfValidationError));
          _tmpPost_11.setVotes(_cursor.getInt(_cursorIndexOfPostVotes));
          _tmpPost_11.setVote(_cursor.getInt(_cursorIndexOfPostVote));
          _tmpPost_11.setTitle(_cursor.getString(_cursorIndexOfPostTitle));
          _tmpPost_11.setFollowing(_cursor.getInt(_cursorIndexOfIsFollowing) != 0);
          _tmpPost_11.setCourseId(_cursor.getInt(_cursorIndexOfPostCourseId));
          _tmpPost_11.setAnswers(_cursor.getInt(_cursorIndexOfAnswers));
          _tmpPost_11.setOrdering(_cursor.getInt(_cursorIndexOfOrdering));
          // Tags come back through StringListConverter.splitCommaSeparated, the read side of the
          // joinCommaSeparated call in bind.
          _tmpPost_11.setTags(StringListConverter.splitCommaSeparated(_cursor.getString(_cursorIndexOfTags)));
          _tmpPost_11.setAccepted(_cursor.getInt(_cursorIndexOfIsAccepted) != 0);
          _tmpPost_11.setAlignment(_cursor.getInt(_cursorIndexOfAlignment));
          _tmpPost_11.setStableId(_cursor.getInt(_cursorIndexOfStableId));
          // Reads NULL as null rather than 0, so an unset modifier stays distinct from the value
          // 0.
          final Integer _tmp_13;
          if (_cursor.isNull(_cursorIndexOfModifyUserId)) {
            _tmp_13 = null;
          } else {
            _tmp_13 = _cursor.getInt(_cursorIndexOfModifyUserId);
          }
          _tmpPost_11.setModifyUserId(_tmp_13);
          final Long _tmp_14;
          if (_cursor.isNull(_cursorIndexOfModifyDate)) {
            _tmp_14 = null;
          } else {
            _tmp_14 = _cursor.getLong(_cursorIndexOfModifyDate);
          }
          _tmpPost_11.setModifyDate(DateConverter.toDate(_tmp_14));
          _tmpPost_11.setModifyUserName(_cursor.getString(_cursorIndexOfModifyUserName));
          _tmpPost_11.setBadge(_cursor.getString(_cursorIndexOfPostBadge));
          _tmpPost_11.setCurrentUser(_cursor.getInt(_cursorIndexOfPostIsCurrentUser) != 0);
          _tmpPost_11.setViewCount(_cursor.getInt(_cursorIndexOfPostViewCount));
        } else {
          _tmpPost_11 = null;
        }
        _item.setPost(_tmpPost_11);
        final LessonComment _tmpComment_15;
        // 22-column test for the comment; its fields are then set in the order of the insert list,
        // reply mode first.
        if (!(_cursor.isNull(_cursorIndexOfCommentReplyMode) && _cursor.isNull(_cursorIndexOfCommentQuizId) && _cursor.isNull(_cursorIndexOfCommentType) && _cursor.isNull(_cursorIndexOfCommentReplies) && _cursor.isNull(_cursorIndexOfCommentForceDown) && _cursor.isNull(_cursorIndexOfCommentVotes) && _cursor.isNull(_cursorIndexOfCommentVote) && _cursor.isNull(_cursorIndexOfCommentId) && _cursor.isNull(_cursorIndexOfCommentParentId) && _cursor.isNull(_cursorIndexOfCommentUserId) && _cursor.isNull(_cursorIndexOfCommentMessage) && _cursor.isNull(_cursorIndexOfCommentEditMessage) && _cursor.isNull(_cursorIndexOfCommentUserName) && _cursor.isNull(_cursorIndexOfCommentAvatarUrl) && _cursor.isNull(_cursorIndexOfCommentBadge) && _cursor.isNull(_cursorIndexOfCommentXp) && _cursor.isNull(_cursorIndexOfCommentLevel) && _cursor.isNull(_cursorIndexOfCommentIndex) && _cursor.isNull(_cursorIndexOfCommentAccessLevel) && _cursor.isNull(_cursorIndexOfCommentDate) && _cursor.isNull(_cursorIndexOfCommentInEditMode) && _cursor.isNull(_cursorIndexOfCommentValidationError))) {
          _tmpComment_15 = new LessonComment();
          _tmpComment_15.setReplyMode(_cursor.getInt(_cursorIndexOfCommentReplyMode) != 0);
          _tmpComment_15.setQuizId(_cursor.getInt(_cursorIndexOfCommentQuizId));
          _tmpComment_15.setType(_cursor.getInt(_cursorIndexOfCommentType));
          _tmpComment_15.setReplies(_cursor.getInt(_cursorIndexOfCommentReplies));
          _tmpComment_15.setForceDown(_cursor.getInt(_cursorIndexOfCommentForceDown) != 0);
          _tmpComment_15.setVotes(_cursor.getInt(_cursorIndexOfCommentVotes));
          _tmpComment_15.setVote(_cursor.getInt(_cursorIndexOfCommentVote));
          _tmpComment_15.setId(_cursor.getInt(_cursorIndexOfCommentId));
          _tmpComment_15.setParentId(_cursor.getInt(_cursorIndexOfCommentParentId));
          _tmpComment_15.setUserId(_cursor.getInt(_cursorIndexOfCommentUserId));
          _tmpComment_15.setMessage(_cursor.getString(_cursorIndexOfCommentMessage));
          _tmpComment_15.setEditMessage(_cursor.getString(_cursorIndexOfCommentEditMessage));
          _tmpComment_15.setUserName(_cursor.getString(_cursorIndexOfCommentUserName));
          _tmpComment_15.setAvatarUrl(_cursor.getString(_cursorIndexOfCommentAvatarUrl));
          _tmpComment_15.setBadge(_cursor.getString(_cursorIndexOfCommentBadge));
          _tmpComment_15.setXp(_cursor.getInt(_cursorIndexOfCommentXp));
          _tmpComment_15.setLevel(_cursor.getInt(_cursorIndexOfCommentLevel));
          _tmpComment_15.setIndex(_cursor.getInt(_cursorIndexOfCommentIndex));
          _tmpComment_15.setAccessLevel(_cursor.getInt(_cursorIndexOfCommentAccessLevel));
          final Long _tmp_16;
          if (_cursor.isNull(_cursorIndexOfCommentDate)) {
            _tmp_16 = null;
          } else {
            _tmp_16 = _cursor.getLong(_cursorIndexOfCommentDate);
          }
          _tmpComment_15.setDate(DateConverter.toDate(_tmp_16));
          _tmpComment_15.setInEditMode(_cursor.getInt(_cursorIndexOfCommentInEditMode) != 0);
          _tmpComment_15.setValidationError(_cursor.getString(_cursorIndexOfCommentValidationError));
        } else {
          _tmpComment_15 = null;
        }
        _item.setComment(_tmpComment_15);
        final Code _tmpCode_17;
        // 23-column test for the code record; the bare names (votes, language, avatarUrl, xp,
        // level) are the code record's columns, not the item's or the post's.
        if (!(_cursor.isNull(_cursorIndexOfCodeId) && _cursor.isNull(_cursorIndexOfVotes) && _cursor.isNull(_cursorIndexOfVote) && _cursor.isNull(_cursorIndexOfPublicId) && _cursor.isNull(_cursorIndexOfCodeName) && _cursor.isNull(_cursorIndexOfLanguage) && _cursor.isNull(_cursorIndexOfSourceCode) && _cursor.isNull(_cursorIndexOfCssCode) && _cursor.isNull(_cursorIndexOfJsCode) && _cursor.isNull(_cursorIndexOfCreatedDate) && _cursor.isNull(_cursorIndexOfModifiedDate) && _cursor.isNull(_cursorIndexOfIsPublic) && _cursor.isNull(_cursorIndexOfComments) && _cursor.isNull(_cursorIndexOfCodeUserId) && _cursor.isNull(_cursorIndexOfCodeUserName) && _cursor.isNull(_cursorIndexOfAvatarUrl) && _cursor.isNull(_cursorIndexOfCodeBadge) && _cursor.isNull(_cursorIndexOfXp) && _cursor.isNull(_cursorIndexOfLevel) && _cursor.isNull(_cursorIndexOfCodeAccessLevel) && _cursor.isNull(_cursorIndexOfCodeRowIndex) && _cursor.isNull(_cursorIndexOfIsCurrentUser) && _cursor.isNull(_cursorIndexOfCodeViewCount))) {
          _tmpCode_17 = new Code();
          _tmpCode_17.setId(_cursor.getInt(_cursorIndexOfCodeId));
          _tmpCode_17.setVotes(_cursor.getInt(_cursorIndexOfVotes));
          _tmpCode_17.setVote(_cursor.getInt(_cursorIndexOfVote));
          _tmpCode_17.setPublicId(_cursor.getString(_cursorIndexOfPublicId));
          _tmpCode_17.setName(_cursor.getString(_cursorIndexOfCodeName));
          _tmpCode_17.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
          _tmpCode_17.setSourceCode(_cursor.getString(_cursorIndexOfSourceCode));
          _tmpCode_17.setCssCode(_cursor.getString(_cursorIndexOfCssCode));
          _tmpCode_17.setJsCode(_cursor.getString(_cursorIndexOfJsCode));
          final Long _tmp_18;
          if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
            _tmp_18 = null;
          } else {
            _tmp_18 = _cursor.getLong(_cursorIndexOfCreatedDate);
          }
          _tmpCode_17.setCreatedDate(DateConverter.toDate(_tmp_18));
          final Long _tmp_19;
          if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
            _tmp_19 = null;
          } else {
            _tmp_19 = _cursor.getLong(_cursorIndexOfModifiedDate);
          }
          _tmpCode_17.setModifiedDate(DateConverter.toDate(_tmp_19));
          _tmpCode_17.setPublic(_cursor.getInt(_cursorIndexOfIsPublic) != 0);
          _tmpCode_17.setComments(_cursor.getInt(_cursorIndexOfComments));
          _tmpCode_17.setUserId(_cursor.getInt(_cursorIndexOfCodeUserId));
          _tmpCode_17.setUserName(_cursor.getString(_cursorIndexOfCodeUserName));
          _tmpCode_17.setAvatarUrl(_cursor.getString(_cursorIndexOfAvatarUrl));
          _tmpCode_17.setBadge(_cursor.getString(_cursorIndexOfCodeBadge));
          _tmpCode_17.setXp(_cursor.getInt(_cursorIndexOfXp));
          _tmpCode_17.setLevel(_cursor.getInt(_cursorIndexOfLevel));
          _tmpCode_17.setAccessLevel(_cursor.getInt(_cursorIndexOfCodeAccessLevel));
          _tmpCode_17.setRowIndex(_cursor.getInt(_cursorIndexOfCodeRowIndex));
          _tmpCode_17.setCurrentUser(_cursor.getInt(_cursorIndexOfIsCurrentUser) != 0);
          _tmpCode_17.setViewCount(_cursor.getInt(_cursorIndexOfCodeViewCount));
        } else {
          _tmpCode_17 = null;
        }
        _item.setCode(_tmpCode_17);
        final User _tmpUser_20;
        // Nine user_ columns; the user is null only when all of them are NULL.
        if (!(_cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfUserXp) && _cursor.isNull(_cursorIndexOfUserLevel) && _cursor.isNull(_cursorIndexOfUserEmail) && _cursor.isNull(_cursorIndexOfUserName) && _cursor.isNull(_cursorIndexOfUserAvatarUrl) && _cursor.isNull(_cursorIndexOfUserAccessLevel) && _cursor.isNull(_cursorIndexOfUserAlternateName) && _cursor.isNull(_cursorIndexOfUserBadge))) {
          _tmpUser_20 = new User();
          _tmpUser_20.setId(_cursor.getInt(_cursorIndexOfUserId));
          _tmpUser_20.setXp(_cursor.getInt(_cursorIndexOfUserXp));
          _tmpUser_20.setLevel(_cursor.getInt(_cursorIndexOfUserLevel));
          _tmpUser_20.setEmail(_cursor.getString(_cursorIndexOfUserEmail));
          _tmpUser_20.setName(_cursor.getString(_cursorIndexOfUserName));
          _tmpUser_20.setAvatarUrl(_cursor.getString(_cursorIndexOfUserAvatarUrl));
          _tmpUser_20.setAccessLevel(_cursor.getInt(_cursorIndexOfUserAccessLevel));
          _tmpUser_20.setAlternateName(_cursor.getString(_cursorIndexOfUserAlternateName));
          _tmpUser_20.setBadge(_cursor.getString(_cursorIndexOfUserBadge));
        } else {
          _tmpUser_20 = null;
        }
        _item.setUser(_tmpUser_20);
        final UserLesson _tmpUserLesson_21;
        // The lesson test spans 39 columns, its own 24 and the next lesson's 15, mirroring the 39
        // NULLs bind writes when there is no lesson.
        if (!(_cursor.isNull(_cursorIndexOfUserLessonId) && _cursor.isNull(_cursorIndexOfUserLessonAncestorId) && _cursor.isNull(_cursorIndexOfUserLessonUserId) && _cursor.isNull(_cursorIndexOfUserLessonName) && _cursor.isNull(_cursorIndexOfUserLessonContent) && _cursor.isNull(_cursorIndexOfUserLessonStatus) && _cursor.isNull(_cursorIndexOfUserLessonType) && _cursor.isNull(_cursorIndexOfUserLessonLanguage) && _cursor.isNull(_cursorIndexOfUserLessonIsPro) && _cursor.isNull(_cursorIndexOfUserLessonIconUrl) && _cursor.isNull(_cursorIndexOfUserLessonColor) && _cursor.isNull(_cursorIndexOfUserLessonUserName) && _cursor.isNull(_cursorIndexOfUserLessonAvatarUrl) && _cursor.isNull(_cursorIndexOfUserLessonBadge) && _cursor.isNull(_cursorIndexOfUserLessonLevel) && _cursor.isNull(_cursorIndexOfUserLessonXp) && _cursor.isNull(_cursorIndexOfUserLessonDate) && _cursor.isNull(_cursorIndexOfUserLessonIsBookmarked) && _cursor.isNull(_cursorIndexOfUserLessonComments) && _cursor.isNull(_cursorIndexOfUserLessonViewCount) && _cursor.isNull(_cursorIndexOfUserLessonUrl) && _cursor.isNull(_cursorIndexOfUserLessonAccessLevel) && _cursor.isNull(_cursorIndexOfUserLessonItemType) && _cursor.isNull(_cursorIndexOfUserLessonParts) && _cursor.isNull(_cursorIndexOfUserLessonNextDate) && _cursor.isNull(_cursorIndexOfUserLessonNextItemId) && _cursor.isNull(_cursorIndexOfUserLessonNextIsBookmarked) && _cursor.isNull(_cursorIndexOfUserLessonNextId) && _cursor.isNull(_cursorIndexOfUserLessonNextItemType) && _cursor.isNull(_cursorIndexOfUserLessonNextType) && _cursor.isNull(_cursorIndexOfUserLessonNextViewCount) && _cursor.isNull(_cursorIndexOfUserLessonNextComments) && _cursor.isNull(_cursorIndexOfUserLessonNextName) && _cursor.isNull(_cursorIndexOfUserLessonNextIconUrl) && _cursor.isNull(_cursorIndexOfUserLessonNextColor) && _cursor.isNull(_cursorIndexOfUserLessonNextLanguage) && _cursor.isNull(_cursorIndexOfUserLessonNextUserName) && _cursor.isNull(_cursorIndexOfUserLessonNextBadge) && _cursor.isNull(_cursorIndexOfUserLessonNextProgress))) {
          _tmpUserLesson_21 = new UserLesson();
          _tmpUserLesson_21.setId(_cursor.getInt(_cursorIndexOfUserLessonId));
          _tmpUserLesson_21.setAncestorId(_cursor.getInt(_cursorIndexOfUserLessonAncestorId));
          _tmpUserLesson_21.setUserId(_cursor.getInt(_cursorIndexOfUserLessonUserId));
          _tmpUserLesson_21.setName(_cursor.getString(_cursorIndexOfUserLessonName));
          _tmpUserLesson_21.setContent(_cursor.getString(_cursorIndexOfUserLessonContent));
          _tmpUserLesson_21.setStatus(_cursor.getInt(_cursorIndexOfUserLessonStatus));
          _tmpUserLesson_21.setType(_cursor.getInt(_cursorIndexOfUserLessonType));
          _tmpUserLesson_21.setLanguage(_cursor.getString(_cursorIndexOfUserLessonLanguage));
          _tmpUserLesson_21.setPro(_cursor.getInt(_cursorIndexOfUserLessonIsPro) != 0);
          _tmpUserLesson_21.setIconUrl(_cursor.getString(_cursorIndexOfUserLessonIconUrl));
          _tmpUserLesson_21.setColor(_cursor.getString(_cursorIndexOfUserLessonColor));
          _tmpUserLesson_21.setUserName(_cursor.getString(_cursorIndexOfUserLessonUserName));
          _tmpUserLesson_21.setAvatarUrl(_cursor.getString(_cursorIndexOfUserLessonAvatarUrl));
          _tmpUserLesson_21.setBadge(_cursor.getString(_cursorIndexOfUserLessonBadge));
          _tmpUserLesson_21.setLevel(_cursor.getInt(_cursorIndexOfUserLessonLevel));
          _tmpUserLesson_21.setXp(_cursor.getInt(_cursorIndexOfUserLessonXp));
          final Long _tmp_22;
          if (_cursor.isNull(_cursorIndexOfUserLessonDate)) {
            _tmp_22 = null;
          } else {
            _tmp_22 = _cursor.getLong(_cursorIndexOfUserLessonDate);
          }
          _tmpUserLesson_21.setDate(DateConverter.toDate(_tmp_22));
          _tmpUserLesson_21.setBookmarked(_cursor.getInt(_cursorIndexOfUserLessonIsBookmarked) != 0);
          _tmpUserLesson_21.setComments(_cursor.getInt(_cursorIndexOfUserLessonComments));
          _tmpUserLesson_21.setViewCount(_cursor.getInt(_cursorIndexOfUserLessonViewCount));
          _tmpUserLesson_21.setUrl(_cursor.getString(_cursorIndexOfUserLessonUrl));
          _tmpUserLesson_21.setAccessLevel(_cursor.getInt(_cursorIndexOfUserLessonAccessLevel));
          _tmpUserLesson_21.setItemType(_cursor.getInt(_cursorIndexOfUserLessonItemType));
          // Parts are parsed by the same converter instance that wrote them in bind; a NULL column
          // reaches jsonToParts as null.
          _tmpUserLesson_21.setParts(__partListConverter.jsonToParts(_cursor.getString(_cursorIndexOfUserLessonParts)));
          final Collection.Item _tmpNext_23;
          // The next lesson gets its own 15-column test, so a lesson stored without one gets null
          // here while its own fields are filled.
          if (!(_cursor.isNull(_cursorIndexOfUserLessonNextDate) && _cursor.isNull(_cursorIndexOfUserLessonNextItemId) && _cursor.isNull(_cursorIndexOfUserLessonNextIsBookmarked) && _cursor.isNull(_cursorIndexOfUserLessonNextId) && _cursor.isNull(_cursorIndexOfUserLessonNextItemType) && _cursor.isNull(_cursorIndexOfUserLessonNextType) && _cursor.isNull(_cursorIndexOfUserLessonNextViewCount) && _cursor.isNull(_cursorIndexOfUserLessonNextComments) && _cursor.isNull(_cursorIndexOfUserLessonNextName) && _cursor.isNull(_cursorIndexOfUserLessonNextIconUrl) && _cursor.isNull(_cursorIndexOfUserLessonNextColor) && _cursor.isNull(_cursorIndexOfUserLessonNextLanguage) && _cursor.isNull(_cursorIndexOfUserLessonNextUserName) && _cursor.isNull(_cursorIndexOfUserLessonNextBadge) && _cursor.isNull(_cursorIndexOfUserLessonNextProgress))) {
            _tmpNext_23 = new Collection.Item();
            final Long _tmp_24;
            if (_cursor.isNull(_cursorIndexOfUserLessonNextDate)) {
              _tmp_24 = null;
            } else {
              _tmp_24 = _cursor.getLong(_cursorIndexOfUserLessonNextDate);
            }
            _tmpNext_23.setDate(DateConverter.toDate(_tmp_24));
            _tmpNext_23.setItemId(_cursor.getInt(_cursorIndexOfUserLessonNextItemId));
            _tmpNext_23.setBookmarked(_cursor.getInt(_cursorIndexOfUserLessonNextIsBookmarked) != 0);
            _tmpNext_23.setId(_cursor.getInt(_cursorIndexOfUserLessonNextId));
            _tmpNext_23.setItemType(_cursor.getInt(_cursorIndexOfUserLessonNextItemType));
            _tmpNext_23.setType(_cursor.getInt(_cursorIndexOfUserLessonNextType));
            _tmpNext_23.setViewCount(_cursor.getInt(_cursorIndexOfUserLessonNextViewCount));
            _tmpNext_23.setComments(_cursor.getInt(_cursorIndexOfUserLessonNextComments));
            _tmpNext_23.setName(_cursor.getString(_cursorIndexOfUserLessonNextName));
            _tmpNext_23.setIconUrl(_cursor.getString(_cursorIndexOfUserLessonNextIconUrl));
            _tmpNext_23.setColor(_cursor.getString(_cursorIndexOfUserLessonNextColor));
            _tmpNext_23.setLanguage(_cursor.getString(_cursorIndexOfUserLessonNextLanguage));
            _tmpNext_23.setUserName(_cursor.getString(_cursorIndexOfUserLessonNextUserName));
            _tmpNext_23.setBadge(_cursor.getString(_cursorIndexOfUserLessonNextBadge));
            // Read as a float though bound as a double, so progress comes back at float precision.
            _tmpNext_23.setProgress(_cursor.getFloat(_cursorIndexOfUserLessonNextProgress));
          } else {
            _tmpNext_23 = null;
          }
          _tmpUserLesson_21.setNextLesson(_tmpNext_23);
        } else {
          _tmpUserLesson_21 = null;
        }
        _item.setUserLesson(_tmpUserLesson_21);
        final UserPost _tmpUserPost_25;
        // Last record: 16 userPost_ columns; null only when all of them are NULL.
        if (!(_cursor.isNull(_cursorIndexOfUserPostId) && _cursor.isNull(_cursorIndexOfUserPostUserId) && _cursor.isNull(_cursorIndexOfUserPostMessage) && _cursor.isNull(_cursorIndexOfUserPostImageUrl) && _cursor.isNull(_cursorIndexOfUserPostDate) && _cursor.isNull(_cursorIndexOfUserPostUserName) && _cursor.isNull(_cursorIndexOfUserPostAvatarUrl) && _cursor.isNull(_cursorIndexOfUserPostBadge) && _cursor.isNull(_cursorIndexOfUserPostVotes) && _cursor.isNull(_cursorIndexOfUserPostVote) && _cursor.isNull(_cursorIndexOfUserPostComments) && _cursor.isNull(_cursorIndexOfUserPostVideoStoryScreenUrl) && _cursor.isNull(_cursorIndexOfUserPostVideoStoryCameraUrl) && _cursor.isNull(_cursorIndexOfUserPostVideoStoryId) && _cursor.isNull(_cursorIndexOfUserPostIsSeen) && _cursor.isNull(_cursorIndexOfUserPostViewCount))) {
          _tmpUserPost_25 = new UserPost();
          _tmpUserPost_25.setId(_cursor.getInt(_cursorIndexOfUserPostId));
          _tmpUserPost_25.setUserId(_cursor.getInt(_cursorIndexOfUserPostUserId));
          _tmpUserPost_25.setMessage(_cursor.getString(_cursorIndexOfUserPostMessage));
          _tmpUserPost_25.setImageUrl(_cursor.getString(_cursorIndexOfUserPostImageUrl));
          final Long _tmp_26;
          if (_cursor.isNull(_cursorIndexOfUserPostDate)) {
            _tmp_26 = null;
          } else {
            _tmp_26 = _cursor.getLong(_cursorIndexOfUserPostDate);
          }
          _tmpUserPost_25.setDate(DateConverter.toDate(_tmp_26));
          _tmpUserPost_25.setUserName(_cursor.getString(_cursorIndexOfUserPostUserName));
          _tmpUserPost_25.setAvatarUrl(_cursor.getString(_cursorIndexOfUserPostAvatarUrl));
          _tmpUserPost_25.setBadge(_cursor.getString(_cursorIndexOfUserPostBadge));
          _tmpUserPost_25.setVotes(_cursor.getInt(_cursorIndexOfUserPostVotes));
          _tmpUserPost_25.setVote(_cursor.getInt(_cursorIndexOfUserPostVote));
          _tmpUserPost_25.setComments(_cursor.getInt(_cursorIndexOfUserPostComments));
          _tmpUserPost_25.setVideoStoryScreenUrl(_cursor.getString(_cursorIndexOfUserPostVideoStoryScreenUrl));
          _tmpUserPost_25.setVideoStoryCameraUrl(_cursor.getString(_cursorIndexOfUserPostVideoStoryCameraUrl));
          _tmpUserPost_25.setVideoStoryId(_cursor.getString(_cursorIndexOfUserPostVideoStoryId));
          _tmpUserPost_25.setSeen(_cursor.getInt(_cursorIndexOfUserPostIsSeen) != 0);
          _tmpUserPost_25.setViewCount(_cursor.getInt(_cursorIndexOfUserPostViewCount));
        } else {
          _tmpUserPost_25 = null;
        }
        _item.setUserPost(_tmpUserPost_25);
        // Items are added in cursor order, so the list keeps the query's newest-first order.
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when building an item threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countCurrentUser(final boolean status) {
    // Counts one feed with the same WHERE as getCurrentUser, so within one transaction-free moment
    // it equals the size of the list that call would return.
    final String _sql = "SELECT COUNT(*) FROM FeedItem WHERE currentUserFeed = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound as 1 or 0 to match the stored flag.
    final int _tmp = status ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row; the 0 fallback covers a cursor that has none.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Released in finally, like the list query.
      _cursor.close();
      _statement.release();
    }
  }
}
