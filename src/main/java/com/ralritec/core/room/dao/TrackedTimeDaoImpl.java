/*
 * Stores and reads two linked Room tables: per-date goal rows in TrackedTime and per-date,
 * per-section second counters in TrackedTimeSection, joined by their date text. Writes go through
 * adapters and shared statements built once in the constructor, each run in its own transaction.
 * Reads bind the date arguments, run a query and map the cursor into model objects. The
 * TrackedData reads fetch goal rows first and then call loadSections to attach every section row
 * with the same date. The observe methods wrap the same mapping in LiveData that the invalidation
 * tracker reruns whenever either table changes.
 */
package com.ralritec.core.room.dao;

import android.database.Cursor;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralritec.core.models.TrackedData;
import com.ralritec.core.models.TrackedTime;
import com.ralritec.core.models.TrackedTimeSection;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The blocking methods all call assertNotSuspendingTransaction before any database work; the two
 * observe methods instead defer their queries to the LiveData they return.
 */
@SuppressWarnings("unchecked")
public final class TrackedTimeDaoImpl implements TrackedTimeDao {
  /**
   * The single database handle; every adapter, shared statement and query in this class is bound
   * to it and runs its transactions on it.
   */
  private final RoomDatabase database;

  /**
   * Inserts one section row per entity; INSERT OR ABORT makes a conflicting row fail the call
   * rather than replace the stored one.
   */
  private final EntityInsertionAdapter<TrackedTimeSection> sectionInsertAdapter;

  /**
   * Inserts date and goal rows; a conflict also aborts instead of overwriting.
   */
  private final EntityInsertionAdapter<TrackedTime> timeInsertAdapter;

  /**
   * Rewrites all four section columns of the row matched by the entity's own date and section.
   */
  private final EntityDeletionOrUpdateAdapter<TrackedTimeSection> sectionUpdateAdapter;

  /**
   * Rewrites the TrackedTime row matched by the entity's date.
   */
  private final EntityDeletionOrUpdateAdapter<TrackedTime> timeUpdateAdapter;

  /**
   * Reused statement that zeroes pendingSeconds on every section row at once.
   */
  private final SharedSQLiteStatement resetPendingStatement;

  /**
   * Reused statement that empties the TrackedTime table.
   */
  private final SharedSQLiteStatement deleteTimesStatement;

  /**
   * Deletes the TrackedTime row whose date equals the entity's date.
   */
  private final EntityDeletionOrUpdateAdapter<TrackedTime> timeDeletionAdapter;

  /**
   * Deletes the section row matched by both date and section.
   */
  private final EntityDeletionOrUpdateAdapter<TrackedTimeSection> sectionDeletionAdapter;

  /**
   * Reused statement that empties the TrackedTimeSection table.
   */
  private final SharedSQLiteStatement deleteSectionsStatement;

