/*
 * Implements the AppUsageAction DAO on Room's runtime classes over one RoomDatabase. The
 * constructor builds a reusable insert adapter and a shared delete statement. Each query acquires
 * a pooled RoomSQLiteQuery, binds its arguments in placeholder order, and maps cursor columns to
 * AppUsageAction setters. Every method first calls Room's main-thread assertion, both writes run
 * in a transaction that commits only when the statement completes, and each read closes its cursor
 * and releases its query in a finally block.
 */
package com.ralritec.core.room.dao;

import android.database.Cursor;

import com.ralritec.core.models.AppUsageAction;

import java.util.ArrayList;
import java.util.List;

public final class AppUsageDaoImpl implements AppUsageDao {
    /**
     * Supplies transactions, the main-thread check and query execution for every method.
     */
    private final androidx.room.RoomDatabase __db;

    /**
     * Built once in the constructor and reused by insert; it binds an AppUsageAction to the INSERT
     * OR REPLACE statement.
     */
    private final androidx.room.EntityInsertionAdapter<AppUsageAction> __insertionAdapterOfAppUsageAction;

    /**
     * Shared compiled DELETE statement; each use acquires it and must release it afterwards.
     */
    private final androidx.room.SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

    public AppUsageDaoImpl(androidx.room.RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAppUsageAction = new androidx.room.EntityInsertionAdapter<AppUsageAction>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE makes an insert that conflicts with an existing row's unique key
                // overwrite that row instead of failing.
                return "INSERT OR REPLACE INTO `AppUsageAction` (`action`,`identifier`,`avgActionMillis`,`count`,`score`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, AppUsageAction value) {
                // Bind indexes 1 to 5 follow the column order in the query above; null strings are
                // bound as SQL NULL rather than passed to bindString.
                if (value.getAction() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, value.getAction());
                }
                if (value.getIdentifier() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getIdentifier());
                }
                statement.bindLong(3, value.getAvgActionMillis());
                statement.bindLong(4, value.getCount());
                statement.bindDouble(5, value.getScore());
            }
        };
        this.__preparedStmtOfDeleteOlderThan = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM AppUsageAction WHERE avgActionMillis < ?";
                return _query;
            }
        };
    }

    @Override
    public void insert(AppUsageAction appUsageAction) {
        // Room rejects this call on the main thread unless the database was configured to allow
        // it.
        __db.assertNotMainThread();
        // The transaction commits only if setTransactionSuccessful is reached; an exception from
        // insert skips it, so endTransaction in finally rolls back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAppUsageAction.insert(appUsageAction);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteOlderThan(long avgActionMillis) {
        __db.assertNotMainThread();
        // Rows whose avgActionMillis is below the argument are removed; for example, 500 deletes a
        // row with 499 but keeps one with 500.
        final androidx.sqlite.db.SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, avgActionMillis);
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
    }

    @Override
    public List<AppUsageAction> getTopActions(int limit, int limitPerAction) {
        // Best-scored entries overall, with at most limitPerAction entries for each action
        final String _sql = "SELECT * FROM AppUsageAction A WHERE A.[action] || A.[identifier] IN(SELECT [action] || [identifier] FROM AppUsageAction C WHERE C.[action] = A.[action]ORDER BY C.score DESC LIMIT ?)ORDER BY A.score DESC LIMIT ?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // The subquery's placeholder comes first in the SQL text, so limitPerAction binds to index
        // 1 and the outer limit to index 2.
        _statement.bindLong(_argIndex, limitPerAction);
        _argIndex = 2;
        _statement.bindLong(_argIndex, limit);
        __db.assertNotMainThread();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up once before the loop; getColumnIndexOrThrow fails if
            // the result lacks a column.
            final int _cursorIndexOfAction = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfIdentifier = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identifier");
            final int _cursorIndexOfAvgActionMillis = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avgActionMillis");
            final int _cursorIndexOfCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfScore = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "score");
            final List<AppUsageAction> _result = new ArrayList<AppUsageAction>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AppUsageAction _item;
                _item = new AppUsageAction();
                final String _tmpAction;
                _tmpAction = _cursor.getString(_cursorIndexOfAction);
                _item.setAction(_tmpAction);
                final String _tmpIdentifier;
                _tmpIdentifier = _cursor.getString(_cursorIndexOfIdentifier);
                _item.setIdentifier(_tmpIdentifier);
                final long _tmpAvgActionMillis;
                _tmpAvgActionMillis = _cursor.getLong(_cursorIndexOfAvgActionMillis);
                _item.setAvgActionMillis(_tmpAvgActionMillis);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _item.setCount(_tmpCount);
                final double _tmpScore;
                _tmpScore = _cursor.getDouble(_cursorIndexOfScore);
                _item.setScore(_tmpScore);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Runs on both return and exception, closing the cursor and giving the query back to
            // Room's pool, after which it must not be used.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public long getAverageMillisForActions(int limit, String... actions) {
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        // The outer avg runs over an inner query that keeps only the limit largest avgActionMillis
        // values among rows whose action is in the given set.
        _stringBuilder.append("SELECT avg(avgActionMillis) FROM (SELECT avgActionMillis FROM AppUsageAction WHERE `action` IN (");
        final int _inputSize = actions.length;
        // One placeholder per action is appended. Example: actions a and b with limit 3 give IN
        // (?,?), with a and b at indexes 1 and 2 and 3 at index 3.
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(") ORDER BY avgActionMillis DESC LIMIT ");
        _stringBuilder.append("?");
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 1 + _inputSize;
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (String _item : actions) {
            // A null action binds NULL, which never satisfies IN, so it matches no rows.
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        _argIndex = 1 + _inputSize;
        _statement.bindLong(_argIndex, limit);
        __db.assertNotMainThread();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final long _result;
            // An aggregate without GROUP BY returns one row, so the 0 fallback covers only an
            // empty cursor.
            if (_cursor.moveToFirst()) {
                _result = _cursor.getLong(0);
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
    public AppUsageAction findByActionAndIdentifier(String action, String identifier) {
        final String _sql = "SELECT * FROM AppUsageAction WHERE `action` = ? AND identifier = ?";
        final androidx.room.RoomSQLiteQuery _statement = androidx.room.RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // A null argument binds NULL, and an equality test with NULL is never true, so the method
        // then returns null.
        if (action == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, action);
        }
        _argIndex = 2;
        if (identifier == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, identifier);
        }
        __db.assertNotMainThread();
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfAction = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfIdentifier = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "identifier");
            final int _cursorIndexOfAvgActionMillis = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "avgActionMillis");
            final int _cursorIndexOfCount = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "count");
            final int _cursorIndexOfScore = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "score");
            final AppUsageAction _result;
            // Only the first matching row is mapped; with no match the result is null.
            if (_cursor.moveToFirst()) {
                _result = new AppUsageAction();
                final String _tmpAction;
                _tmpAction = _cursor.getString(_cursorIndexOfAction);
                _result.setAction(_tmpAction);
                final String _tmpIdentifier;
                _tmpIdentifier = _cursor.getString(_cursorIndexOfIdentifier);
                _result.setIdentifier(_tmpIdentifier);
                final long _tmpAvgActionMillis;
                _tmpAvgActionMillis = _cursor.getLong(_cursorIndexOfAvgActionMillis);
                _result.setAvgActionMillis(_tmpAvgActionMillis);
                final int _tmpCount;
                _tmpCount = _cursor.getInt(_cursorIndexOfCount);
                _result.setCount(_tmpCount);
                final double _tmpScore;
                _tmpScore = _cursor.getDouble(_cursorIndexOfScore);
                _result.setScore(_tmpScore);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
