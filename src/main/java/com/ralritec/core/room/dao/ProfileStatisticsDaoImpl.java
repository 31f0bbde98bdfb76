/*
 * Persists and observes the profile dashboard statistics held in the ProfileDashboardStatistics
 * table through Room. A Streak object is flattened into three columns on insert and rebuilt from
 * them on read. insert and clear each run inside a transaction on the shared RoomDatabase.
 * getStatistics returns LiveData that reruns its query whenever the invalidation tracker reports a
 * change to that table, and it only ever reads the first row.
 */
package com.ralritec.core.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralritec.core.models.ProfileDashboardStatistics;
import com.ralritec.core.models.Streak;

import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ProfileStatisticsDaoImpl implements ProfileStatisticsDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<ProfileDashboardStatistics> insertionAdapter;

  private final SharedSQLiteStatement clearStatement;

  public ProfileStatisticsDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<ProfileDashboardStatistics>(database) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE overwrites a row that clashes on a key. The last three columns hold
        // the fields of the embedded Streak.
        return "INSERT OR REPLACE INTO `ProfileDashboardStatistics` (`nearbyLearners`,`visits`,`streak`,`streakMax`,`totalStreak`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, ProfileDashboardStatistics value) {
        statement.bindLong(1, value.getNearbyLearners());
        statement.bindLong(2, value.getVisits());
        // A null Streak is written as three NULLs, which getStatistics reads back as no streak.
        final Streak _tmpStreak = value.getStreak();
        if (_tmpStreak != null) {
          statement.bindLong(3, _tmpStreak.getStreak());
          statement.bindLong(4, _tmpStreak.getStreakMax());
          statement.bindLong(5, _tmpStreak.getTotalStreak());
        } else {
          statement.bindNull(3);
          statement.bindNull(4);
          statement.bindNull(5);
        }
      }
    };
    this.clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ProfileDashboardStatistics";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ProfileDashboardStatistics stats) {
    database.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    database.beginTransaction();
    try {
      insertionAdapter.insert(stats);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void clear() {
    database.assertNotSuspendingTransaction();
    // Deletes every statistics row. The shared statement goes back through release in the finally
    // block even if the delete throws.
    final SupportSQLiteStatement _stmt = clearStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<ProfileDashboardStatistics> getStatistics() {
    // SQLite table names are case-insensitive, so this lower-case name refers to the same table
    // the insert writes.
    final String _sql = "SELECT * FROM profiledashboardstatistics";
    // This argument-free query is reused each time the callable reruns, so it is not released
    // after one read but only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name tells the invalidation tracker what to watch, and false means the callable is
    // not wrapped in a transaction. Each change to the table triggers a new call while the
    // LiveData is observed.
    return database.getInvalidationTracker().createLiveData(new String[]{"profiledashboardstatistics"}, false, new Callable<ProfileDashboardStatistics>() {
      @Override
      public ProfileDashboardStatistics call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfNearbyLearners = CursorUtil.getColumnIndexOrThrow(_cursor, "nearbyLearners");
          final int _cursorIndexOfVisits = CursorUtil.getColumnIndexOrThrow(_cursor, "visits");
          final int _cursorIndexOfStreak = CursorUtil.getColumnIndexOrThrow(_cursor, "streak");
          final int _cursorIndexOfStreakMax = CursorUtil.getColumnIndexOrThrow(_cursor, "streakMax");
          final int _cursorIndexOfTotalStreak = CursorUtil.getColumnIndexOrThrow(_cursor, "totalStreak");
          final ProfileDashboardStatistics _result;
          // An empty table yields null rather than an empty statistics object.
          if (_cursor.moveToFirst()) {
            final Streak _tmpStreak;
            // A Streak is built when at least one of its three columns is non-NULL. A null streak
            // results only when all three are NULL.
            if (!(_cursor.isNull(_cursorIndexOfStreak) && _cursor.isNull(_cursorIndexOfStreakMax) && _cursor.isNull(_cursorIndexOfTotalStreak))) {
              _tmpStreak = new Streak();
              final int _tmpStreak_1;
              _tmpStreak_1 = _cursor.getInt(_cursorIndexOfStreak);
              _tmpStreak.setStreak(_tmpStreak_1);
              final int _tmpStreakMax;
              _tmpStreakMax = _cursor.getInt(_cursorIndexOfStreakMax);
              _tmpStreak.setStreakMax(_tmpStreakMax);
              final int _tmpTotalStreak;
              _tmpTotalStreak = _cursor.getInt(_cursorIndexOfTotalStreak);
              _tmpStreak.setTotalStreak(_tmpTotalStreak);
            } else {
              _tmpStreak = null;
            }
            _result = new ProfileDashboardStatistics();
            final int _tmpNearbyLearners;
            _tmpNearbyLearners = _cursor.getInt(_cursorIndexOfNearbyLearners);
            _result.setNearbyLearners(_tmpNearbyLearners);
            final int _tmpVisits;
            _tmpVisits = _cursor.getInt(_cursorIndexOfVisits);
            _result.setVisits(_tmpVisits);
            _result.setStreak(_tmpStreak);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Hands the pooled query back once the garbage collector reclaims the callable, which
        // happens after the LiveData stops referencing it.
        _statement.release();
      }
    });
  }
}