  /**
   * Builds every write adapter and shared statement up front. Each one supplies its SQL through
   * createQuery, and each entity adapter fills the ? placeholders in bind, in the order they
   * appear in that SQL.
   */
  public TrackedTimeDaoImpl(RoomDatabase database) {
    this.database = database;
    this.sectionInsertAdapter = new EntityInsertionAdapter<TrackedTimeSection>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `TrackedTimeSection` (`date`,`section`,`seconds`,`pendingSeconds`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement,
          TrackedTimeSection entity) {
        // Null strings must go through bindNull, so a null date or section is stored as SQL NULL
        // rather than as text.
        if (entity.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDate());
        }
        if (entity.getSection() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSection());
        }
        // seconds and pendingSeconds are primitives bound as longs, so this adapter never writes
        // NULL into those columns.
        statement.bindLong(3, entity.getSeconds());
        statement.bindLong(4, entity.getPendingSeconds());
      }
    };
    this.timeInsertAdapter = new EntityInsertionAdapter<TrackedTime>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `TrackedTime` (`date`,`goal`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement,
          TrackedTime entity) {
        if (entity.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDate());
        }
        // goal is an Integer; a null goal is stored as SQL NULL, which the goal queries below
        // filter out with IS NOT NULL.
        if (entity.getGoal() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getGoal());
        }
      }
    };
    this.sectionUpdateAdapter = new EntityDeletionOrUpdateAdapter<TrackedTimeSection>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `TrackedTimeSection` SET `date` = ?,`section` = ?,`seconds` = ?,`pendingSeconds` = ? WHERE `date` = ? AND `section` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement,
          TrackedTimeSection entity) {
        if (entity.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDate());
        }
        if (entity.getSection() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSection());
        }
        statement.bindLong(3, entity.getSeconds());
        statement.bindLong(4, entity.getPendingSeconds());
        // Placeholders 5 and 6 feed the WHERE clause with the same date and section bound to 1 and
        // 2. An update can therefore change seconds and pendingSeconds, but the matched row keeps
        // its key values. An entity whose key matches no row changes nothing and raises no error.
        if (entity.getDate() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDate());
        }
        if (entity.getSection() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getSection());
        }
      }
    };
    this.timeUpdateAdapter = new EntityDeletionOrUpdateAdapter<TrackedTime>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `TrackedTime` SET `date` = ?,`goal` = ? WHERE `date` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement,
          TrackedTime entity) {
        if (entity.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDate());
        }
        if (entity.getGoal() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getGoal());
        }
        // Placeholder 3 repeats the date for the WHERE clause, so in effect only goal changes.
        if (entity.getDate() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getDate());
        }
      }
    };
    this.resetPendingStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Without a WHERE clause this zeroes every section row. loadTrackedDataList selects on
        // pendingSeconds > 0, so it returns an empty list after this runs until new pending time
        // is written.
        return "UPDATE trackedtimesection SET pendingSeconds = 0";
      }
    };
    this.deleteTimesStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM trackedtime";
      }
    };
    this.timeDeletionAdapter = new EntityDeletionOrUpdateAdapter<TrackedTime>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TrackedTime` WHERE `date` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TrackedTime entity) {
        // A null date binds NULL, and since date = NULL is never true in SQL, no row is deleted.
        if (entity.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDate());
        }
      }
    };
    this.sectionDeletionAdapter = new EntityDeletionOrUpdateAdapter<TrackedTimeSection>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `TrackedTimeSection` WHERE `date` = ? AND `section` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, TrackedTimeSection entity) {
        // Both key parts are bound; a null in either one matches no row for the same reason.
        if (entity.getDate() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getDate());
        }
        if (entity.getSection() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSection());
        }
      }
    };
    this.deleteSectionsStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM trackedtimesection";
      }
    };
  }

  /**
   * The update runs in a transaction. setTransactionSuccessful before endTransaction commits it,
   * while an exception from handle skips that call, so endTransaction rolls the change back.
   */
  @Override
  public void updateTrackedTimeSection(final TrackedTimeSection timeSection) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      sectionUpdateAdapter.handle(timeSection);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertTrackedTimeSection(final TrackedTimeSection timeSection) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // With INSERT OR ABORT, a conflicting row throws here, setTransactionSuccessful is skipped
      // and the transaction is rolled back.
      sectionInsertAdapter.insert(timeSection);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateTrackedTime(final TrackedTime timedTime) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      timeUpdateAdapter.handle(timedTime);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAllTrackedTime() {
    database.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = deleteTimesStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteTimesStatement.release(_stmt);
    }
  }

  @Override
  public void insertTrackedTimeSections(final List<TrackedTimeSection> timedTimeSections) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // All rows go into one transaction. If the third of five rows conflicts, the exception skips
      // setTransactionSuccessful and the first two inserted rows are rolled back as well.
      sectionInsertAdapter.insert(timedTimeSections);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertTrackedTime(final TrackedTime timedTime) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      timeInsertAdapter.insert(timedTime);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insertTrackedTimes(final List<TrackedTime> timedTimes) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The same all-or-nothing rule as insertTrackedTimeSections, applied to goal rows.
      timeInsertAdapter.insert(timedTimes);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void resetPendingSeconds() {
    database.assertNotSuspendingTransaction();
    // Acquired and released around the transaction in the same order as in deleteAllTrackedTime.
    final SupportSQLiteStatement _stmt = resetPendingStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      resetPendingStatement.release(_stmt);
    }
  }

  @Override
  public Integer findGoalForDate(final String date) {
    // Scores each goal row by its day offset from the argument, using julianday, and keeps the
    // highest score. A row 3 days earlier scores -3. A row 10 days later is first moved back a
    // year and scores about -355, so the earlier row wins. A row more than a year after the
    // argument gets a positive score and ranks above every earlier row. The text test date <= ?
    // follows calendar order only when dates are written year first with fixed widths, as
    // julianday expects.
    final String _sql = "SELECT goal FROM trackedtime WHERE Goal IS NOT NULL ORDER BY CASE WHEN date <= ? THEN julianday(date) - julianday(?) ELSE julianday(date, '-1 years') - julianday(?) END DESC LIMIT 1";
    // The one date argument is bound three times because the SQL uses it at three separate
    // placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 2;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    _argIndex = 3;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    database.assertNotSuspendingTransaction();
    // If no row has a non-null goal, the cursor is empty and the method returns null. Because the
    // query filters goal with IS NOT NULL, the isNull branch only guards the read.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released in finally, so both are freed even when
      // reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Integer findLatestGoal() {
    // Returns the goal of the row whose date text sorts last, or null when no row has a goal.
    final String _sql = "SELECT goal FROM trackedtime WHERE Goal IS NOT NULL ORDER BY date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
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
  public TrackedTime findTrackedTime(final String date) {
    // Reads at most the first matching row. A missing date returns null, and a null argument
    // matches nothing because date = NULL is never true.
    final String _sql = "SELECT * FROM trackedtime WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // getColumnIndexOrThrow fails at once if the result lacks a date or goal column, rather than
      // reading a wrong index.
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
      final TrackedTime _result;
      if(_cursor.moveToFirst()) {
        _result = new TrackedTime();
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final Integer _tmpGoal;
        if (_cursor.isNull(_cursorIndexOfGoal)) {
          _tmpGoal = null;
        } else {
          _tmpGoal = _cursor.getInt(_cursorIndexOfGoal);
        }
        _result.setGoal(_tmpGoal);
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
  public TrackedTime findLastTrackedTimeWithGoal(final String date) {
    // Finds the latest row with a goal whose date text sorts on or before the argument. Unlike
    // findGoalForDate, it returns the whole row and never looks at later dates.
    final String _sql = "SELECT * FROM trackedtime WHERE goal IS NOT NULL AND date <= ? ORDER BY date DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
      final TrackedTime _result;
      // moveToFirst returns false on an empty result, which gives the null return.
      if(_cursor.moveToFirst()) {
        _result = new TrackedTime();
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final Integer _tmpGoal;
        if (_cursor.isNull(_cursorIndexOfGoal)) {
          _tmpGoal = null;
        } else {
          _tmpGoal = _cursor.getInt(_cursorIndexOfGoal);
        }
        _result.setGoal(_tmpGoal);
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
  public TrackedData findTrackedData(final String date) {
    final String _sql = "SELECT * FROM trackedtime WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    database.assertNotSuspendingTransaction();
    // Goal rows and their sections are read in two passes over the same cursor, with loadSections
    // querying the section table between the passes.
    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
      // Maps each distinct date to the list that loadSections will fill; goal rows with the same
      // date share one list.
      final ArrayMap<String, ArrayList<TrackedTimeSection>> _collectionSections = new ArrayMap<String, ArrayList<TrackedTimeSection>>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfDate)) {
          final String _key = _cursor.getString(_cursorIndexOfDate);
          if (_collectionSections.get(_key) == null) {
            _collectionSections.put(_key, new ArrayList<TrackedTimeSection>());
          }
        }
      }
      // Rewinds to before the first row, so the second pass starts from the top after the
      // key-collecting loop reached the end.
      _cursor.moveToPosition(-1);
      // Runs before any results are built, so every list in the map already holds its sections
      // when it is handed to TrackedData.
      loadSections(_collectionSections);
      final TrackedData _result;
      if(_cursor.moveToFirst()) {
        final ArrayList<TrackedTimeSection> _tmpSectionsCollection;
        if (!_cursor.isNull(_cursorIndexOfDate)) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfDate);
          _tmpSectionsCollection = _collectionSections.get(_tmpKey);
        } else {
          _tmpSectionsCollection = null;
        }
        ArrayList<TrackedTimeSection> _tmpSections = null;
        // A null date was never added to the map, so its row gets a new empty list; sections is
        // never set to null.
        if (_tmpSectionsCollection == null) {
          _tmpSections = new ArrayList<TrackedTimeSection>();
        } else {
          _tmpSections = _tmpSectionsCollection;
        }
        _result = new TrackedData();
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final Integer _tmpGoal;
        if (_cursor.isNull(_cursorIndexOfGoal)) {
          _tmpGoal = null;
        } else {
          _tmpGoal = _cursor.getInt(_cursorIndexOfGoal);
        }
        _result.setGoal(_tmpGoal);
        _result.setSections(_tmpSections);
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
  public LiveData<TrackedData> observeTrackedData(final String date) {
    final String _sql = "SELECT * FROM trackedtime WHERE date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    // The LiveData reruns the callable whenever TrackedTimeSection or trackedtime changes, so it
    // reports section edits as well as goal edits. The false argument means the query is not
    // wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[] {"TrackedTimeSection",
        "trackedtime"}, false, new Callable<TrackedData>() {
      @Override
      public TrackedData call() throws Exception {
        // Runs again on each invalidation with the same bound statement, so the statement cannot
        // be released after a single call.
        final Cursor _cursor = DBUtil.query(database, _statement, true, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
          final ArrayMap<String, ArrayList<TrackedTimeSection>> _collectionSections = new ArrayMap<String, ArrayList<TrackedTimeSection>>();
          while (_cursor.moveToNext()) {
            if (!_cursor.isNull(_cursorIndexOfDate)) {
              final String _key = _cursor.getString(_cursorIndexOfDate);
              if (_collectionSections.get(_key) == null) {
                _collectionSections.put(_key, new ArrayList<TrackedTimeSection>());
              }
            }
          }
          // Same rewind, load and map sequence as findTrackedData, repeated on every rerun.
          _cursor.moveToPosition(-1);
          loadSections(_collectionSections);
          final TrackedData _result;
          if(_cursor.moveToFirst()) {
            final ArrayList<TrackedTimeSection> _tmpSectionsCollection;
            if (!_cursor.isNull(_cursorIndexOfDate)) {
              final String _tmpKey = _cursor.getString(_cursorIndexOfDate);
              _tmpSectionsCollection = _collectionSections.get(_tmpKey);
            } else {
              _tmpSectionsCollection = null;
            }
            ArrayList<TrackedTimeSection> _tmpSections = null;
            if (_tmpSectionsCollection == null) {
              _tmpSections = new ArrayList<TrackedTimeSection>();
            } else {
              _tmpSections = _tmpSectionsCollection;
            }
            _result = new TrackedData();
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            _result.setDate(_tmpDate);
            final Integer _tmpGoal;
            if (_cursor.isNull(_cursorIndexOfGoal)) {
              _tmpGoal = null;
            } else {
              _tmpGoal = _cursor.getInt(_cursorIndexOfGoal);
            }
            _result.setGoal(_tmpGoal);
            _result.setSections(_tmpSections);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement lives as long as the LiveData's callable and is released only when that
      // callable is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<TrackedData> loadTrackedData(final String date) {
    // Returns every goal row whose date text sorts on or after the argument, each with all its
    // sections attached. An empty table gives an empty list, not null.
    final String _sql = "SELECT * FROM trackedtime WHERE date >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
      final ArrayMap<String, ArrayList<TrackedTimeSection>> _collectionSections = new ArrayMap<String, ArrayList<TrackedTimeSection>>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfDate)) {
          final String _key = _cursor.getString(_cursorIndexOfDate);
          if (_collectionSections.get(_key) == null) {
            _collectionSections.put(_key, new ArrayList<TrackedTimeSection>());
          }
        }
      }
      // The rewind lets the result loop below walk the rows again from the start.
      _cursor.moveToPosition(-1);
      loadSections(_collectionSections);
      // Capacity is the row count, since each row becomes exactly one TrackedData.
      final List<TrackedData> _result = new ArrayList<TrackedData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackedData _item;
        final ArrayList<TrackedTimeSection> _tmpSectionsCollection;
        if (!_cursor.isNull(_cursorIndexOfDate)) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfDate);
          _tmpSectionsCollection = _collectionSections.get(_tmpKey);
        } else {
          _tmpSectionsCollection = null;
        }
        ArrayList<TrackedTimeSection> _tmpSections = null;
        if (_tmpSectionsCollection == null) {
          _tmpSections = new ArrayList<TrackedTimeSection>();
        } else {
          _tmpSections = _tmpSectionsCollection;
        }
        _item = new TrackedData();
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final Integer _tmpGoal;
        if (_cursor.isNull(_cursorIndexOfGoal)) {
          _tmpGoal = null;
        } else {
          _tmpGoal = _cursor.getInt(_cursorIndexOfGoal);
        }
        _item.setGoal(_tmpGoal);
        _item.setSections(_tmpSections);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<TrackedData>> observeTrackedDataList(final String date) {
    // The observed form of loadTrackedData, rerun when either table changes; its mapping matches
    // loadTrackedData step for step.
    final String _sql = "SELECT * FROM trackedtime WHERE date >= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    return database.getInvalidationTracker().createLiveData(new String[] {"TrackedTimeSection",
        "trackedtime"}, false, new Callable<List<TrackedData>>() {
      @Override
      public List<TrackedData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, true, null);
        try {
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
          final ArrayMap<String, ArrayList<TrackedTimeSection>> _collectionSections = new ArrayMap<String, ArrayList<TrackedTimeSection>>();
          while (_cursor.moveToNext()) {
            if (!_cursor.isNull(_cursorIndexOfDate)) {
              final String _key = _cursor.getString(_cursorIndexOfDate);
              if (_collectionSections.get(_key) == null) {
                _collectionSections.put(_key, new ArrayList<TrackedTimeSection>());
              }
            }
          }
          _cursor.moveToPosition(-1);
          loadSections(_collectionSections);
          final List<TrackedData> _result = new ArrayList<TrackedData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final TrackedData _item;
            final ArrayList<TrackedTimeSection> _tmpSectionsCollection;
            if (!_cursor.isNull(_cursorIndexOfDate)) {
              final String _tmpKey = _cursor.getString(_cursorIndexOfDate);
              _tmpSectionsCollection = _collectionSections.get(_tmpKey);
            } else {
              _tmpSectionsCollection = null;
            }
            ArrayList<TrackedTimeSection> _tmpSections = null;
            if (_tmpSectionsCollection == null) {
              _tmpSections = new ArrayList<TrackedTimeSection>();
            } else {
              _tmpSections = _tmpSectionsCollection;
            }
            _item = new TrackedData();
            final String _tmpDate;
            _tmpDate = _cursor.getString(_cursorIndexOfDate);
            _item.setDate(_tmpDate);
            final Integer _tmpGoal;
            if (_cursor.isNull(_cursorIndexOfGoal)) {
              _tmpGoal = null;
            } else {
              _tmpGoal = _cursor.getInt(_cursorIndexOfGoal);
            }
            _item.setGoal(_tmpGoal);
            _item.setSections(_tmpSections);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<TrackedData> loadTrackedDataList(final String date) {
    // A date qualifies only if it has at least one section on or after the argument with
    // pendingSeconds above zero. loadSections then attaches every section of that date, including
    // ones whose pendingSeconds is zero. For example, a date with section A (pending 30) and
    // section B (pending 0) is returned once, with both A and B. A section date that has no
    // TrackedTime row is not returned.
    final String _sql = "SELECT * FROM trackedtime WHERE date IN (SELECT DISTINCT date FROM trackedtimesection WHERE date >= ? AND pendingSeconds > 0)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, true, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfGoal = CursorUtil.getColumnIndexOrThrow(_cursor, "goal");
      final ArrayMap<String, ArrayList<TrackedTimeSection>> _collectionSections = new ArrayMap<String, ArrayList<TrackedTimeSection>>();
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_cursorIndexOfDate)) {
          final String _key = _cursor.getString(_cursorIndexOfDate);
          if (_collectionSections.get(_key) == null) {
            _collectionSections.put(_key, new ArrayList<TrackedTimeSection>());
          }
        }
      }
      _cursor.moveToPosition(-1);
      loadSections(_collectionSections);
      final List<TrackedData> _result = new ArrayList<TrackedData>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackedData _item;
        final ArrayList<TrackedTimeSection> _tmpSectionsCollection;
        if (!_cursor.isNull(_cursorIndexOfDate)) {
          final String _tmpKey = _cursor.getString(_cursorIndexOfDate);
          _tmpSectionsCollection = _collectionSections.get(_tmpKey);
        } else {
          _tmpSectionsCollection = null;
        }
        ArrayList<TrackedTimeSection> _tmpSections = null;
        if (_tmpSectionsCollection == null) {
          _tmpSections = new ArrayList<TrackedTimeSection>();
        } else {
          _tmpSections = _tmpSectionsCollection;
        }
        _item = new TrackedData();
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _item.setDate(_tmpDate);
        final Integer _tmpGoal;
        if (_cursor.isNull(_cursorIndexOfGoal)) {
          _tmpGoal = null;
        } else {
          _tmpGoal = _cursor.getInt(_cursorIndexOfGoal);
        }
        _item.setGoal(_tmpGoal);
        _item.setSections(_tmpSections);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public TrackedTimeSection findTrackedTimeSection(final String date, final String section) {
    // The placeholders appear as section and then date, so the arguments are bound in that order,
    // the reverse of the method's parameters.
    final String _sql = "SELECT * FROM trackedtimesection WHERE section = ? AND date = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (section == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, section);
    }
    _argIndex = 2;
    if (date == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, date);
    }
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfSection = CursorUtil.getColumnIndexOrThrow(_cursor, "section");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "seconds");
      final int _cursorIndexOfPendingSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingSeconds");
      final TrackedTimeSection _result;
      if(_cursor.moveToFirst()) {
        _result = new TrackedTimeSection();
        final String _tmpDate;
        _tmpDate = _cursor.getString(_cursorIndexOfDate);
        _result.setDate(_tmpDate);
        final String _tmpSection;
        _tmpSection = _cursor.getString(_cursorIndexOfSection);
        _result.setSection(_tmpSection);
        final int _tmpSeconds;
        // seconds and pendingSeconds are set from getInt with no null check; the insert and update
        // adapters always bind them as numbers.
        _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
        _result.setSeconds(_tmpSeconds);
        final int _tmpPendingSeconds;
        _tmpPendingSeconds = _cursor.getInt(_cursorIndexOfPendingSeconds);
        _result.setPendingSeconds(_tmpPendingSeconds);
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
  public void deleteTrackedTime(final TrackedTime trackedTime) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The row is matched by date alone; the entity's goal plays no part in which row is deleted.
      timeDeletionAdapter.handle(trackedTime);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteTrackedTimeSection(final TrackedTimeSection trackedTime) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Deletes only the row whose date and section both match; other sections of that date
      // remain.
      sectionDeletionAdapter.handle(trackedTime);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clearTrackedTimeSections() {
    database.assertNotSuspendingTransaction();
    // Uses the same acquire, transaction and release order as the other shared-statement writes;
    // this removes every section row of every date.
    final SupportSQLiteStatement _stmt = deleteSectionsStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteSectionsStatement.release(_stmt);
    }
  }

  @Override
  public Integer countAllTrackedTime() {
    // COUNT(*) always yields exactly one non-null row, so the method returns 0 on an empty table
    // rather than null.
    final String _sql = "SELECT COUNT(*) FROM trackedtime";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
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
  public Integer countTrackedTime(final String category) {
    // Total seconds of the section over all dates; null when the section has no rows.
    final String _sql = "SELECT SUM(seconds) FROM trackedtimesection WHERE section = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (category == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, category);
    }
    database.assertNotSuspendingTransaction();
    // A null category binds NULL, matches no row because section = NULL is never true, and so also
    // gives null.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final Integer _result;
      if(_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getInt(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Delegates straight to findTrackedTime, so it returns the same results, including null for a
   * missing row.
   */
  @Override
  public TrackedTime findTrackedTimeByName(final String name) {
    // Tracked time rows are keyed by their date string.
    return findTrackedTime(name);
  }

  /**
   * Fills the lists already in the map with every section row whose date is one of the map's keys.
   * It adds to the caller's lists in place and returns nothing. An empty map returns at once, so
   * no query with an empty IN list is built.
   */
  private void loadSections(final ArrayMap<String, ArrayList<TrackedTimeSection>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are queried in batches of at most 999 keys
    if(_map.size() > 999) {
      // Example: 2100 keys run three batches of 999, 999 and 102 keys, which stays within SQLite's
      // long-standing default limit on bound parameters. Each batch map holds the same list
      // objects as the outer map, so filling a batch fills the caller's lists.
      ArrayMap<String, ArrayList<TrackedTimeSection>> _tmpInnerMap = new ArrayMap<String, ArrayList<TrackedTimeSection>>(999);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // When a batch reaches 999 keys it is loaded and replaced by a new map; the check after
        // the loop loads whatever is left over.
        if (_tmpIndex == 999) {
          loadSections(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<TrackedTimeSection>>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        loadSections(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list gets one ? per key: three keys give IN (?,?,?) and an argument count of 3.
    _stringBuilder.append("SELECT `date`,`section`,`seconds`,`pendingSeconds` FROM `TrackedTimeSection` WHERE `date` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The keys are the only parameters in this query, so the argument count equals the key count.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Arguments are bound in key-set iteration order, one per placeholder; their order does not
    // affect which rows IN matches.
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "date");
      // Without a date column no row could be matched to a list, so the method returns and leaves
      // the lists as they were.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfDate = CursorUtil.getColumnIndex(_cursor, "date");
      final int _cursorIndexOfSection = CursorUtil.getColumnIndex(_cursor, "section");
      final int _cursorIndexOfSeconds = CursorUtil.getColumnIndex(_cursor, "seconds");
      final int _cursorIndexOfPendingSeconds = CursorUtil.getColumnIndex(_cursor, "pendingSeconds");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          // Each row is appended to the list for its date; a row whose date has no list in the map
          // is dropped.
          final ArrayList<TrackedTimeSection> _tmpRelation = _map.get(_tmpKey);
          if (_tmpRelation != null) {
            final TrackedTimeSection _item_1;
            _item_1 = new TrackedTimeSection();
            // Each field is set only when its column exists, so a missing column leaves that field
            // at its TrackedTimeSection default.
            if (_cursorIndexOfDate != -1) {
              final String _tmpDate;
              _tmpDate = _cursor.getString(_cursorIndexOfDate);
              _item_1.setDate(_tmpDate);
            }
            if (_cursorIndexOfSection != -1) {
              final String _tmpSection;
              _tmpSection = _cursor.getString(_cursorIndexOfSection);
              _item_1.setSection(_tmpSection);
            }
            if (_cursorIndexOfSeconds != -1) {
              final int _tmpSeconds;
              _tmpSeconds = _cursor.getInt(_cursorIndexOfSeconds);
              _item_1.setSeconds(_tmpSeconds);
            }
            if (_cursorIndexOfPendingSeconds != -1) {
              final int _tmpPendingSeconds;
              _tmpPendingSeconds = _cursor.getInt(_cursorIndexOfPendingSeconds);
              _item_1.setPendingSeconds(_tmpPendingSeconds);
            }
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      // The cursor is closed on every exit, including the early return when the date column is
      // missing.
      _cursor.close();
    }
  }
}
