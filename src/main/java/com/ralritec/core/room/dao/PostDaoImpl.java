/*
 * Stores Post rows in the SQLite Post table through Room and reads them back. The constructor
 * prepares three reusable statements against the shared RoomDatabase: an INSERT OR REPLACE that
 * writes all 32 columns of a Post, a delete filtered by the current-user flag, and an
 * unconditional delete. insertAll, deleteCurrentUser and deleteAll each run their statement inside
 * a database transaction. countCurrentUser and getCurrentUser build a one-off query, bind the flag
 * as 1 or 0, and map the cursor back into ints, strings, booleans, dates and tag lists. The column
 * order in the insert text, the bind indexes and the column names read back must all agree.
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

import com.ralritec.core.models.Post;
import com.ralritec.core.room.DateConverter;
import com.ralritec.core.room.StringListConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public final class PostDaoImpl implements PostDao {
  /**
   * The database every statement and query runs against; its beginTransaction and endTransaction
   * calls bracket each write below.
   */
  private final RoomDatabase database;

  /**
   * Writes whole Post objects through the INSERT OR REPLACE text and the bind method defined in
   * the constructor.
   */
  private final EntityInsertionAdapter<Post> insertionAdapter;

  /**
   * Compiled once and handed out through acquire and release, so deleteCurrentUser only rebinds
   * its single parameter on each use.
   */
  private final SharedSQLiteStatement deleteCurrentUserStatement;

  /**
   * Takes no parameters, so each acquire can run it directly.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  public PostDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Post>(database) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a post that clashes with a stored row on a key overwrite that
        // row instead of failing. The second placeholder is wrapped in nullif, so a row index of 0
        // is stored as SQL NULL and any other value is stored as given. The backticks let the
        // keyword-like column name index be used.
        return "INSERT OR REPLACE INTO `Post` (`postId`,`postRowIndex`,`parentId`,`postUserId`,`postMessage`,`editMessage`,`postUserName`,`postAvatarUrl`,`postXp`,`postLevel`,`index`,`postAccessLevel`,`postDate`,`inEditMode`,`validationError`,`postVotes`,`postVote`,`postTitle`,`isFollowing`,`postCourseId`,`answers`,`ordering`,`tags`,`isAccepted`,`alignment`,`stableId`,`modifyUserId`,`modifyDate`,`modifyUserName`,`postBadge`,`postIsCurrentUser`,`postViewCount`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Post value) {
        // Bind indexes are 1-based and follow the column list above: 1 is postId, 2 is
        // postRowIndex, and so on up to 32, which is postViewCount. Adding or moving a column
        // means shifting every later index.
        statement.bindLong(1, value.getId());
        statement.bindLong(2, value.getRowIndex());
        statement.bindLong(3, value.getParentId());
        statement.bindLong(4, value.getUserId());
        // Android's bindString rejects null, so each nullable text field is bound through bindNull
        // instead.
        if (value.getMessage() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getMessage());
        }
        if (value.getEditMessage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getEditMessage());
        }
        if (value.getUserName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getUserName());
        }
        if (value.getAvatarUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getAvatarUrl());
        }
        statement.bindLong(9, value.getXp());
        statement.bindLong(10, value.getLevel());
        statement.bindLong(11, value.getIndex());
        statement.bindLong(12, value.getAccessLevel());
        // Dates go in as a Long timestamp from DateConverter, and a null result becomes SQL NULL.
        final Long _tmp = DateConverter.toTimestamp(value.getDate());
        if (_tmp == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp);
        }
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false; the
        // reader treats any non-zero value as true.
        final int _tmp_1 = value.isInEditMode() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        if (value.getValidationError() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getValidationError());
        }
        statement.bindLong(16, value.getVotes());
        statement.bindLong(17, value.getVote());
        if (value.getTitle() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, value.getTitle());
        }
        final int _tmp_2 = value.isFollowing() ? 1 : 0;
        statement.bindLong(19, _tmp_2);
        statement.bindLong(20, value.getCourseId());
        statement.bindLong(21, value.getAnswers());
        statement.bindLong(22, value.getOrdering());
        // The tag list is stored as one comma-joined string, and getCurrentUser splits it back
        // with splitCommaSeparated.
        final String _tmp_3 = StringListConverter.joinCommaSeparated(value.getTags());
        if (_tmp_3 == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, _tmp_3);
        }
        final int _tmp_4 = value.isAccepted() ? 1 : 0;
        statement.bindLong(24, _tmp_4);
        statement.bindLong(25, value.getAlignment());
        statement.bindLong(26, value.getStableId());
        // modifyUserId is a nullable number, so its absence is kept as NULL rather than stored as
        // 0.
        if (value.getModifyUserId() == null) {
          statement.bindNull(27);
        } else {
          statement.bindLong(27, value.getModifyUserId());
        }
        final Long _tmp_5 = DateConverter.toTimestamp(value.getModifyDate());
        if (_tmp_5 == null) {
          statement.bindNull(28);
        } else {
          statement.bindLong(28, _tmp_5);
        }
        if (value.getModifyUserName() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, value.getModifyUserName());
        }
        if (value.getBadge() == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, value.getBadge());
        }
        final int _tmp_6 = value.isCurrentUser() ? 1 : 0;
        statement.bindLong(31, _tmp_6);
        statement.bindLong(32, value.getViewCount());
      }
    };
    this.deleteCurrentUserStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Post WHERE postIsCurrentUser = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Post";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<Post> posts) {
    // Fails fast if called from within a suspending Room transaction on this thread.
    database.assertNotSuspendingTransaction();
    // All posts go in under one transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the whole batch, so a list is stored entirely or not
    // at all. An empty list commits with no rows written.
    database.beginTransaction();
    try {
      insertionAdapter.insert(posts);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteCurrentUser(final boolean isCurrentUser) {
    database.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The matching release in the finally block
    // returns it even when the delete throws, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = deleteCurrentUserStatement.acquire();
    int _argIndex = 1;
    // The flag is bound as 1 or 0 to match how the insert stored postIsCurrentUser: true deletes
    // only the current user's posts, and false deletes all the others.
    final int _tmp = isCurrentUser ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    database.beginTransaction();
    try {
      // executeUpdateDelete returns the number of affected rows, which is discarded here.
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteCurrentUserStatement.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    database.assertNotSuspendingTransaction();
    // Empties the whole Post table in one transaction; on an already empty table it changes
    // nothing.
    final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteAllStatement.release(_stmt);
    }
  }

  @Override
  public int countCurrentUser(final boolean isCurrentUser) {
    final String _sql = "SELECT COUNT(*) from Post WHERE postIsCurrentUser = ?";
    // Takes a pooled query object sized for one argument; release in the finally block hands it
    // back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = isCurrentUser ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    database.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) yields one row even for an empty table, which gives 0. The else branch also
      // returns 0 if no row comes back at all.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Post> getCurrentUser(final boolean isCurrentUser) {
    // Rows come back in ascending postRowIndex order. The insert stores a row index of 0 as NULL,
    // and SQLite sorts NULL first in ascending order, so those rows lead the list.
    final String _sql = "SELECT * FROM Post WHERE postIsCurrentUser = ? ORDER BY postRowIndex";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmpArg = isCurrentUser ? 1 : 0;
    _statement.bindLong(_argIndex, _tmpArg);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; getColumnIndexOrThrow throws
      // if the table lacks one of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "postId");
      final int _cursorIndexOfRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "postRowIndex");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "parentId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "postUserId");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "postMessage");
      final int _cursorIndexOfEditMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "editMessage");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "postUserName");
      final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "postAvatarUrl");
      final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "postXp");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "postLevel");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "postAccessLevel");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "postDate");
      final int _cursorIndexOfInEditMode = CursorUtil.getColumnIndexOrThrow(_cursor, "inEditMode");
      final int _cursorIndexOfValidationError = CursorUtil.getColumnIndexOrThrow(_cursor, "validationError");
      final int _cursorIndexOfVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "postVotes");
      final int _cursorIndexOfVote = CursorUtil.getColumnIndexOrThrow(_cursor, "postVote");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "postTitle");
      final int _cursorIndexOfFollowing = CursorUtil.getColumnIndexOrThrow(_cursor, "isFollowing");
      final int _cursorIndexOfCourseId = CursorUtil.getColumnIndexOrThrow(_cursor, "postCourseId");
      final int _cursorIndexOfAnswers = CursorUtil.getColumnIndexOrThrow(_cursor, "answers");
      final int _cursorIndexOfOrdering = CursorUtil.getColumnIndexOrThrow(_cursor, "ordering");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfAccepted = CursorUtil.getColumnIndexOrThrow(_cursor, "isAccepted");
      final int _cursorIndexOfAlignment = CursorUtil.getColumnIndexOrThrow(_cursor, "alignment");
      final int _cursorIndexOfStableId = CursorUtil.getColumnIndexOrThrow(_cursor, "stableId");
      final int _cursorIndexOfModifyUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyUserId");
      final int _cursorIndexOfModifyDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyDate");
      final int _cursorIndexOfModifyUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "modifyUserName");
      final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "postBadge");
      final int _cursorIndexOfCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "postIsCurrentUser");
      final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "postViewCount");
      // Presized with the cursor's row count; when no rows match, the result is an empty list,
      // never null.
      final List<Post> _result = new ArrayList<Post>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Post _item;
        // Each row is copied field by field into a fresh Post through its setters.
        _item = new Post();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpRowIndex;
        _tmpRowIndex = _cursor.getInt(_cursorIndexOfRowIndex);
        _item.setRowIndex(_tmpRowIndex);
        final int _tmpParentId;
        _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
        _item.setParentId(_tmpParentId);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        _item.setMessage(_tmpMessage);
        final String _tmpEditMessage;
        _tmpEditMessage = _cursor.getString(_cursorIndexOfEditMessage);
        _item.setEditMessage(_tmpEditMessage);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpAvatarUrl;
        _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
        _item.setAvatarUrl(_tmpAvatarUrl);
        final int _tmpXp;
        _tmpXp = _cursor.getInt(_cursorIndexOfXp);
        _item.setXp(_tmpXp);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        _item.setLevel(_tmpLevel);
        final int _tmpIndex;
        _tmpIndex = _cursor.getInt(_cursorIndexOfIndex);
        _item.setIndex(_tmpIndex);
        final int _tmpAccessLevel;
        _tmpAccessLevel = _cursor.getInt(_cursorIndexOfAccessLevel);
        _item.setAccessLevel(_tmpAccessLevel);
        final Date _tmpDate;
        final Long _tmp;
        // isNull is checked first so that a missing date reaches DateConverter.toDate as null
        // rather than as the 0 that getLong would give.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _tmpDate = DateConverter.toDate(_tmp);
        _item.setDate(_tmpDate);
        final boolean _tmpInEditMode;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfInEditMode);
        // Any non-zero stored value reads as true, so the 1 or 0 written by the insert round-trips
        // unchanged.
        _tmpInEditMode = _tmp_1 != 0;
        _item.setInEditMode(_tmpInEditMode);
        final String _tmpValidationError;
        _tmpValidationError = _cursor.getString(_cursorIndexOfValidationError);
        _item.setValidationError(_tmpValidationError);
        final int _tmpVotes;
        _tmpVotes = _cursor.getInt(_cursorIndexOfVotes);
        _item.setVotes(_tmpVotes);
        final int _tmpVote;
        _tmpVote = _cursor.getInt(_cursorIndexOfVote);
        _item.setVote(_tmpVote);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        _item.setTitle(_tmpTitle);
        final boolean _tmpFollowing;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfFollowing);
        _tmpFollowing = _tmp_2 != 0;
        _item.setFollowing(_tmpFollowing);
        final int _tmpCourseId;
        _tmpCourseId = _cursor.getInt(_cursorIndexOfCourseId);
        _item.setCourseId(_tmpCourseId);
        final int _tmpAnswers;
        _tmpAnswers = _cursor.getInt(_cursorIndexOfAnswers);
        _item.setAnswers(_tmpAnswers);
        final int _tmpOrdering;
        _tmpOrdering = _cursor.getInt(_cursorIndexOfOrdering);
        _item.setOrdering(_tmpOrdering);
        final String _tmpTags;
        _tmpTags = _cursor.getString(_cursorIndexOfTags);
        // Tags come back as the comma-joined string written on insert and are split into a list
        // again.
        _item.setTags(StringListConverter.splitCommaSeparated(_tmpTags));
        final boolean _tmpAccepted;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfAccepted);
        _tmpAccepted = _tmp_3 != 0;
        _item.setAccepted(_tmpAccepted);
        final int _tmpAlignment;
        _tmpAlignment = _cursor.getInt(_cursorIndexOfAlignment);
        _item.setAlignment(_tmpAlignment);
        final int _tmpStableId;
        _tmpStableId = _cursor.getInt(_cursorIndexOfStableId);
        _item.setStableId(_tmpStableId);
        final Integer _tmpModifyUserId;
        // Read into a nullable Integer so that a NULL column stays null instead of collapsing to
        // 0.
        if (_cursor.isNull(_cursorIndexOfModifyUserId)) {
          _tmpModifyUserId = null;
        } else {
          _tmpModifyUserId = _cursor.getInt(_cursorIndexOfModifyUserId);
        }
        _item.setModifyUserId(_tmpModifyUserId);
        final Date _tmpModifyDate;
        final Long _tmp_4;
        if (_cursor.isNull(_cursorIndexOfModifyDate)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getLong(_cursorIndexOfModifyDate);
        }
        _tmpModifyDate = DateConverter.toDate(_tmp_4);
        _item.setModifyDate(_tmpModifyDate);
        final String _tmpModifyUserName;
        _tmpModifyUserName = _cursor.getString(_cursorIndexOfModifyUserName);
        _item.setModifyUserName(_tmpModifyUserName);
        final String _tmpBadge;
        _tmpBadge = _cursor.getString(_cursorIndexOfBadge);
        _item.setBadge(_tmpBadge);
        final boolean _tmpCurrentUser;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfCurrentUser);
        _tmpCurrentUser = _tmp_5 != 0;
        _item.setCurrentUser(_tmpCurrentUser);
        final int _tmpViewCount;
        _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
        _item.setViewCount(_tmpViewCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
