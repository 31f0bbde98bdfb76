/*
 * Stores and reads lesson rows in the UserLessons table of a Room database, serving the
 * CollectionDao interface. Writes go through a cached insert adapter or one of two shared delete
 * statements, and each write runs in its own transaction. Reads take a pooled query, look up
 * cursor columns by name and copy them into UserLesson or Collection.Item objects, closing the
 * cursor in a finally block. Dates pass through DateConverter and the parts list passes through
 * PartListConverter as a string. A lesson's nested next lesson is flattened into the
 * next_-prefixed columns. Two reads return LiveData that Room recomputes when UserLessons changes;
 * the others block the caller and assert they are off the main thread.
 */
package com.ralritec.core.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.ralritec.core.models.Collection;
import com.ralritec.core.models.UserLesson;
import com.ralritec.core.room.DateConverter;
import com.ralritec.core.room.converters.PartListConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Each field is set when the instance is built and is then reused by every call. The insert and
 * delete statements are shared objects that are handed out and returned around each use rather
 * than rebuilt for every call.
 */
public final class UserLessonDaoImpl implements CollectionDao {

    /**
     * This one database serves every method for thread checks, transactions and queries, and its
     * invalidation tracker drives the LiveData results.
     */
    private final androidx.room.RoomDatabase database;
    /**
     * Writes a whole UserLesson, including its flattened next lesson, as one row; only
     * insertUserLesson uses it.
     */
    private final androidx.room.EntityInsertionAdapter<UserLesson> lessonInsertionAdapter;
    /**
     * One converter instance serves both directions: partsToJson when binding the parts column and
     * jsonToParts when reading it back, so the two must agree on the string format.
     */
    private final PartListConverter partsConverter = new PartListConverter();
    /**
     * Removes every row of UserLessons; only clearUserLessons uses it.
     */
    private final androidx.room.SharedSQLiteStatement deleteAllStatement;
    /**
     * Removes rows that match both an id and an itemType; only updateProgress uses it, binding id
     * first and itemType second.
     */
    private final androidx.room.SharedSQLiteStatement deleteByIdStatement;

