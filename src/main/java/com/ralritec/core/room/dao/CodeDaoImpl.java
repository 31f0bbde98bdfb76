/*
 * Maps Code objects to and from rows of the Code table through a RoomDatabase handle. Writes use
 * one insertion adapter that replaces conflicting rows and two shared DELETE statements, each
 * acquired per call and released afterwards. Reads bind their arguments to a pooled
 * RoomSQLiteQuery, resolve all 23 column indices by name once, then copy each row into a new Code
 * through its setters. Filtering uses the isCurrentUser flag, stored as 1 or 0, optionally
 * combined with an exact language match, and list reads are ordered by codeRowIndex. Every query
 * and write method calls assertNotMainThread before any statement runs, so callers must work off
 * the main thread.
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

import com.ralritec.core.models.Code;
import com.ralritec.core.room.DateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Room data access for the Code table. Each write runs between __db.beginTransaction() and __db.endTransaction(), and __db.setTransactionSuccessful()
 * is reached only when the work did not throw. Each read closes its cursor and calls release() on its
 * query in a finally block.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CodeDaoImpl implements CodeDao {
  // The single database handle shared by the adapter, both shared statements and every query.
  // Every write opens its transaction through it, and every method checks the calling thread
  // through it.
  private final RoomDatabase __db;

  // Writes rows with INSERT OR REPLACE. A row that clashes with an existing one on a primary key
  // or unique constraint is deleted and the new row takes its place, so the insert does not fail.
  private final EntityInsertionAdapter<Code> __insertionAdapterOfCode;

  // Reused DELETE statement with no placeholders. deleteAll acquires it and releases it in its
  // finally block, so it goes back for reuse even when the delete throws.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Reused DELETE statement with one placeholder for the isCurrentUser value. setStatus binds 1 or
  // 0 to it before each execution.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCurrentUser;

  public CodeDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCode = new EntityInsertionAdapter<Code>(__db) {
      @Override
      public String createQuery() {
        // The 23 placeholders are filled by position, so this column list and the bind indices in
        // bind() must stay in the same order. A column added anywhere but the end shifts every
        // later bind index.
        return "INSERT OR REPLACE INTO `Code` (`codeId`,`votes`,`vote`,`publicId`,`codeName`,`language`,`sourceCode`,`cssCode`,`jsCode`,`createdDate`,`modifiedDate`,`isPublic`,`comments`,`codeUserId`,`codeUserName`,`avatarUrl`,`codeBadge`,`xp`,`level`,`codeAccessLevel`,`codeRowIndex`,`isCurrentUser`,`codeViewCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, Code entity) {
        // Binds fields by position: codeId is 1, votes 2, vote 3, and so on up to codeViewCount at
        // 23. Primitive int fields go straight to bindLong, while object fields get a null check
        // first.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getVotes());
        statement.bindLong(3, entity.getVote());
        // Each nullable String is bound as SQL NULL when absent, so a null field becomes NULL
        // rather than a string. The read methods turn NULL back into a null String through
        // getString.
        if (entity.getPublicId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPublicId());
        }
        if (entity.getName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getName());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLanguage());
        }
        if (entity.getSourceCode() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSourceCode());
        }
        if (entity.getCssCode() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCssCode());
        }
        if (entity.getJsCode() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getJsCode());
        }
        final Long _tmp;
        // Dates are stored as the Long that DateConverter.toTimestamp returns. When it returns
        // null the column is bound as NULL, and the readers pass that NULL back through
        // DateConverter.toDate.
        _tmp = DateConverter.toTimestamp(entity.getCreatedDate());
        if (_tmp == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverter.toTimestamp(entity.getModifiedDate());
        if (_tmp_1 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_1);
        }
        final int _tmp_2;
        // Booleans are stored as integers, true as 1 and false as 0. The readers treat any nonzero
        // value as true.
        _tmp_2 = entity.isPublic() ? 1 : 0;
        statement.bindLong(12, _tmp_2);
        statement.bindLong(13, entity.getComments());
        statement.bindLong(14, entity.getUserId());
        if (entity.getUserName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getUserName());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getAvatarUrl());
        }
        if (entity.getBadge() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getBadge());
        }
        statement.bindLong(18, entity.getXp());
        statement.bindLong(19, entity.getLevel());
        statement.bindLong(20, entity.getAccessLevel());
        statement.bindLong(21, entity.getRowIndex());
        final int _tmp_3;
        _tmp_3 = entity.isCurrentUser() ? 1 : 0;
        statement.bindLong(22, _tmp_3);
        statement.bindLong(23, entity.getViewCount());
      }
    };
    // Clears the entire table. The statement carries no placeholders, so nothing is bound before
    // it runs.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Code";
        return _query;
      }
    };
    // Uses the same convention as the SELECT queries: the argument is the isCurrentUser flag
    // written as 1 or 0, so passing true removes only rows stored with 1.
    this.__preparedStmtOfDeleteCurrentUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Code WHERE isCurrentUser = ?";
        return _query;
      }
    };
  }

  // Writes all codes as one unit. setTransactionSuccessful() is reached only if insert(codes) returned normally, while endTransaction()
  // runs in every case, including when an insert throws.
  @Override
  public void insertAll(final List<Code> codes) {
    // Throws if called on the main thread, unless the database was built to allow main-thread
    // queries. The check runs before the transaction opens, so a rejected call leaves no open
    // transaction.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Inserts every element with the adapter's shared statement inside the surrounding
      // transaction. An empty list writes nothing and still commits.
      __insertionAdapterOfCode.insert(codes);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotMainThread();
    // The statement is acquired before the transaction and released after endTransaction in the
    // finally block. It therefore returns for reuse whether the delete succeeds or throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of removed rows, which this method discards. The
      // call returns the same way whether zero rows or all rows went.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Deletes all codes whose isCurrentUser flag equals the given value.
  @Override
  public void setStatus(final boolean b) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCurrentUser.acquire();
    int _argIndex = 1;
    final int _tmp;
    // True binds 1 and false binds 0, matching how insertAll stores isCurrentUser. For example,
    // setStatus(false) removes the rows that were written with the flag cleared.
    _tmp = b ? 1 : 0;
    _stmt.bindLong(_argIndex, _tmp);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCurrentUser.release(_stmt);
    }
  }

  @Override
  public List<Code> getByStatus(final boolean b) {
    // Rows come back in ascending codeRowIndex order. Rows that share an index have no defined
    // order between them.
    final String _sql = "SELECT * FROM Code WHERE isCurrentUser = ? ORDER BY codeRowIndex";
    // Takes a pooled query sized for one argument; this count must match the number of
    // placeholders. release() in the finally block returns the query to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = b ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotMainThread();
    // Runs the query without copying the cursor (false) and with no cancellation signal (null).
    // The cursor stays open until the finally block closes it.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // here, rather than giving wrong values for every row.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeId");
      final int _cursorIndexOfVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "votes");
      final int _cursorIndexOfVote = CursorUtil.getColumnIndexOrThrow(_cursor, "vote");
      final int _cursorIndexOfPublicId = CursorUtil.getColumnIndexOrThrow(_cursor, "publicId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeName");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfSourceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceCode");
      final int _cursorIndexOfCssCode = CursorUtil.getColumnIndexOrThrow(_cursor, "cssCode");
      final int _cursorIndexOfJsCode = CursorUtil.getColumnIndexOrThrow(_cursor, "jsCode");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedDate");
      final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
      final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserId");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserName");
      final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
      final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "codeBadge");
      final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "codeAccessLevel");
      final int _cursorIndexOfRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "codeRowIndex");
      final int _cursorIndexOfIsCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrentUser");
      final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "codeViewCount");
      // Presizes the list to the row count. When no row matches, the loop never runs and the
      // method returns an empty list, never null.
      final List<Code> _result = new ArrayList<Code>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Code _item;
        _item = new Code();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpVotes;
        _tmpVotes = _cursor.getInt(_cursorIndexOfVotes);
        _item.setVotes(_tmpVotes);
        final int _tmpVote;
        _tmpVote = _cursor.getInt(_cursorIndexOfVote);
        _item.setVote(_tmpVote);
        final String _tmpPublicId;
        // getString yields null for a NULL column, so a field stored as NULL comes back null on
        // the Code.
        _tmpPublicId = _cursor.getString(_cursorIndexOfPublicId);
        _item.setPublicId(_tmpPublicId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        _item.setLanguage(_tmpLanguage);
        final String _tmpSourceCode;
        _tmpSourceCode = _cursor.getString(_cursorIndexOfSourceCode);
        _item.setSourceCode(_tmpSourceCode);
        final String _tmpCssCode;
        _tmpCssCode = _cursor.getString(_cursorIndexOfCssCode);
        _item.setCssCode(_tmpCssCode);
        final String _tmpJsCode;
        _tmpJsCode = _cursor.getString(_cursorIndexOfJsCode);
        _item.setJsCode(_tmpJsCode);
        final Long _tmp_1;
        // The NULL check comes first because getLong has no way to report NULL. A NULL column
        // therefore reaches DateConverter.toDate as null rather than as a number.
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _item.setCreatedDate(DateConverter.toDate(_tmp_1));
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfModifiedDate);
        }
        _item.setModifiedDate(DateConverter.toDate(_tmp_2));
        final boolean _tmpIsPublic;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPublic);
        // Any nonzero stored value reads as true: 1 gives true and 0 gives false.
        _tmpIsPublic = _tmp_3 != 0;
        _item.setPublic(_tmpIsPublic);
        final int _tmpComments;
        _tmpComments = _cursor.getInt(_cursorIndexOfComments);
        _item.setComments(_tmpComments);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpAvatarUrl;
        _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
        _item.setAvatarUrl(_tmpAvatarUrl);
        final String _tmpBadge;
        _tmpBadge = _cursor.getString(_cursorIndexOfBadge);
        _item.setBadge(_tmpBadge);
        final int _tmpXp;
        _tmpXp = _cursor.getInt(_cursorIndexOfXp);
        _item.setXp(_tmpXp);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        _item.setLevel(_tmpLevel);
        final int _tmpAccessLevel;
        _tmpAccessLevel = _cursor.getInt(_cursorIndexOfAccessLevel);
        _item.setAccessLevel(_tmpAccessLevel);
        final int _tmpRowIndex;
        _tmpRowIndex = _cursor.getInt(_cursorIndexOfRowIndex);
        _item.setRowIndex(_tmpRowIndex);
        final boolean _tmpIsCurrentUser;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsCurrentUser);
        _tmpIsCurrentUser = _tmp_4 != 0;
        _item.setCurrentUser(_tmpIsCurrentUser);
        final int _tmpViewCount;
        _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
        _item.setViewCount(_tmpViewCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before release() on every path, including when a getter or setter throws
      // partway through a row.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Code getById(final int id) {
    // LIMIT 1 stops after the first match, so at most one row is mapped.
    final String _sql = "SELECT * from Code where codeId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is bound as a long; widening loses nothing.
    _statement.bindLong(_argIndex, id);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeId");
      final int _cursorIndexOfVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "votes");
      final int _cursorIndexOfVote = CursorUtil.getColumnIndexOrThrow(_cursor, "vote");
      final int _cursorIndexOfPublicId = CursorUtil.getColumnIndexOrThrow(_cursor, "publicId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeName");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfSourceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceCode");
      final int _cursorIndexOfCssCode = CursorUtil.getColumnIndexOrThrow(_cursor, "cssCode");
      final int _cursorIndexOfJsCode = CursorUtil.getColumnIndexOrThrow(_cursor, "jsCode");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedDate");
      final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
      final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserId");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserName");
      final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
      final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "codeBadge");
      final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "codeAccessLevel");
      final int _cursorIndexOfRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "codeRowIndex");
      final int _cursorIndexOfIsCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrentUser");
      final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "codeViewCount");
      final Code _result;
      // When no row has this id, moveToFirst returns false and the method returns null, so callers
      // must handle a null result.
      if (_cursor.moveToFirst()) {
        _result = new Code();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpVotes;
        _tmpVotes = _cursor.getInt(_cursorIndexOfVotes);
        _result.setVotes(_tmpVotes);
        final int _tmpVote;
        _tmpVote = _cursor.getInt(_cursorIndexOfVote);
        _result.setVote(_tmpVote);
        final String _tmpPublicId;
        _tmpPublicId = _cursor.getString(_cursorIndexOfPublicId);
        _result.setPublicId(_tmpPublicId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        _result.setLanguage(_tmpLanguage);
        final String _tmpSourceCode;
        _tmpSourceCode = _cursor.getString(_cursorIndexOfSourceCode);
        _result.setSourceCode(_tmpSourceCode);
        final String _tmpCssCode;
        _tmpCssCode = _cursor.getString(_cursorIndexOfCssCode);
        _result.setCssCode(_tmpCssCode);
        final String _tmpJsCode;
        _tmpJsCode = _cursor.getString(_cursorIndexOfJsCode);
        _result.setJsCode(_tmpJsCode);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _result.setCreatedDate(DateConverter.toDate(_tmp));
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfModifiedDate);
        }
        _result.setModifiedDate(DateConverter.toDate(_tmp_1));
        final boolean _tmpIsPublic;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsPublic);
        _tmpIsPublic = _tmp_2 != 0;
        _result.setPublic(_tmpIsPublic);
        final int _tmpComments;
        _tmpComments = _cursor.getInt(_cursorIndexOfComments);
        _result.setComments(_tmpComments);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _result.setUserId(_tmpUserId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _result.setUserName(_tmpUserName);
        final String _tmpAvatarUrl;
        _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
        _result.setAvatarUrl(_tmpAvatarUrl);
        final String _tmpBadge;
        _tmpBadge = _cursor.getString(_cursorIndexOfBadge);
        _result.setBadge(_tmpBadge);
        final int _tmpXp;
        _tmpXp = _cursor.getInt(_cursorIndexOfXp);
        _result.setXp(_tmpXp);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        _result.setLevel(_tmpLevel);
        final int _tmpAccessLevel;
        _tmpAccessLevel = _cursor.getInt(_cursorIndexOfAccessLevel);
        _result.setAccessLevel(_tmpAccessLevel);
        final int _tmpRowIndex;
        _tmpRowIndex = _cursor.getInt(_cursorIndexOfRowIndex);
        _result.setRowIndex(_tmpRowIndex);
        final boolean _tmpIsCurrentUser;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCurrentUser);
        _tmpIsCurrentUser = _tmp_3 != 0;
        _result.setCurrentUser(_tmpIsCurrentUser);
        final int _tmpViewCount;
        _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
        _result.setViewCount(_tmpViewCount);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Code> getByStatusAndKey(final boolean b, final String str) {
    // Both conditions must hold, and language is compared by equality with the bound key. Row
    // mapping below is the same as in getByStatus.
    final String _sql = "SELECT * FROM Code WHERE isCurrentUser = ? and language = ? ORDER BY codeRowIndex";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final int _tmp;
    _tmp = b ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // A null str is bound as SQL NULL, and "language = NULL" is never true in SQL. A null key
    // therefore returns an empty list, not the rows that have no language.
    if (str == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, str);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeId");
      final int _cursorIndexOfVotes = CursorUtil.getColumnIndexOrThrow(_cursor, "votes");
      final int _cursorIndexOfVote = CursorUtil.getColumnIndexOrThrow(_cursor, "vote");
      final int _cursorIndexOfPublicId = CursorUtil.getColumnIndexOrThrow(_cursor, "publicId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeName");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final int _cursorIndexOfSourceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceCode");
      final int _cursorIndexOfCssCode = CursorUtil.getColumnIndexOrThrow(_cursor, "cssCode");
      final int _cursorIndexOfJsCode = CursorUtil.getColumnIndexOrThrow(_cursor, "jsCode");
      final int _cursorIndexOfCreatedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createdDate");
      final int _cursorIndexOfModifiedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "modifiedDate");
      final int _cursorIndexOfIsPublic = CursorUtil.getColumnIndexOrThrow(_cursor, "isPublic");
      final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserId");
      final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "codeUserName");
      final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
      final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "codeBadge");
      final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "codeAccessLevel");
      final int _cursorIndexOfRowIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "codeRowIndex");
      final int _cursorIndexOfIsCurrentUser = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrentUser");
      final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "codeViewCount");
      final List<Code> _result = new ArrayList<Code>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Code _item;
        _item = new Code();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpVotes;
        _tmpVotes = _cursor.getInt(_cursorIndexOfVotes);
        _item.setVotes(_tmpVotes);
        final int _tmpVote;
        _tmpVote = _cursor.getInt(_cursorIndexOfVote);
        _item.setVote(_tmpVote);
        final String _tmpPublicId;
        _tmpPublicId = _cursor.getString(_cursorIndexOfPublicId);
        _item.setPublicId(_tmpPublicId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmpLanguage;
        _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
        _item.setLanguage(_tmpLanguage);
        final String _tmpSourceCode;
        _tmpSourceCode = _cursor.getString(_cursorIndexOfSourceCode);
        _item.setSourceCode(_tmpSourceCode);
        final String _tmpCssCode;
        _tmpCssCode = _cursor.getString(_cursorIndexOfCssCode);
        _item.setCssCode(_tmpCssCode);
        final String _tmpJsCode;
        _tmpJsCode = _cursor.getString(_cursorIndexOfJsCode);
        _item.setJsCode(_tmpJsCode);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreatedDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedDate);
        }
        _item.setCreatedDate(DateConverter.toDate(_tmp_1));
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfModifiedDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfModifiedDate);
        }
        _item.setModifiedDate(DateConverter.toDate(_tmp_2));
        final boolean _tmpIsPublic;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsPublic);
        _tmpIsPublic = _tmp_3 != 0;
        _item.setPublic(_tmpIsPublic);
        final int _tmpComments;
        _tmpComments = _cursor.getInt(_cursorIndexOfComments);
        _item.setComments(_tmpComments);
        final int _tmpUserId;
        _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final String _tmpUserName;
        _tmpUserName = _cursor.getString(_cursorIndexOfUserName);
        _item.setUserName(_tmpUserName);
        final String _tmpAvatarUrl;
        _tmpAvatarUrl = _cursor.getString(_cursorIndexOfAvatarUrl);
        _item.setAvatarUrl(_tmpAvatarUrl);
        final String _tmpBadge;
        _tmpBadge = _cursor.getString(_cursorIndexOfBadge);
        _item.setBadge(_tmpBadge);
        final int _tmpXp;
        _tmpXp = _cursor.getInt(_cursorIndexOfXp);
        _item.setXp(_tmpXp);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        _item.setLevel(_tmpLevel);
        final int _tmpAccessLevel;
        _tmpAccessLevel = _cursor.getInt(_cursorIndexOfAccessLevel);
        _item.setAccessLevel(_tmpAccessLevel);
        final int _tmpRowIndex;
        _tmpRowIndex = _cursor.getInt(_cursorIndexOfRowIndex);
        _item.setRowIndex(_tmpRowIndex);
        final boolean _tmpIsCurrentUser;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsCurrentUser);
        _tmpIsCurrentUser = _tmp_4 != 0;
        _item.setCurrentUser(_tmpIsCurrentUser);
        final int _tmpViewCount;
        _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
        _item.setViewCount(_tmpViewCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countByStatus(final boolean b) {
    // COUNT(*) always yields exactly one row, so the 0 fallback below acts only as a guard.
    final String _sql = "SELECT COUNT(*) from Code WHERE isCurrentUser = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp;
    _tmp = b ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        // Column 0 is the only column, holding COUNT(*). When no row matches the flag, this reads
        // 0.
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
  public int countByStatusAndKey(final boolean b, final String str) {
    final String _sql = "SELECT COUNT(*) from Code WHERE isCurrentUser = ? and language = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final int _tmp;
    _tmp = b ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    // As in getByStatusAndKey, a null str binds NULL, the equality never matches, and the count is
    // 0.
    if (str == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, str);
    }
    __db.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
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
}
