/*
 * Stores Conversation and Message objects in two SQLite tables through Room and reads them back,
 * either once on the calling thread or as LiveData that refreshes when its table changes. A
 * conversation row holds its own nine columns plus nine message-shaped columns for its last
 * message, so the conversation insert adapter and every conversation reader must agree on that
 * 18-column layout. Writes pass through two INSERT OR REPLACE adapters and nine shared statements
 * built in the constructor; each statement-based method acquires its statement, binds arguments,
 * runs it in a transaction and releases it in a finally block. Readers bind a pooled query, walk a
 * Cursor and rebuild objects field by field, converting epoch longs with DateConverter and
 * participant JSON with a shared converter.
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

import com.ralritec.core.models.messenger.Conversation;
import com.ralritec.core.models.messenger.Message;
import com.ralritec.core.room.DateConverter;
import com.ralritec.core.room.converters.ParticipantListConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room data access for the Conversation and Message tables. A conversation row carries its last
 * message in the message-shaped columns, read back as null when they are all NULL. The int that
 * selects conversations is 1 for the accepted ones, where the user is an active participant
 * (participantStatus 0), and 0 for requests still waiting for the user (participantStatus 1).
 * Conversations come newest action first and messages newest first.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessengerDaoImpl implements ConversationDao {
  // The database behind every statement here; its transaction calls wrap each write, and its
  // invalidation tracker reruns the LiveData queries after writes to the tables they watch.
  private final RoomDatabase __db;

  // Writes one Conversation across all 18 columns of its table, the last nine taken from its last
  // message; a row that conflicts on a unique constraint is deleted and replaced, so none of its
  // old column values survive.
  private final EntityInsertionAdapter<Conversation> __insertionAdapterOfConversation;

  // Writes one Message across the nine Message columns, replacing any stored row it conflicts with
  // on a unique constraint.
  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  // One instance serves the conversation insert adapter and all five conversation readers, turning
  // the participant list into the JSON text of the participants column and back again.
  private final ParticipantListConverter __participantListConverter = new ParticipantListConverter();

  // Each shared statement is compiled on its first acquire and then reused; whoever acquires it
  // must release it, which every method here does in a finally block so a failing update still
  // hands it back.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllConversations;

  // Deletes conversations by participantStatus, chosen from the bound int by the CASE in its SQL;
  // the int is not compared with any user column.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByUserId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMessages;

  private final SharedSQLiteStatement __preparedStmtOfDeleteConversation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesByConversation;

  private final SharedSQLiteStatement __preparedStmtOfMarkConversationRead;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMessagesByConversation;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllRead;

  private final SharedSQLiteStatement __preparedStmtOfClearMessages;

  // Only stores the database and builds the adapter and statement objects; no SQL runs and nothing
  // is compiled until a method first uses one of them.
  public MessengerDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConversation = new EntityInsertionAdapter<Conversation>(__db) {
      @Override
      public String createQuery() {
        // The 18 placeholders follow this column list and the bind method below fills them by
        // position, so adding or reordering a column means changing both; positions 10 to 18 hold
        // the last message.
        return "INSERT OR REPLACE INTO `Conversation` (`id`,`groupId`,`name`,`creationDate`,`lastActionDate`,`isBlocked`,`participants`,`participantStatus`,`conversationType`,`localId`,`realId`,`conversationId`,`userId`,`date`,`text`,`type`,`status`,`isInternal`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Conversation value) {
        // Each nullable string is checked first because bindString does not accept null; a null
        // field is stored as SQL NULL instead.
        final String _tmp_1 = value.getId();
        if (_tmp_1 == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp_1);
        }
        final String _tmp_2 = value.getGroupId();
        if (_tmp_2 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_2);
        }
        final String _tmp_3 = value.getName();
        if (_tmp_3 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_3);
        }
        // DateConverter turns the date into a Long; when it gives null the column gets NULL, which
        // the readers turn back into a null date rather than a date at time zero.
        final Long _tmp_4 = DateConverter.toTimestamp(value.getCreationDate());
        if (_tmp_4 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp_4);
        }
        final Long _tmp_5 = DateConverter.toTimestamp(value.getLastActionDate());
        if (_tmp_5 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_5);
        }
        // The boolean is stored as 1 or 0; the readers take any nonzero value as true.
        final int _tmp_6 = value.isBlocked() ? 1 : 0;
        stmt.bindLong(6, _tmp_6);
        // The participant list is stored as JSON text; a null result from the converter leaves the
        // column NULL.
        final String _tmp_7 = __participantListConverter.participantsToJson(value.getParticipants());
        if (_tmp_7 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_7);
        }
        // Both ints are bound with no null path; the conversation's own type goes into
        // conversationType because the type column at position 16 belongs to the last message.
        stmt.bindLong(8, value.getParticipantStatus());
        stmt.bindLong(9, value.getType());
        // The last message is flattened into positions 10 to 18 of the same row rather than stored
        // as a reference to a row of the Message table.
        final Message _tmpMessage_8 = value.getLastMessage();
        if (_tmpMessage_8 != null) {
          final String _tmp_9 = _tmpMessage_8.getLocalId();
          if (_tmp_9 == null) {
            stmt.bindNull(10);
          } else {
            stmt.bindString(10, _tmp_9);
          }
          final String _tmp_10 = _tmpMessage_8.getRealId();
          if (_tmp_10 == null) {
            stmt.bindNull(11);
          } else {
            stmt.bindString(11, _tmp_10);
          }
          final String _tmp_11 = _tmpMessage_8.getConversationId();
          if (_tmp_11 == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, _tmp_11);
          }
          // userId, type, status and isInternal are bound as plain numbers in this branch; only
          // the string and date fields of a present last message can end up NULL.
          stmt.bindLong(13, _tmpMessage_8.getUserId());
          final Long _tmp_12 = DateConverter.toTimestamp(_tmpMessage_8.getDate());
          if (_tmp_12 == null) {
            stmt.bindNull(14);
          } else {
            stmt.bindLong(14, _tmp_12);
          }
          final String _tmp_13 = _tmpMessage_8.getText();
          if (_tmp_13 == null) {
            stmt.bindNull(15);
          } else {
            stmt.bindString(15, _tmp_13);
          }
          stmt.bindLong(16, _tmpMessage_8.getType());
          stmt.bindLong(17, _tmpMessage_8.getStatus());
          final int _tmp_14 = _tmpMessage_8.isInternal() ? 1 : 0;
          stmt.bindLong(18, _tmp_14);
        } else {
          // With no last message all nine columns are NULL, which is the case in which the readers
          // set lastMessage to null; a present message binds its four numeric columns, so it
          // cannot come back as null.
          stmt.bindNull(10);
          stmt.bindNull(11);
          stmt.bindNull(12);
          stmt.bindNull(13);
          stmt.bindNull(14);
          stmt.bindNull(15);
          stmt.bindNull(16);
          stmt.bindNull(17);
          stmt.bindNull(18);
        }
      }
    };
    // Adapter for Message rows, used by insertMessage and insertMessages.
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, writing a message whose key matches a stored row overwrites that row
        // instead of failing.
        return "INSERT OR REPLACE INTO `Message` (`localId`,`realId`,`conversationId`,`userId`,`date`,`text`,`type`,`status`,`isInternal`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Message value) {
        // Same null handling as the conversation adapter: NULL for a null string or date, a plain
        // value for each int and for the boolean.
        final String _tmp_1 = value.getLocalId();
        if (_tmp_1 == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp_1);
        }
        final String _tmp_2 = value.getRealId();
        if (_tmp_2 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_2);
        }
        final String _tmp_3 = value.getConversationId();
        if (_tmp_3 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_3);
        }
        // The int userId is bound as a long with no null path.
        stmt.bindLong(4, value.getUserId());
        final Long _tmp_4 = DateConverter.toTimestamp(value.getDate());
        if (_tmp_4 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_4);
        }
        final String _tmp_5 = value.getText();
        if (_tmp_5 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_5);
        }
        stmt.bindLong(7, value.getType());
        stmt.bindLong(8, value.getStatus());
        // The 1 or 0 stored here is what the UPDATE and DELETE statements filtering on isInternal
        // = 1 match against.
        final int _tmp_6 = value.isInternal() ? 1 : 0;
        stmt.bindLong(9, _tmp_6);
      }
    };
    // Empties the Conversation table only; Message rows stay.
    this.__preparedStmtOfDeleteAllConversations = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM Conversation";
      }
    };
    this.__preparedStmtOfDeleteByUserId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A bound 1 selects participantStatus 0 and every other value selects participantStatus 1,
        // so 0, 2 or -1 all delete the same rows; conversations with a status other than 0 or 1
        // survive either choice.
        return "DELETE FROM Conversation WHERE participantStatus = CASE WHEN ? = 1 THEN 0 ELSE 1 END";
      }
    };
    this.__preparedStmtOfDeleteAllMessages = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Empties the Message table only; the last-message columns inside conversation rows keep
        // their copies.
        return "DELETE FROM Message";
      }
    };
    this.__preparedStmtOfDeleteConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // A null id binds NULL, and id = NULL is never true in SQL, so nothing is deleted in that
        // case.
        return "DELETE FROM Conversation WHERE id = ?";
      }
    };
    this.__preparedStmtOfDeleteMessagesByConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes the conversation's rows from the Message table but leaves the conversation row
        // and its embedded last message.
        return "DELETE FROM Message WHERE conversationId = ?";
      }
    };
    // Clears the unsent mark of the conversation's messages.
    this.__preparedStmtOfMarkConversationRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only the Message table changes; the status copied into the conversation's last-message
        // columns stays as it was until that conversation is written again.
        return "UPDATE Message SET status = 0 WHERE conversationId = ?";
      }
    };
    // Local copies of the conversation that the service never confirmed become unsent.
    this.__preparedStmtOfUpdateMessagesByConversation = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Messages of the conversation with isInternal 0 keep their status, and a null id matches
        // no row at all.
        return "UPDATE Message SET status = 1 WHERE conversationId = ? AND isInternal = 1";
      }
    };
    // Clears the unsent mark of every message.
    this.__preparedStmtOfMarkAllRead = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every Message row gets status 0; conversation rows are untouched.
        return "UPDATE Message SET status = 0";
      }
    };
    // Drops every local copy the service never confirmed.
    this.__preparedStmtOfClearMessages = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows with isInternal 0 stay, and the last-message copies inside conversation rows are
        // not affected.
        return "DELETE FROM Message WHERE isInternal = 1";
      }
    };
  }

  // The argument is 1 for accepted conversations and 0 for requests; see the class comment.
  @Override
  public LiveData<List<Conversation>> getConversationsLiveData(final int userId) {
    // A bound 1 returns rows with participantStatus 0 and any other value rows with
    // participantStatus 1; the newest lastActionDate comes first and rows with a NULL
    // lastActionDate sort last, since SQLite ranks NULL below every number.
    final String _sql = "SELECT * FROM Conversation WHERE participantStatus = CASE WHEN ? = 1 THEN 0 ELSE 1 END ORDER BY lastActionDate DESC";
    // The query comes from Room's pool sized for one argument and stays bound for the life of the
    // LiveData, because the callable reuses it on every rerun.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Watching only the Conversation table means a write to Message does not refresh this list;
    // the callable runs on Room's query executor each time the table is invalidated while the
    // LiveData has an active observer.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Conversation"}, false, new Callable<List<Conversation>>() {
      @Override
      public List<Conversation> call() throws Exception {
        // Passing false and null means the cursor is not first copied into memory and the query
        // cannot be cancelled.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run, before the loop; a missing column
          // throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creationDate");
          final int _cursorIndexOfLastActionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActionDate");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "participants");
          final int _cursorIndexOfParticipantStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "participantStatus");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfRealId = CursorUtil.getColumnIndexOrThrow(_cursor, "realId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfIsInternal = CursorUtil.getColumnIndexOrThrow(_cursor, "isInternal");
          // The list is sized to the row count up front; an empty result gives an empty list, not
          // null.
          final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Conversation _item = new Conversation();
            _item.setId(_cursor.getString(_cursorIndexOfId));
            _item.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
            _item.setName(_cursor.getString(_cursorIndexOfName));
            // The NULL check comes first because getLong on a NULL column gives 0, which would
            // turn a missing date into one at time zero.
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            _item.setCreationDate(DateConverter.toDate(_tmp_1));
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfLastActionDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfLastActionDate);
            }
            _item.setLastActionDate(DateConverter.toDate(_tmp_2));
            // Any nonzero value reads as true, matching the 1 or 0 the adapter writes.
            _item.setBlocked(_cursor.getInt(_cursorIndexOfIsBlocked) != 0);
            // The JSON text is parsed back into the participant list by the same converter that
            // wrote it.
            _item.setParticipants(__participantListConverter.jsonToParticipants(_cursor.getString(_cursorIndexOfParticipants)));
            _item.setParticipantStatus(_cursor.getInt(_cursorIndexOfParticipantStatus));
            _item.setType(_cursor.getInt(_cursorIndexOfConversationType));
            final Message _tmpMessage_3;
            // A Message is built unless all nine last-message columns are NULL; if only one is
            // set, say text, the message still appears, with null for the other strings and 0 for
            // the int columns read through getInt.
            if (!(_cursor.isNull(_cursorIndexOfLocalId) && _cursor.isNull(_cursorIndexOfRealId) && _cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfIsInternal))) {
              _tmpMessage_3 = new Message();
              _tmpMessage_3.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
              _tmpMessage_3.setRealId(_cursor.getString(_cursorIndexOfRealId));
              _tmpMessage_3.setConversationId(_cursor.getString(_cursorIndexOfConversationId));
              // userId is read with getInt and has no NULL check, so a NULL here becomes 0.
              _tmpMessage_3.setUserId(_cursor.getInt(_cursorIndexOfUserId));
              final Long _tmp_4;
              if (_cursor.isNull(_cursorIndexOfDate)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getLong(_cursorIndexOfDate);
              }
              _tmpMessage_3.setDate(DateConverter.toDate(_tmp_4));
              _tmpMessage_3.setText(_cursor.getString(_cursorIndexOfText));
              _tmpMessage_3.setType(_cursor.getInt(_cursorIndexOfType));
              _tmpMessage_3.setStatus(_cursor.getInt(_cursorIndexOfStatus));
              _tmpMessage_3.setInternal(_cursor.getInt(_cursorIndexOfIsInternal) != 0);
            } else {
              _tmpMessage_3 = null;
            }
            // Null when the row has no last message, which is what the adapter writes when
            // lastMessage was null.
            _item.setLastMessage(_tmpMessage_3);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per run; the statement stays bound for the next rerun.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back to Room only when this callable becomes unreachable and
        // is finalized, not when an observer is removed.
        _statement.release();
      }
    });
  }

  // Same filter, order and row mapping as getConversationsLiveData, but it runs once on the
  // calling thread and returns a plain list.
  @Override
  public List<Conversation> getConversationsByUser(final int userId) {
    final String _sql = "SELECT * FROM Conversation WHERE participantStatus = CASE WHEN ? = 1 THEN 0 ELSE 1 END ORDER BY lastActionDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    // Throws when called from inside a suspending transaction; Room's query call also rejects the
    // main thread unless the database allows main-thread queries.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creationDate");
      final int _cursorIndexOfLastActionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActionDate");
      final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
      final int _cursorIndexOfParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "participants");
      final int _cursorIndexOfParticipantStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "participantStatus");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfRealId = CursorUtil.getColumnIndexOrThrow(_cursor, "realId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfIsInternal = CursorUtil.getColumnIndexOrThrow(_cursor, "isInternal");
      final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Conversation _item = new Conversation();
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        _item.setCreationDate(DateConverter.toDate(_tmp_1));
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastActionDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastActionDate);
        }
        _item.setLastActionDate(DateConverter.toDate(_tmp_2));
        _item.setBlocked(_cursor.getInt(_cursorIndexOfIsBlocked) != 0);
        _item.setParticipants(__participantListConverter.jsonToParticipants(_cursor.getString(_cursorIndexOfParticipants)));
        _item.setParticipantStatus(_cursor.getInt(_cursorIndexOfParticipantStatus));
        _item.setType(_cursor.getInt(_cursorIndexOfConversationType));
        final Message _tmpMessage_3;
        if (!(_cursor.isNull(_cursorIndexOfLocalId) && _cursor.isNull(_cursorIndexOfRealId) && _cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfIsInternal))) {
          _tmpMessage_3 = new Message();
          _tmpMessage_3.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
          _tmpMessage_3.setRealId(_cursor.getString(_cursorIndexOfRealId));
          _tmpMessage_3.setConversationId(_cursor.getString(_cursorIndexOfConversationId));
          _tmpMessage_3.setUserId(_cursor.getInt(_cursorIndexOfUserId));
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfDate);
          }
          _tmpMessage_3.setDate(DateConverter.toDate(_tmp_4));
          _tmpMessage_3.setText(_cursor.getString(_cursorIndexOfText));
          _tmpMessage_3.setType(_cursor.getInt(_cursorIndexOfType));
          _tmpMessage_3.setStatus(_cursor.getInt(_cursorIndexOfStatus));
          _tmpMessage_3.setInternal(_cursor.getInt(_cursorIndexOfIsInternal) != 0);
        } else {
          _tmpMessage_3 = null;
        }
        _item.setLastMessage(_tmpMessage_3);
        _result.add(_item);
      }
      // An empty list when no row has the selected participantStatus.
      return _result;
    } finally {
      // Unlike the LiveData version, the statement goes back to the pool right after the single
      // run.
      _cursor.close();
      _statement.release();
    }
  }

  // Emits null while the conversation is not stored, and again after it is deleted.
  @Override
  public LiveData<Conversation> getConversationLiveData(final String conversationId) {
    // Reads at most one conversation, using the same column mapping as the list readers.
    final String _sql = "SELECT * FROM Conversation WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, and id = NULL is never true, so that LiveData only ever emits null.
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    // Any write to the Conversation table reruns the query, even one touching another
    // conversation, and each run builds a new Conversation object for the observer.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Conversation"}, false, new Callable<Conversation>() {
      @Override
      public Conversation call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creationDate");
          final int _cursorIndexOfLastActionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActionDate");
          final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
          final int _cursorIndexOfParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "participants");
          final int _cursorIndexOfParticipantStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "participantStatus");
          final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfRealId = CursorUtil.getColumnIndexOrThrow(_cursor, "realId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfIsInternal = CursorUtil.getColumnIndexOrThrow(_cursor, "isInternal");
          final Conversation _result;
          // Only the first row is mapped; if several rows shared the id, the rest would be
          // skipped.
          if (_cursor.moveToFirst()) {
            _result = new Conversation();
            _result.setId(_cursor.getString(_cursorIndexOfId));
            _result.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
            _result.setName(_cursor.getString(_cursorIndexOfName));
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            _result.setCreationDate(DateConverter.toDate(_tmp_1));
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfLastActionDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfLastActionDate);
            }
            _result.setLastActionDate(DateConverter.toDate(_tmp_2));
            _result.setBlocked(_cursor.getInt(_cursorIndexOfIsBlocked) != 0);
            _result.setParticipants(__participantListConverter.jsonToParticipants(_cursor.getString(_cursorIndexOfParticipants)));
            _result.setParticipantStatus(_cursor.getInt(_cursorIndexOfParticipantStatus));
            _result.setType(_cursor.getInt(_cursorIndexOfConversationType));
            final Message _tmpMessage_3;
            if (!(_cursor.isNull(_cursorIndexOfLocalId) && _cursor.isNull(_cursorIndexOfRealId) && _cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfIsInternal))) {
              _tmpMessage_3 = new Message();
              _tmpMessage_3.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
              _tmpMessage_3.setRealId(_cursor.getString(_cursorIndexOfRealId));
              _tmpMessage_3.setConversationId(_cursor.getString(_cursorIndexOfConversationId));
              _tmpMessage_3.setUserId(_cursor.getInt(_cursorIndexOfUserId));
              final Long _tmp_4;
              if (_cursor.isNull(_cursorIndexOfDate)) {
                _tmp_4 = null;
              } else {
                _tmp_4 = _cursor.getLong(_cursorIndexOfDate);
              }
              _tmpMessage_3.setDate(DateConverter.toDate(_tmp_4));
              _tmpMessage_3.setText(_cursor.getString(_cursorIndexOfText));
              _tmpMessage_3.setType(_cursor.getInt(_cursorIndexOfType));
              _tmpMessage_3.setStatus(_cursor.getInt(_cursorIndexOfStatus));
              _tmpMessage_3.setInternal(_cursor.getInt(_cursorIndexOfIsInternal) != 0);
            } else {
              _tmpMessage_3 = null;
            }
            _result.setLastMessage(_tmpMessage_3);
          } else {
            // An empty cursor leaves the result null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // As in the list version, the bound statement is released only when this callable is
        // finalized.
        _statement.release();
      }
    });
  }

  // Blocking single lookup that returns null when no row has the id, including when the id is
  // null.
  @Override
  public Conversation getConversation(final String conversationId) {
    final String _sql = "SELECT * FROM Conversation WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    // Throws when called from inside a suspending transaction, before any query runs.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creationDate");
      final int _cursorIndexOfLastActionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActionDate");
      final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
      final int _cursorIndexOfParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "participants");
      final int _cursorIndexOfParticipantStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "participantStatus");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfRealId = CursorUtil.getColumnIndexOrThrow(_cursor, "realId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfIsInternal = CursorUtil.getColumnIndexOrThrow(_cursor, "isInternal");
      final Conversation _result;
      // Only the first matching row is read; an empty cursor leads to the null branch below.
      if (_cursor.moveToFirst()) {
        _result = new Conversation();
        _result.setId(_cursor.getString(_cursorIndexOfId));
        _result.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
        _result.setName(_cursor.getString(_cursorIndexOfName));
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        _result.setCreationDate(DateConverter.toDate(_tmp_1));
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastActionDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastActionDate);
        }
        _result.setLastActionDate(DateConverter.toDate(_tmp_2));
        _result.setBlocked(_cursor.getInt(_cursorIndexOfIsBlocked) != 0);
        _result.setParticipants(__participantListConverter.jsonToParticipants(_cursor.getString(_cursorIndexOfParticipants)));
        _result.setParticipantStatus(_cursor.getInt(_cursorIndexOfParticipantStatus));
        _result.setType(_cursor.getInt(_cursorIndexOfConversationType));
        final Message _tmpMessage_3;
        if (!(_cursor.isNull(_cursorIndexOfLocalId) && _cursor.isNull(_cursorIndexOfRealId) && _cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfIsInternal))) {
          _tmpMessage_3 = new Message();
          _tmpMessage_3.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
          _tmpMessage_3.setRealId(_cursor.getString(_cursorIndexOfRealId));
          _tmpMessage_3.setConversationId(_cursor.getString(_cursorIndexOfConversationId));
          _tmpMessage_3.setUserId(_cursor.getInt(_cursorIndexOfUserId));
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfDate);
          }
          _tmpMessage_3.setDate(DateConverter.toDate(_tmp_4));
          _tmpMessage_3.setText(_cursor.getString(_cursorIndexOfText));
          _tmpMessage_3.setType(_cursor.getInt(_cursorIndexOfType));
          _tmpMessage_3.setStatus(_cursor.getInt(_cursorIndexOfStatus));
          _tmpMessage_3.setInternal(_cursor.getInt(_cursorIndexOfIsInternal) != 0);
        } else {
          _tmpMessage_3 = null;
        }
        _result.setLastMessage(_tmpMessage_3);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement is returned to the pool after the cursor is closed, on both the normal and
      // the throwing path.
      _statement.release();
    }
  }

  // Returns every conversation whatever its participantStatus, newest lastActionDate first and
  // NULL dates last.
  @Override
  public List<Conversation> getAllConversations() {
    final String _sql = "SELECT * FROM Conversation ORDER BY lastActionDate DESC";
    // The SQL has no placeholders, so the pooled query is acquired for zero arguments and nothing
    // is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creationDate");
      final int _cursorIndexOfLastActionDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastActionDate");
      final int _cursorIndexOfIsBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "isBlocked");
      final int _cursorIndexOfParticipants = CursorUtil.getColumnIndexOrThrow(_cursor, "participants");
      final int _cursorIndexOfParticipantStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "participantStatus");
      final int _cursorIndexOfConversationType = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationType");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfRealId = CursorUtil.getColumnIndexOrThrow(_cursor, "realId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfIsInternal = CursorUtil.getColumnIndexOrThrow(_cursor, "isInternal");
      final List<Conversation> _result = new ArrayList<Conversation>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Conversation _item = new Conversation();
        _item.setId(_cursor.getString(_cursorIndexOfId));
        _item.setGroupId(_cursor.getString(_cursorIndexOfGroupId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        _item.setCreationDate(DateConverter.toDate(_tmp_1));
        final Long _tmp_2;
        if (_cursor.isNull(_cursorIndexOfLastActionDate)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getLong(_cursorIndexOfLastActionDate);
        }
        _item.setLastActionDate(DateConverter.toDate(_tmp_2));
        _item.setBlocked(_cursor.getInt(_cursorIndexOfIsBlocked) != 0);
        _item.setParticipants(__participantListConverter.jsonToParticipants(_cursor.getString(_cursorIndexOfParticipants)));
        _item.setParticipantStatus(_cursor.getInt(_cursorIndexOfParticipantStatus));
        _item.setType(_cursor.getInt(_cursorIndexOfConversationType));
        final Message _tmpMessage_3;
        if (!(_cursor.isNull(_cursorIndexOfLocalId) && _cursor.isNull(_cursorIndexOfRealId) && _cursor.isNull(_cursorIndexOfConversationId) && _cursor.isNull(_cursorIndexOfUserId) && _cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfText) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfStatus) && _cursor.isNull(_cursorIndexOfIsInternal))) {
          _tmpMessage_3 = new Message();
          _tmpMessage_3.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
          _tmpMessage_3.setRealId(_cursor.getString(_cursorIndexOfRealId));
          _tmpMessage_3.setConversationId(_cursor.getString(_cursorIndexOfConversationId));
          _tmpMessage_3.setUserId(_cursor.getInt(_cursorIndexOfUserId));
          final Long _tmp_4;
          if (_cursor.isNull(_cursorIndexOfDate)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getLong(_cursorIndexOfDate);
          }
          _tmpMessage_3.setDate(DateConverter.toDate(_tmp_4));
          _tmpMessage_3.setText(_cursor.getString(_cursorIndexOfText));
          _tmpMessage_3.setType(_cursor.getInt(_cursorIndexOfType));
          _tmpMessage_3.setStatus(_cursor.getInt(_cursorIndexOfStatus));
          _tmpMessage_3.setInternal(_cursor.getInt(_cursorIndexOfIsInternal) != 0);
        } else {
          _tmpMessage_3 = null;
        }
        _item.setLastMessage(_tmpMessage_3);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The user's messages in the conversation that are older than the given message.
  @Override
  public List<Message> getMessages(final int userId, final String conversationId, final String beforeLocalId) {
    // Example: if the anchor message has date 300 and the user's other messages in the
    // conversation have dates 100 and 200, both come back, 200 first. The subquery takes the
    // anchor's date from any conversation; when no message has that localId, or its date is NULL,
    // date < NULL is never true and the list is empty. Messages with a NULL date are never
    // returned.
    final String _sql = "SELECT * FROM Message WHERE userId = ? AND conversationId = ? AND date < (SELECT date FROM Message WHERE localId = ?) ORDER BY date DESC";
    // Acquired for three arguments, matching the three placeholders in the order userId,
    // conversationId, beforeLocalId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    _argIndex = 3;
    // A null beforeLocalId makes the subquery compare localId = NULL, which finds nothing, so the
    // whole result is empty.
    if (beforeLocalId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, beforeLocalId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfRealId = CursorUtil.getColumnIndexOrThrow(_cursor, "realId");
      final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfIsInternal = CursorUtil.getColumnIndexOrThrow(_cursor, "isInternal");
      // Sized to the row count; no match gives an empty list.
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item = new Message();
        _item.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
        _item.setRealId(_cursor.getString(_cursorIndexOfRealId));
        _item.setConversationId(_cursor.getString(_cursorIndexOfConversationId));
        // NULL in userId reads as 0 through getInt.
        _item.setUserId(_cursor.getInt(_cursorIndexOfUserId));
        final Long _tmp_1;
        // Checked for NULL before getLong so a missing date stays null instead of becoming time
        // zero.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
        }
        _item.setDate(DateConverter.toDate(_tmp_1));
        _item.setText(_cursor.getString(_cursorIndexOfText));
        _item.setType(_cursor.getInt(_cursorIndexOfType));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setInternal(_cursor.getInt(_cursorIndexOfIsInternal) != 0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor closes, so a mapping failure still returns the statement to the
      // pool.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Message>> getMessagesLiveData(final String conversationId) {
    // Every message of the conversation regardless of userId or isInternal, newest date first and
    // NULL dates last.
    final String _sql = "SELECT * FROM Message WHERE conversationId = ? ORDER BY date DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (conversationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, conversationId);
    }
    // Watches only Message, so conversation writes do not refresh this list, while any Message
    // write reruns it, including writes to other conversations.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Message"}, false, new Callable<List<Message>>() {
      @Override
      public List<Message> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
          final int _cursorIndexOfRealId = CursorUtil.getColumnIndexOrThrow(_cursor, "realId");
          final int _cursorIndexOfConversationId = CursorUtil.getColumnIndexOrThrow(_cursor, "conversationId");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
          final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfIsInternal = CursorUtil.getColumnIndexOrThrow(_cursor, "isInternal");
          final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Message _item = new Message();
            _item.setLocalId(_cursor.getString(_cursorIndexOfLocalId));
            _item.setRealId(_cursor.getString(_cursorIndexOfRealId));
            _item.setConversationId(_cursor.getString(_cursorIndexOfConversationId));
            _item.setUserId(_cursor.getInt(_cursorIndexOfUserId));
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
            }
            _item.setDate(DateConverter.toDate(_tmp_1));
            _item.setText(_cursor.getString(_cursorIndexOfText));
            _item.setType(_cursor.getInt(_cursorIndexOfType));
            _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
            _item.setInternal(_cursor.getInt(_cursorIndexOfIsInternal) != 0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound statement is returned to the pool only when this callable is finalized.
        _statement.release();
      }
    });
  }

  // All rows are written in one transaction: if any insert throws, setTransactionSuccessful is
  // skipped and endTransaction rolls back the rows already written, so the list is stored whole or
  // not at all.
  @Override
  public void insertConversations(final List<Conversation> conversations) {
    // The assertion runs before beginTransaction, so a call from a suspending transaction throws
    // without opening anything.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfConversation.insert(conversations);
      // endTransaction commits only when this was called; an exception before it leads to a
      // rollback.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Stores the conversation whether or not a row for it exists.
  @Override
  public void updateConversation(final Conversation conversation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Because the adapter uses INSERT OR REPLACE, the stored row is replaced whole: a
      // conversation whose lastMessage is null clears the nine last-message columns of the row it
      // replaces.
      __insertionAdapterOfConversation.insert(conversation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Replaces a stored message it conflicts with; the last-message columns of the conversation row
  // are not changed here, only when the conversation itself is written.
  @Override
  public void insertMessage(final Message message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Same all-or-nothing transaction as insertConversations, applied to messages.
  @Override
  public void insertMessages(final List<Message> messages) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMessage.insert(messages);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Runs DELETE FROM Conversation in its own transaction; LiveData readers watching Conversation
  // then rerun and see an empty table.
  @Override
  public void deleteAllConversations() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and held until it ends; another
    // caller acquiring the same holder meanwhile gets a newly compiled statement instead of this
    // one.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllConversations.acquire();
    __db.beginTransaction();
    try {
      // The deleted-row count returned by executeUpdateDelete is ignored.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after endTransaction and inside finally, so a failed delete still returns it.
      __preparedStmtOfDeleteAllConversations.release(_stmt);
    }
  }

  // Passes the int straight to the CASE in the delete statement: 1 removes rows with
  // participantStatus 0, any other value removes rows with participantStatus 1.
  @Override
  public void deleteByUserId(final int userId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByUserId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, userId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByUserId.release(_stmt);
    }
  }

  // Empties Message in a transaction; getMessagesLiveData observers rerun and receive empty lists.
  @Override
  public void deleteAllMessages() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMessages.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllMessages.release(_stmt);
    }
  }

  // Deletes one conversation row; its messages in the Message table remain.
  @Override
  public void deleteConversation(final String conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteConversation.acquire();
    int _argIndex = 1;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteConversation.release(_stmt);
    }
  }

  // Deletes the conversation's rows from Message; getMessagesLiveData observers for it rerun and
  // see an empty list.
  @Override
  public void deleteMessagesByConversation(final String conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesByConversation.acquire();
    int _argIndex = 1;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMessagesByConversation.release(_stmt);
    }
  }

  // Sets status 0 on every Message row of the conversation, whatever its isInternal value.
  @Override
  public void markConversationRead(final String conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkConversationRead.acquire();
    int _argIndex = 1;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkConversationRead.release(_stmt);
    }
  }

  // Sets status 1 only on the conversation's rows with isInternal 1; the other rows keep their
  // status.
  @Override
  public void updateMessagesByConversation(final String conversationId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessagesByConversation.acquire();
    int _argIndex = 1;
    if (conversationId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, conversationId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateMessagesByConversation.release(_stmt);
    }
  }

  // Sets status 0 on every message in every conversation in one statement.
  @Override
  public void markAllRead() {
    __db.assertNotSuspendingTransaction();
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

  // Deletes only messages with isInternal 1, leaving the rest and every conversation row.
  @Override
  public void clearMessages() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearMessages.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearMessages.release(_stmt);
    }
  }
}