    /**
     * Stores the database and builds the insert adapter and the two delete statements that later
     * calls reuse. The SQL strings are only supplied through createQuery, and nothing is executed
     * against the database here.
     */
    public UserLessonDaoImpl(androidx.room.RoomDatabase __db) {
        this.database = __db;
        // Insertion adapter for CollectionItems; it is created but never kept or used.
        new androidx.room.EntityInsertionAdapter<Collection.Item>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `CollectionItems` (`date`,`itemId`,`isBookmarked`,`id`,`itemType`,`type`,`viewCount`,`comments`,`name`,`iconUrl`,`color`,`language`,`userName`,`badge`,`progress`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Collection.Item value) {
                final Long _tmp;
                _tmp = DateConverter.toTimestamp(value.getDate());
                if (_tmp == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindLong(1, _tmp);
                }
                statement.bindLong(2, (long) value.getItemId());
                statement.bindLong(3, (long) (value.isBookmarked() ? 1 : 0));
                statement.bindLong(4, (long) value.getId());
                statement.bindLong(5, (long) value.getItemType());
                statement.bindLong(6, (long) value.getType());
                statement.bindLong(7, value.getViewCount());
                statement.bindLong(8, (long) value.getComments());
                if (value.getName() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getName());
                }
                if (value.getIconUrl() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getIconUrl());
                }
                if (value.getColor() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getColor());
                }
                if (value.getLanguage() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getLanguage());
                }
                if (value.getUserName() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getUserName());
                }
                if (value.getBadge() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getBadge());
                }
                statement.bindDouble(15, (double) value.getProgress());
            }
        };
        // Maps a UserLesson to a row of 39 values: 24 of the lesson's own columns followed by 15
        // next_ columns holding its nested next lesson.
        this.lessonInsertionAdapter = new androidx.room.EntityInsertionAdapter<UserLesson>(__db) {
            @Override
            public String createQuery() {
                // With INSERT OR REPLACE, an insert that conflicts with a stored row overwrites it
                // instead of failing. The 39 placeholders pair with the 39 listed columns in
                // order, and the bind indexes in bind() follow that same order. Adding or moving a
                // column here means renumbering every bind after it.
                return "INSERT OR REPLACE INTO `UserLessons` (`id`,`ancestorId`,`userId`,`name`,`content`,`status`,`type`,`language`,`isPro`,`iconUrl`,`color`,`userName`,`avatarUrl`,`badge`,`level`,`xp`,`date`,`isBookmarked`,`comments`,`viewCount`,`url`,`accessLevel`,`itemType`,`parts`,`next_date`,`next_itemId`,`next_isBookmarked`,`next_id`,`next_itemType`,`next_type`,`next_viewCount`,`next_comments`,`next_name`,`next_iconUrl`,`next_color`,`next_language`,`next_userName`,`next_badge`,`next_progress`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, UserLesson value) {
                // Index 1 is the id column. Together with itemType it is what getUserLesson and
                // updateProgress match on, so both values decide which stored row a later lookup
                // or delete reaches.
                statement.bindLong(1, value.getId());
                statement.bindLong(2, (long) value.getAncestorId());
                statement.bindLong(3, (long) value.getUserId());
                // Each nullable string is tested first because bindString takes only a non-null
                // value. A null name is stored as SQL NULL, and getUserLesson's isNull check reads
                // it back as null.
                if (value.getName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, value.getName());
                }
                if (value.getContent() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getContent());
                }
                statement.bindLong(6, (long) value.getStatus());
                statement.bindLong(7, (long) value.getType());
                if (value.getLanguage() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, value.getLanguage());
                }
                // Booleans are stored as integers, true as 1 and false as 0. Every read turns them
                // back with getInt(...) != 0, so any nonzero stored value would also read as true.
                statement.bindLong(9, (long) (value.isPro() ? 1 : 0));
                if (value.getIconUrl() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getIconUrl());
                }
                if (value.getColor() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, value.getColor());
                }
                if (value.getUserName() == null) {
                    statement.bindNull(12);
                } else {
                    statement.bindString(12, value.getUserName());
                }
                if (value.getAvatarUrl() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, value.getAvatarUrl());
                }
                if (value.getBadge() == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, value.getBadge());
                }
                statement.bindLong(15, (long) value.getLevel());
                statement.bindLong(16, (long) value.getXp());
                // DateConverter turns the Date into a Long. When it yields null the column is set
                // to NULL, and reads pass a null Long back through DateConverter.toDate.
                final Long _tmp;
                _tmp = DateConverter.toTimestamp(value.getDate());
                if (_tmp == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindLong(17, _tmp);
                }
                // Writing 1 for a bookmarked lesson makes the row visible to getItemsByQuery,
                // getAllItemsLiveData and getAllItems, which all filter on isBookmarked = 1. A row
                // stored with 0 is still returned by getUserLesson and getItemsByIds.
                statement.bindLong(18, (long) (value.isBookmarked() ? 1 : 0));
                statement.bindLong(19, (long) value.getComments());
                statement.bindLong(20, value.getViewCount());
                if (value.getUrl() == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, value.getUrl());
                }
                statement.bindLong(22, (long) value.getAccessLevel());
                // itemType at index 23 is the second half of the (id, itemType) pair used by
                // lookups and deletes. getItemsByIds also packs it into its id * 10 + itemType
                // key.
                statement.bindLong(23, (long) value.getItemType());
                final String _tmpParts;
                // The shared converter serializes the parts list to a string. When the converter
                // returns null the column holds NULL, and the read passes that null to
                // jsonToParts.
                _tmpParts = partsConverter.partsToJson(value.getParts());
                if (_tmpParts == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, _tmpParts);
                }
                // The nested next lesson fills indexes 25 to 39 in the order of the next_ columns
                // in createQuery. That order differs from the lesson's own columns (next_date
                // comes first here), so bind code copied between the two blocks must be renumbered
                // to match.
                final Collection.Item _tmpNext_lesson = value.getNextLesson();
                if (_tmpNext_lesson != null) {
                    final Long _tmpNextDate;
                    _tmpNextDate = DateConverter.toTimestamp(_tmpNext_lesson.getDate());
                    if (_tmpNextDate == null) {
                        statement.bindNull(25);
                    } else {
                        statement.bindLong(25, _tmpNextDate);
                    }
                    // When a next lesson exists, its numeric fields and flag are always written.
                    // On read, those next_ columns are therefore non-NULL for such rows.
                    statement.bindLong(26, (long) _tmpNext_lesson.getItemId());
                    statement.bindLong(27, (long) (_tmpNext_lesson.isBookmarked() ? 1 : 0));
                    statement.bindLong(28, (long) _tmpNext_lesson.getId());
                    statement.bindLong(29, (long) _tmpNext_lesson.getItemType());
                    statement.bindLong(30, (long) _tmpNext_lesson.getType());
                    statement.bindLong(31, _tmpNext_lesson.getViewCount());
                    statement.bindLong(32, (long) _tmpNext_lesson.getComments());
                    if (_tmpNext_lesson.getName() == null) {
                        statement.bindNull(33);
                    } else {
                        statement.bindString(33, _tmpNext_lesson.getName());
                    }
                    if (_tmpNext_lesson.getIconUrl() == null) {
                        statement.bindNull(34);
                    } else {
                        statement.bindString(34, _tmpNext_lesson.getIconUrl());
                    }
                    if (_tmpNext_lesson.getColor() == null) {
                        statement.bindNull(35);
                    } else {
                        statement.bindString(35, _tmpNext_lesson.getColor());
                    }
                    if (_tmpNext_lesson.getLanguage() == null) {
                        statement.bindNull(36);
                    } else {
                        statement.bindString(36, _tmpNext_lesson.getLanguage());
                    }
                    if (_tmpNext_lesson.getUserName() == null) {
                        statement.bindNull(37);
                    } else {
                        statement.bindString(37, _tmpNext_lesson.getUserName());
                    }
                    if (_tmpNext_lesson.getBadge() == null) {
                        statement.bindNull(38);
                    } else {
                        statement.bindString(38, _tmpNext_lesson.getBadge());
                    }
                    // The float progress is widened to a double for binding, and getUserLesson
                    // narrows it back with getFloat.
                    statement.bindDouble(39, (double) _tmpNext_lesson.getProgress());
                } else {
                    // With no next lesson, all 15 next_ columns are set to NULL. getUserLesson
                    // reads an all-NULL next_ group as no next lesson, so a null nextLesson comes
                    // back as null rather than as an empty item.
                    statement.bindNull(25);
                    statement.bindNull(26);
                    statement.bindNull(27);
                    statement.bindNull(28);
                    statement.bindNull(29);
                    statement.bindNull(30);
                    statement.bindNull(31);
                    statement.bindNull(32);
                    statement.bindNull(33);
                    statement.bindNull(34);
                    statement.bindNull(35);
                    statement.bindNull(36);
                    statement.bindNull(37);
                    statement.bindNull(38);
                    statement.bindNull(39);
                }
            }
        };
        // The statement has no placeholders, so it can be executed again after each release
        // without any rebinding.
        this.deleteAllStatement = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM UserLessons";
            }
        };
        // Both placeholders must be bound before each execution; updateProgress binds id at 1 and
        // itemType at 2 to match this text.
        this.deleteByIdStatement = new androidx.room.SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM UserLessons WHERE id = ? and itemType = ?";
            }
        };
    }

    /**
     * Returns the first row whose id and itemType match, fully mapped including parts and the next
     * lesson, or null when no row matches. It runs synchronously on the caller's thread.
     */
    @Override
    public UserLesson getUserLesson(int id, int itemType) {
        final String _sql = "select * from UserLessons where id = ? and itemType = ?";
        // Takes a query object from Room's pool with room for two arguments. The finally block
        // hands it back through release(), and after that it must not be used.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        // id fills the first ? and itemType the second, matching their order in the WHERE clause.
        _statement.bindLong(_argIndex, (long) id);
        _argIndex = 2;
        _statement.bindLong(_argIndex, (long) itemType);
        // Room's check throws when this runs on the main thread unless the database was built to
        // allow it, so callers must invoke this method from a background thread.
        database.assertNotMainThread();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            // Every column index is resolved by name once, before any row is read. A lookup throws
            // if the result lacks that column, so renaming or dropping a UserLessons column makes
            // this method fail here rather than fill fields wrongly.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfAncestorId = CursorUtil.getColumnIndexOrThrow(_cursor, "ancestorId");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfIsPro = CursorUtil.getColumnIndexOrThrow(_cursor, "isPro");
            final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
            final int _cursorIndexOfAvatarUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarUrl");
            final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "badge");
            final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
            final int _cursorIndexOfXp = CursorUtil.getColumnIndexOrThrow(_cursor, "xp");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBookmarked");
            final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
            final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
            final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
            final int _cursorIndexOfAccessLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "accessLevel");
            final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
            final int _cursorIndexOfParts = CursorUtil.getColumnIndexOrThrow(_cursor, "parts");
            final int _cursorIndexOfNextDate = CursorUtil.getColumnIndexOrThrow(_cursor, "next_date");
            final int _cursorIndexOfNextItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "next_itemId");
            final int _cursorIndexOfNextIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "next_isBookmarked");
            final int _cursorIndexOfNextId = CursorUtil.getColumnIndexOrThrow(_cursor, "next_id");
            final int _cursorIndexOfNextItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "next_itemType");
            final int _cursorIndexOfNextType = CursorUtil.getColumnIndexOrThrow(_cursor, "next_type");
            final int _cursorIndexOfNextViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "next_viewCount");
            final int _cursorIndexOfNextComments = CursorUtil.getColumnIndexOrThrow(_cursor, "next_comments");
            final int _cursorIndexOfNextName = CursorUtil.getColumnIndexOrThrow(_cursor, "next_name");
            final int _cursorIndexOfNextIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "next_iconUrl");
            final int _cursorIndexOfNextColor = CursorUtil.getColumnIndexOrThrow(_cursor, "next_color");
            final int _cursorIndexOfNextLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "next_language");
            final int _cursorIndexOfNextUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "next_userName");
            final int _cursorIndexOfNextBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "next_badge");
            final int _cursorIndexOfNextProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "next_progress");
            final UserLesson _result;
            // Only the first row is read. When no row matches, moveToFirst returns false and the
            // method returns null instead of throwing.
            if (_cursor.moveToFirst()) {
                final Collection.Item _tmpNextLesson;
                // A next lesson exists only if at least one of the 15 next_ columns is non-NULL.
                // Bind writes all 15 as NULL for a missing next lesson, so such rows come back
                // with nextLesson null; any other row gets a new Collection.Item.
                if (_cursor.isNull(_cursorIndexOfNextDate) && _cursor.isNull(_cursorIndexOfNextItemId) && _cursor.isNull(_cursorIndexOfNextIsBookmarked) && _cursor.isNull(_cursorIndexOfNextId) && _cursor.isNull(_cursorIndexOfNextItemType) && _cursor.isNull(_cursorIndexOfNextType) && _cursor.isNull(_cursorIndexOfNextViewCount) && _cursor.isNull(_cursorIndexOfNextComments) && _cursor.isNull(_cursorIndexOfNextName) && _cursor.isNull(_cursorIndexOfNextIconUrl) && _cursor.isNull(_cursorIndexOfNextColor) && _cursor.isNull(_cursorIndexOfNextLanguage) && _cursor.isNull(_cursorIndexOfNextUserName) && _cursor.isNull(_cursorIndexOfNextBadge) && _cursor.isNull(_cursorIndexOfNextProgress)) {
                    _tmpNextLesson = null;
                } else {
                    _tmpNextLesson = new Collection.Item();
                    final Long _tmp;
                    // next_date alone may be NULL even when a next lesson exists, because bind
                    // stores NULL whenever DateConverter gives no timestamp.
                    if (_cursor.isNull(_cursorIndexOfNextDate)) {
                        _tmp = null;
                    } else {
                        _tmp = _cursor.getLong(_cursorIndexOfNextDate);
                    }
                    _tmpNextLesson.setDate(DateConverter.toDate(_tmp));
                    _tmpNextLesson.setItemId(_cursor.getInt(_cursorIndexOfNextItemId));
                    final boolean _tmpNextIsBookmarked;
                    // Any nonzero stored value reads as bookmarked; bind writes only 0 or 1.
                    _tmpNextIsBookmarked = _cursor.getInt(_cursorIndexOfNextIsBookmarked) != 0;
                    _tmpNextLesson.setBookmarked(_tmpNextIsBookmarked);
                    _tmpNextLesson.setId(_cursor.getInt(_cursorIndexOfNextId));
                    _tmpNextLesson.setItemType(_cursor.getInt(_cursorIndexOfNextItemType));
                    _tmpNextLesson.setType(_cursor.getInt(_cursorIndexOfNextType));
                    _tmpNextLesson.setViewCount(_cursor.getInt(_cursorIndexOfNextViewCount));
                    _tmpNextLesson.setComments(_cursor.getInt(_cursorIndexOfNextComments));
                    if (_cursor.isNull(_cursorIndexOfNextName)) {
                        _tmpNextLesson.setName(null);
                    } else {
                        _tmpNextLesson.setName(_cursor.getString(_cursorIndexOfNextName));
                    }
                    if (_cursor.isNull(_cursorIndexOfNextIconUrl)) {
                        _tmpNextLesson.setIconUrl(null);
                    } else {
                        _tmpNextLesson.setIconUrl(_cursor.getString(_cursorIndexOfNextIconUrl));
                    }
                    if (_cursor.isNull(_cursorIndexOfNextColor)) {
                        _tmpNextLesson.setColor(null);
                    } else {
                        _tmpNextLesson.setColor(_cursor.getString(_cursorIndexOfNextColor));
                    }
                    if (_cursor.isNull(_cursorIndexOfNextLanguage)) {
                        _tmpNextLesson.setLanguage(null);
                    } else {
                        _tmpNextLesson.setLanguage(_cursor.getString(_cursorIndexOfNextLanguage));
                    }
                    if (_cursor.isNull(_cursorIndexOfNextUserName)) {
                        _tmpNextLesson.setUserName(null);
                    } else {
                        _tmpNextLesson.setUserName(_cursor.getString(_cursorIndexOfNextUserName));
                    }
                    if (_cursor.isNull(_cursorIndexOfNextBadge)) {
                        _tmpNextLesson.setBadge(null);
                    } else {
                        _tmpNextLesson.setBadge(_cursor.getString(_cursorIndexOfNextBadge));
                    }
                    // Read as a float to match the float that bind widened to a double.
                    _tmpNextLesson.setProgress(_cursor.getFloat(_cursorIndexOfNextProgress));
                }
                // The lesson's fields are read through the indexes resolved above, so the order of
                // these reads need not follow the table's column order.
                _result = new UserLesson();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.setId(_tmpId);
                final int _tmpAncestorId;
                _tmpAncestorId = _cursor.getInt(_cursorIndexOfAncestorId);
                _result.setAncestorId(_tmpAncestorId);
                final int _tmpUserId;
                _tmpUserId = _cursor.getInt(_cursorIndexOfUserId);
                _result.setUserId(_tmpUserId);
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _result.setName(null);
                } else {
                    _result.setName(_cursor.getString(_cursorIndexOfName));
                }
                // content is read only by this method. The list queries below skip it, along with
                // avatarUrl, parts, level, xp, status, url, accessLevel and the next_ group.
                if (_cursor.isNull(_cursorIndexOfContent)) {
                    _result.setContent(null);
                } else {
                    _result.setContent(_cursor.getString(_cursorIndexOfContent));
                }
                final int _tmpStatus;
                _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
                _result.setStatus(_tmpStatus);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result.setType(_tmpType);
                if (_cursor.isNull(_cursorIndexOfLanguage)) {
                    _result.setLanguage(null);
                } else {
                    _result.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                }
                final boolean _tmpIsPro;
                _tmpIsPro = _cursor.getInt(_cursorIndexOfIsPro) != 0;
                _result.setPro(_tmpIsPro);
                if (_cursor.isNull(_cursorIndexOfIconUrl)) {
                    _result.setIconUrl(null);
                } else {
                    _result.setIconUrl(_cursor.getString(_cursorIndexOfIconUrl));
                }
                if (_cursor.isNull(_cursorIndexOfColor)) {
                    _result.setColor(null);
                } else {
                    _result.setColor(_cursor.getString(_cursorIndexOfColor));
                }
                if (_cursor.isNull(_cursorIndexOfUserName)) {
                    _result.setUserName(null);
                } else {
                    _result.setUserName(_cursor.getString(_cursorIndexOfUserName));
                }
                if (_cursor.isNull(_cursorIndexOfAvatarUrl)) {
                    _result.setAvatarUrl(null);
                } else {
                    _result.setAvatarUrl(_cursor.getString(_cursorIndexOfAvatarUrl));
                }
                if (_cursor.isNull(_cursorIndexOfBadge)) {
                    _result.setBadge(null);
                } else {
                    _result.setBadge(_cursor.getString(_cursorIndexOfBadge));
                }
                final int _tmpLevel;
                _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
                _result.setLevel(_tmpLevel);
                final int _tmpXp;
                _tmpXp = _cursor.getInt(_cursorIndexOfXp);
                _result.setXp(_tmpXp);
                final Long _tmpDate;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmpDate = null;
                } else {
                    _tmpDate = _cursor.getLong(_cursorIndexOfDate);
                }
                // A NULL date column becomes a null Long, which is passed to DateConverter.toDate
                // as is.
                _result.setDate(DateConverter.toDate(_tmpDate));
                final boolean _tmpIsBookmarked;
                _tmpIsBookmarked = _cursor.getInt(_cursorIndexOfIsBookmarked) != 0;
                _result.setBookmarked(_tmpIsBookmarked);
                final int _tmpComments;
                _tmpComments = _cursor.getInt(_cursorIndexOfComments);
                _result.setComments(_tmpComments);
                final int _tmpViewCount;
                _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                _result.setViewCount(_tmpViewCount);
                if (_cursor.isNull(_cursorIndexOfUrl)) {
                    _result.setUrl(null);
                } else {
                    _result.setUrl(_cursor.getString(_cursorIndexOfUrl));
                }
                final int _tmpAccessLevel;
                _tmpAccessLevel = _cursor.getInt(_cursorIndexOfAccessLevel);
                _result.setAccessLevel(_tmpAccessLevel);
                final int _tmpItemType;
                _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                _result.setItemType(_tmpItemType);
                final String _tmpParts;
                if (_cursor.isNull(_cursorIndexOfParts)) {
                    _tmpParts = null;
                } else {
                    _tmpParts = _cursor.getString(_cursorIndexOfParts);
                }
                // The same converter instance that wrote the stored string turns it back into the
                // parts list; a NULL column passes null to the converter.
                _result.setParts(partsConverter.jsonToParts(_tmpParts));
                // Attaches the item built above, or null when every next_ column was NULL.
                _result.setNextLesson(_tmpNextLesson);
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
     * Inserts one lesson row, or replaces it on a key conflict, inside its own transaction. The
     * calling thread is blocked until the write finishes.
     */
    @Override
    public void insertUserLesson(UserLesson lesson) {
        // setTransactionSuccessful() is reached only when the insert returns without throwing. endTransaction() runs in finally either
        // way, so a failed insert skips setTransactionSuccessful() but still reaches endTransaction().
        database.assertNotMainThread();
        database.beginTransaction();
        try {
            // The adapter binds every column of the lesson, including the 15 next_ columns, and
            // executes the INSERT OR REPLACE.
            lessonInsertionAdapter.insert(lesson);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns a LiveData list of bookmarked lessons whose name contains the query text, as
     * Collection.Item values. The callable below does the reading once the LiveData is observed.
     */
    @Override
    public LiveData<List<Collection.Item>> getItemsByQuery(String query) {
        // The literals 0 itemId and -42.10 progress give the cursor columns with those names,
        // which the mapper looks up by name. Every returned item therefore has itemId 0 and that
        // fixed progress. The search text becomes '%' || ? || '%', so the query java matches a
        // name such as Learn Java Basics, because SQLite LIKE ignores ASCII case. A % or _ inside
        // the query acts as a wildcard.
        final String _sql = "SELECT *, 0 itemId, -42.10 progress  FROM UserLessons WHERE isBookmarked = 1 AND name LIKE '%' || ? || '%'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null query is bound as NULL. In SQLite '%' || NULL || '%' is NULL, so the LIKE never
        // matches and the list comes back empty.
        if (query == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, query);
        }
        // Room recomputes the list by calling call() whenever the UserLessons table is reported
        // changed while the LiveData has active observers. The false flag means the query is not
        // wrapped in a transaction.
        return database.getInvalidationTracker().createLiveData(new String[]{"UserLessons"}, false, new Callable<List<Collection.Item>>() {
            @Override
            public List<Collection.Item> call() throws Exception {
                // Each run opens a new cursor on the same bound statement, so every recomputation
                // repeats the same search.
                final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
                    final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
                    final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "badge");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBookmarked");
                    final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
                    final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
                    final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
                    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
                    final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
                    // The list is presized to the row count. With no matching rows, the result is
                    // an empty list, never null.
                    final List<Collection.Item> _result = new ArrayList<Collection.Item>(_cursor.getCount());
                    // Only the 15 columns looked up above are copied into each item. Other
                    // UserLessons columns, such as content, parts and the next_ group, are not
                    // read by this mapping.
                    while (_cursor.moveToNext()) {
                        final Collection.Item _item;
                        _item = new Collection.Item();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        // The item's id is the lesson's id; paired with the itemType read below,
                        // it identifies the row.
                        _item.setId(_tmpId);
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _item.setName(null);
                        } else {
                            _item.setName(_cursor.getString(_cursorIndexOfName));
                        }
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setType(_tmpType);
                        if (_cursor.isNull(_cursorIndexOfLanguage)) {
                            _item.setLanguage(null);
                        } else {
                            _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                        }
                        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
                            _item.setIconUrl(null);
                        } else {
                            _item.setIconUrl(_cursor.getString(_cursorIndexOfIconUrl));
                        }
                        if (_cursor.isNull(_cursorIndexOfColor)) {
                            _item.setColor(null);
                        } else {
                            _item.setColor(_cursor.getString(_cursorIndexOfColor));
                        }
                        if (_cursor.isNull(_cursorIndexOfUserName)) {
                            _item.setUserName(null);
                        } else {
                            _item.setUserName(_cursor.getString(_cursorIndexOfUserName));
                        }
                        if (_cursor.isNull(_cursorIndexOfBadge)) {
                            _item.setBadge(null);
                        } else {
                            _item.setBadge(_cursor.getString(_cursorIndexOfBadge));
                        }
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfDate);
                        }
                        _item.setDate(DateConverter.toDate(_tmp));
                        final boolean _tmpIsBookmarked;
                        _tmpIsBookmarked = _cursor.getInt(_cursorIndexOfIsBookmarked) != 0;
                        _item.setBookmarked(_tmpIsBookmarked);
                        final int _tmpComments;
                        _tmpComments = _cursor.getInt(_cursorIndexOfComments);
                        _item.setComments(_tmpComments);
                        final int _tmpViewCount;
                        _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                        _item.setViewCount(_tmpViewCount);
                        final int _tmpItemType;
                        _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                        _item.setItemType(_tmpItemType);
                        final int _tmpItemId;
                        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                        // Always 0 here, because it comes from the literal column in the SELECT
                        // and not from stored data.
                        _item.setItemId(_tmpItemId);
                        final float _tmpProgress;
                        _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
                        // Always the fixed progress literal from the SELECT; getFloat turns it
                        // into the nearest float.
                        _item.setProgress(_tmpProgress);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closes this run's cursor even if the mapping throws.
                    _cursor.close();
                }
            }

            // call() closes its cursor but leaves _statement bound, so every later run of this
            // callable reuses the same statement and the same query argument. release() is reached only
            // here, when the callable is finalized.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Returns lessons, bookmarked or not, whose packed key id * 10 + itemType appears in ids,
     * mapped like the bookmark lists. It blocks the calling thread.
     */
    @Override
    public List<Collection.Item> getItemsByIds(int[] ids) {
        StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("SELECT ");
        _stringBuilder.append("*");
        // Each element of ids is a packed key. A lesson with id 7 and itemType 3 is found by
        // passing 73, since 7 * 10 + 3 = 73. A plain id 7 would instead match a row with id 0 and
        // itemType 7.
        _stringBuilder.append(", 0 itemId, -42.10 progress FROM UserLessons WHERE (id * 10 + itemType) IN (");
        final int _inputSize = ids.length;
        // Appends one ? per element, separated by commas, so three keys give IN (?,?,?). An empty
        // array gives IN (), which SQLite accepts and which matches nothing, so the method returns
        // an empty list.
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // The argument count equals ids.length because the SQL has no other parameters. A null
        // array already fails at ids.length with a NullPointerException.
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Binds the keys in array order starting at index 1. Duplicate keys do no harm, since IN
        // matches each row at most once.
        for (int _id : ids) {
            _statement.bindLong(_argIndex, _id);
            _argIndex++;
        }
        // Like getUserLesson, this method refuses the main thread before it runs the query.
        database.assertNotMainThread();
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
            final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "badge");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBookmarked");
            final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
            final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
            final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            // There is no ORDER BY, so rows come back in SQLite's order, not in the order of ids.
            final List<Collection.Item> _result = new ArrayList<Collection.Item>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Collection.Item _item;
                _item = new Collection.Item();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.setName(null);
                } else {
                    _item.setName(_cursor.getString(_cursorIndexOfName));
                }
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                if (_cursor.isNull(_cursorIndexOfLanguage)) {
                    _item.setLanguage(null);
                } else {
                    _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                }
                if (_cursor.isNull(_cursorIndexOfIconUrl)) {
                    _item.setIconUrl(null);
                } else {
                    _item.setIconUrl(_cursor.getString(_cursorIndexOfIconUrl));
                }
                if (_cursor.isNull(_cursorIndexOfColor)) {
                    _item.setColor(null);
                } else {
                    _item.setColor(_cursor.getString(_cursorIndexOfColor));
                }
                if (_cursor.isNull(_cursorIndexOfUserName)) {
                    _item.setUserName(null);
                } else {
                    _item.setUserName(_cursor.getString(_cursorIndexOfUserName));
                }
                if (_cursor.isNull(_cursorIndexOfBadge)) {
                    _item.setBadge(null);
                } else {
                    _item.setBadge(_cursor.getString(_cursorIndexOfBadge));
                }
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                _item.setDate(DateConverter.toDate(_tmp));
                final boolean _tmpIsBookmarked;
                _tmpIsBookmarked = _cursor.getInt(_cursorIndexOfIsBookmarked) != 0;
                _item.setBookmarked(_tmpIsBookmarked);
                final int _tmpComments;
                _tmpComments = _cursor.getInt(_cursorIndexOfComments);
                _item.setComments(_tmpComments);
                final int _tmpViewCount;
                _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                _item.setViewCount(_tmpViewCount);
                final int _tmpItemType;
                _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                _item.setItemType(_tmpItemType);
                final int _tmpItemId;
                _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                _item.setItemId(_tmpItemId);
                final float _tmpProgress;
                _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
                _item.setProgress(_tmpProgress);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closes the cursor and returns the pooled query on every exit.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Uses the same query and mapping as getAllItems but returns LiveData, which Room recomputes
     * whenever UserLessons changes while observed. Inserting, deleting or clearing lessons through
     * this class therefore updates observers.
     */
    @Override
    public LiveData<List<Collection.Item>> getAllItemsLiveData() {
        final String _sql = "SELECT *, 0 itemId, -42.10 progress  FROM UserLessons WHERE isBookmarked = 1";
        // The query has no arguments, so the pooled object needs no binding and every
        // recomputation runs it unchanged.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return database.getInvalidationTracker().createLiveData(new String[]{"UserLessons"}, false, new Callable<List<Collection.Item>>() {
            @Override
            public List<Collection.Item> call() throws Exception {
                // Recomputations call call() again. It carries no thread assertion because Room
                // invokes it on its own executor instead of the caller's thread.
                final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
                    final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
                    final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
                    final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
                    final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "badge");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBookmarked");
                    final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
                    final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
                    final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
                    final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
                    final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
                    final List<Collection.Item> _result = new ArrayList<Collection.Item>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Collection.Item _item;
                        _item = new Collection.Item();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        if (_cursor.isNull(_cursorIndexOfName)) {
                            _item.setName(null);
                        } else {
                            _item.setName(_cursor.getString(_cursorIndexOfName));
                        }
                        final int _tmpType;
                        _tmpType = _cursor.getInt(_cursorIndexOfType);
                        _item.setType(_tmpType);
                        if (_cursor.isNull(_cursorIndexOfLanguage)) {
                            _item.setLanguage(null);
                        } else {
                            _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                        }
                        if (_cursor.isNull(_cursorIndexOfIconUrl)) {
                            _item.setIconUrl(null);
                        } else {
                            _item.setIconUrl(_cursor.getString(_cursorIndexOfIconUrl));
                        }
                        if (_cursor.isNull(_cursorIndexOfColor)) {
                            _item.setColor(null);
                        } else {
                            _item.setColor(_cursor.getString(_cursorIndexOfColor));
                        }
                        if (_cursor.isNull(_cursorIndexOfUserName)) {
                            _item.setUserName(null);
                        } else {
                            _item.setUserName(_cursor.getString(_cursorIndexOfUserName));
                        }
                        if (_cursor.isNull(_cursorIndexOfBadge)) {
                            _item.setBadge(null);
                        } else {
                            _item.setBadge(_cursor.getString(_cursorIndexOfBadge));
                        }
                        final Long _tmp;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getLong(_cursorIndexOfDate);
                        }
                        _item.setDate(DateConverter.toDate(_tmp));
                        final boolean _tmpIsBookmarked;
                        _tmpIsBookmarked = _cursor.getInt(_cursorIndexOfIsBookmarked) != 0;
                        _item.setBookmarked(_tmpIsBookmarked);
                        final int _tmpComments;
                        _tmpComments = _cursor.getInt(_cursorIndexOfComments);
                        _item.setComments(_tmpComments);
                        final int _tmpViewCount;
                        _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                        _item.setViewCount(_tmpViewCount);
                        final int _tmpItemType;
                        _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                        _item.setItemType(_tmpItemType);
                        final int _tmpItemId;
                        _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                        _item.setItemId(_tmpItemId);
                        final float _tmpProgress;
                        _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
                        _item.setProgress(_tmpProgress);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // As in getItemsByQuery, call() never releases _statement, so repeated runs share it.
            // release() is reached only from finalize.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Deletes every row whose id and itemType both match, in its own transaction, and blocks the
     * caller. Finding no matching row is not an error; the delete simply affects zero rows.
     */
    @Override
    public void updateProgress(int id, int itemType) {
        database.assertNotMainThread();
        // acquire hands out the shared compiled DELETE, or a fresh one if the shared one is
        // already in use. It must go back through release, which the finally block does.
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, (long) id);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, (long) itemType);
        // Same ordering as insertUserLesson: setTransactionSuccessful() runs only after executeUpdateDelete returns. In
        // finally, endTransaction() runs before the statement is handed back through release(), on success and on
        // failure.
        database.beginTransaction();
        try {
            // executeUpdateDelete returns the number of deleted rows, but the count is ignored, so
            // callers cannot tell whether anything was removed.
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            deleteByIdStatement.release(_stmt);
        }
    }

    /**
     * Empties UserLessons with one statement in one transaction. LiveData from getItemsByQuery and
     * getAllItemsLiveData then recomputes to empty lists.
     */
    @Override
    public void clearUserLessons() {
        database.assertNotMainThread();
        // The statement has no parameters, so it is executed right after acquisition without any
        // binding.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            // Ending the transaction is what lets Room's invalidation tracker pick up the changed
            // table and refresh the LiveData queries; only after that is the statement returned.
            database.endTransaction();
            deleteAllStatement.release(_stmt);
        }
    }

    /**
     * Blocking counterpart of getAllItemsLiveData, with the same SQL and mapping. It returns every
     * bookmarked lesson once, as a plain list.
     */
    @Override
    public List<Collection.Item> getAllItems() {
        // The fixed itemId and progress literals are needed here too, because the mapper below
        // looks both columns up by name and would throw without them.
        final String _sql = "SELECT *, 0 itemId, -42.10 progress  FROM UserLessons WHERE isBookmarked = 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotMainThread();
        // The query runs on the caller's thread, right after the main-thread check above.
        final Cursor _cursor = androidx.room.util.DBUtil.query(database, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
            final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
            final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
            final int _cursorIndexOfUserName = CursorUtil.getColumnIndexOrThrow(_cursor, "userName");
            final int _cursorIndexOfBadge = CursorUtil.getColumnIndexOrThrow(_cursor, "badge");
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfIsBookmarked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBookmarked");
            final int _cursorIndexOfComments = CursorUtil.getColumnIndexOrThrow(_cursor, "comments");
            final int _cursorIndexOfViewCount = CursorUtil.getColumnIndexOrThrow(_cursor, "viewCount");
            final int _cursorIndexOfItemType = CursorUtil.getColumnIndexOrThrow(_cursor, "itemType");
            final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "itemId");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            final List<Collection.Item> _result = new ArrayList<Collection.Item>(_cursor.getCount());
            // Each bookmarked row becomes one Collection.Item, with its id, display fields, date,
            // counts and itemType copied from the row.
            while (_cursor.moveToNext()) {
                final Collection.Item _item;
                _item = new Collection.Item();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                if (_cursor.isNull(_cursorIndexOfName)) {
                    _item.setName(null);
                } else {
                    _item.setName(_cursor.getString(_cursorIndexOfName));
                }
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                if (_cursor.isNull(_cursorIndexOfLanguage)) {
                    _item.setLanguage(null);
                } else {
                    _item.setLanguage(_cursor.getString(_cursorIndexOfLanguage));
                }
                if (_cursor.isNull(_cursorIndexOfIconUrl)) {
                    _item.setIconUrl(null);
                } else {
                    _item.setIconUrl(_cursor.getString(_cursorIndexOfIconUrl));
                }
                if (_cursor.isNull(_cursorIndexOfColor)) {
                    _item.setColor(null);
                } else {
                    _item.setColor(_cursor.getString(_cursorIndexOfColor));
                }
                if (_cursor.isNull(_cursorIndexOfUserName)) {
                    _item.setUserName(null);
                } else {
                    _item.setUserName(_cursor.getString(_cursorIndexOfUserName));
                }
                if (_cursor.isNull(_cursorIndexOfBadge)) {
                    _item.setBadge(null);
                } else {
                    _item.setBadge(_cursor.getString(_cursorIndexOfBadge));
                }
                final Long _tmp;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getLong(_cursorIndexOfDate);
                }
                _item.setDate(DateConverter.toDate(_tmp));
                final boolean _tmpIsBookmarked;
                _tmpIsBookmarked = _cursor.getInt(_cursorIndexOfIsBookmarked) != 0;
                _item.setBookmarked(_tmpIsBookmarked);
                final int _tmpComments;
                _tmpComments = _cursor.getInt(_cursorIndexOfComments);
                _item.setComments(_tmpComments);
                final int _tmpViewCount;
                _tmpViewCount = _cursor.getInt(_cursorIndexOfViewCount);
                _item.setViewCount(_tmpViewCount);
                final int _tmpItemType;
                _tmpItemType = _cursor.getInt(_cursorIndexOfItemType);
                _item.setItemType(_tmpItemType);
                final int _tmpItemId;
                _tmpItemId = _cursor.getInt(_cursorIndexOfItemId);
                _item.setItemId(_tmpItemId);
                final float _tmpProgress;
                _tmpProgress = _cursor.getFloat(_cursorIndexOfProgress);
                _item.setProgress(_tmpProgress);
                _result.add(_item);
            }
            // Returns an empty list when no lesson is bookmarked, never null.
            return _result;
        } finally {
            // Closes the cursor and returns the pooled query even if the mapping throws; the query
            // object is not used again afterwards.
            _cursor.close();
            _statement.release();
        }
    }
}
