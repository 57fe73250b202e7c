/*
 * Stores and loads MessageEntity rows in the SQLite table `messages` through Room, and offers each
 * query either as a suspending call or as a Flow. Each write goes through CoroutinesRoom.execute
 * with the transaction flag set and wraps one statement in begin, mark-successful and end, so a
 * throw rolls it back. Writes with fixed SQL reuse a cached SharedSQLiteStatement built in the
 * constructor and must release it after every use. Reads bind their arguments into a pooled
 * RoomSQLiteQuery, then map cursor rows to entities by column name; the enum columns are stored as
 * their names and converted by the private switch methods at the end. Flow reads register the
 * `messages` table so they run again after writes to it, which is why they release their query
 * object only when the callable is finalized.
 */
package com.dralato.app.database;

import androidx.room.util.StringUtil;

import kotlin.Unit;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.util.CursorUtil;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.DBUtil;

import kotlinx.coroutines.flow.Flow;

/**
 * Methods that take a Continuation return Object because a suspending function hands back either
 * its result or a suspension marker. Methods that return Flow acquire and bind their query object
 * at once, but they only query when collected.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // The one database handle that every adapter, cached statement and callable in this class
  // shares; every transaction below begins and ends on it.
  private final RoomDatabase __db;

  // Holds the INSERT OR IGNORE statement. Because of the OR IGNORE clause, SQLite skips without
  // error any row that would break a primary-key, unique or NOT NULL constraint, and leaves the
  // existing row as it was instead of replacing it.
  private final EntityInsertionAdapter<MessageEntity> __insertionAdapterOfMessageEntity;

  // Writes every column of an entity back onto the row with the same messageId. The OR ABORT
  // clause makes a constraint violation throw and undo that one statement, and the surrounding
  // transaction then rolls back as well.
  private final EntityDeletionOrUpdateAdapter<MessageEntity> __updateAdapterOfMessageEntity;

  // Each SharedSQLiteStatement field caches one compiled statement for fixed SQL text. acquire
  // hands it out and release returns it; if a call finds it still handed out, it compiles a
  // separate one, so every use below releases it in a finally block to keep the cached copy
  // reusable.
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatusAndDeliveryType;

  private final SharedSQLiteStatement __preparedStmtOfUpgradeUnknownToDirectDelivery;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMessageIdAndContent;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOldMessages;

  private final SharedSQLiteStatement __preparedStmtOfMarkAllAsRead;

  private final SharedSQLiteStatement __preparedStmtOfDeleteMessagesOlderThan;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllMessages;

  // Only builds the adapter and statement wrappers. Their SQL is compiled when first acquired, so
  // constructing this object runs nothing against the table.
  public MessageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessageEntity = new EntityInsertionAdapter<MessageEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The fifteen ? placeholders are numbered left to right in this column list, and bind
        // below must fill indexes 1 to 15 in exactly this order. Adding or moving a column means
        // changing the list, the placeholder count and the bind indexes together, or values land
        // in the wrong columns.
        final String _query = "INSERT OR IGNORE INTO `messages` (`messageId`,`contactPublicKey`,`direction`,`content`,`plaintextContent`,`timestamp`,`sequenceNumber`,`status`,`batchSequenceNumber`,`isRead`,`deliveryType`,`isEmergency`,`receivedAt`,`ttlHops`,`messageType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        return _query;
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final MessageEntity entity) {
        // messageId, contactPublicKey, content and the three enum columns are bound with no null
        // check, unlike the nullable fields further down.
        statement.bindString(1, entity.getMessageId());
        statement.bindString(2, entity.getContactPublicKey());
        // direction, status and deliveryType are stored as enum names such as SENT or DIRECT. The
        // raw SQL literals elsewhere in this class compare against exactly these strings, so
        // renaming an enum constant would make those queries match nothing.
        statement.bindString(3, __MessageDirection_enumToString(entity.getDirection()));
        statement.bindString(4, entity.getContent());
        // A null plaintextContent is bound as SQL NULL. The search query's LIKE test is never true
        // for such a row, so it can't match any search.
        if (entity.getPlaintextContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPlaintextContent());
        }
        // timestamp is bound as a 64-bit long. The retention arithmetic in getExpiredMessages
        // treats it as milliseconds.
        statement.bindLong(6, entity.getTimestamp());
        statement.bindLong(7, entity.getSequenceNumber());
        statement.bindString(8, __MessageStatus_enumToString(entity.getStatus()));
        // A null batchSequenceNumber is stored as NULL rather than 0, so the MAX in
        // getLastBatchSequence skips it instead of counting it as zero.
        if (entity.getBatchSequenceNumber() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBatchSequenceNumber());
        }
        // Booleans are stored as integers, 1 for true and 0 for false. The unread queries test
        // isRead = 0 directly against this encoding.
        final int _tmp = entity.isRead() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindString(11, __DeliveryType_enumToString(entity.getDeliveryType()));
        final int _tmp_1 = entity.isEmergency() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        // receivedAt, ttlHops and messageType follow the same null pattern. Each absent value
        // round-trips as NULL rather than as 0 or an empty string, and the read side restores it
        // as a Java null.
        if (entity.getReceivedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getReceivedAt());
        }
        if (entity.getTtlHops() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getTtlHops());
        }
        // A NULL messageType matters to the last-message queries, which keep untyped rows by
        // testing IS NULL explicitly.
        if (entity.getMessageType() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getMessageType());
        }
      }
    };
    this.__updateAdapterOfMessageEntity = new EntityDeletionOrUpdateAdapter<MessageEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets all fifteen columns, messageId included, and then finds the row by messageId in a
        // sixteenth placeholder. An entity whose id matches no row changes nothing and raises no
        // error.
        final String _query = "UPDATE OR ABORT `messages` SET `messageId` = ?,`contactPublicKey` = ?,`direction` = ?,`content` = ?,`plaintextContent` = ?,`timestamp` = ?,`sequenceNumber` = ?,`status` = ?,`batchSequenceNumber` = ?,`isRead` = ?,`deliveryType` = ?,`isEmergency` = ?,`receivedAt` = ?,`ttlHops` = ?,`messageType` = ? WHERE `messageId` = ?";
        return _query;
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final MessageEntity entity) {
        // Indexes 1 to 15 use the same order, enum conversion and null handling as the insert
        // binding above, so both adapters write a given entity the same way.
        statement.bindString(1, entity.getMessageId());
        statement.bindString(2, entity.getContactPublicKey());
        statement.bindString(3, __MessageDirection_enumToString(entity.getDirection()));
        statement.bindString(4, entity.getContent());
        if (entity.getPlaintextContent() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPlaintextContent());
        }
        statement.bindLong(6, entity.getTimestamp());
        statement.bindLong(7, entity.getSequenceNumber());
        statement.bindString(8, __MessageStatus_enumToString(entity.getStatus()));
        if (entity.getBatchSequenceNumber() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getBatchSequenceNumber());
        }
        final int _tmp = entity.isRead() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindString(11, __DeliveryType_enumToString(entity.getDeliveryType()));
        final int _tmp_1 = entity.isEmergency() ? 1 : 0;
        statement.bindLong(12, _tmp_1);
        if (entity.getReceivedAt() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getReceivedAt());
        }
        if (entity.getTtlHops() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, entity.getTtlHops());
        }
        if (entity.getMessageType() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getMessageType());
        }
        // The WHERE key gets the same id as index 1, so this adapter never changes a row's
        // messageId; only updateMessageIdAndContent renames a row.
        statement.bindString(16, entity.getMessageId());
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Placeholder 1 takes the status name and placeholder 2 the message id, matching the bind
        // order in updateStatus.
        final String _query = "UPDATE messages SET status = ? WHERE messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatusAndDeliveryType = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Binding order is status, then delivery type, then the id in the WHERE clause.
        final String _query = "UPDATE messages SET status = ?, deliveryType = ? WHERE messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpgradeUnknownToDirectDelivery = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Switches to DIRECT only one contact's rows that were SENT, still read UNKNOWN and have a
        // timestamp strictly after the cutoff; rows already DIRECT or MESH stay as they are. With
        // cutoff 1000, for example, sent UNKNOWN rows at 999 and 1000 are left alone and one at
        // 1001 changes.
        final String _query = "\n"
                + "        UPDATE messages\n"
                + "        SET deliveryType = 'DIRECT'\n"
                + "        WHERE contactPublicKey = ?\n"
                + "        AND direction = 'SENT'\n"
                + "        AND deliveryType = 'UNKNOWN'\n"
                + "        AND timestamp > ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateMessageIdAndContent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The new id goes in first, the content second and the old id last, in the WHERE clause.
        // Swapping the two ids would look up a row under the new id and rename nothing.
        final String _query = "UPDATE messages SET messageId = ?, content = ? WHERE messageId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOldMessages = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes one contact's rows whose timestamp is strictly below the cutoff; a row exactly
        // at the cutoff is kept, and other contacts' rows are never touched.
        final String _query = "\n"
                + "        DELETE FROM messages\n"
                + "        WHERE contactPublicKey = ?\n"
                + "        AND timestamp < ?\n"
                + "    ";
        return _query;
      }
    };
    this.__preparedStmtOfMarkAllAsRead = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Marks only received rows that are still unread. Sent rows keep their isRead value, and
        // the isRead = 0 filter skips rows already marked read instead of rewriting them.
        final String _query = "UPDATE messages SET isRead = 1 WHERE contactPublicKey = ? AND direction = 'RECEIVED' AND isRead = 0";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteMessagesOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Uses the same strict cutoff as deleteOldMessages, but for every contact at once.
        final String _query = "DELETE FROM messages WHERE timestamp < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllMessages = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause, so it empties the whole table in one statement.
        final String _query = "DELETE FROM messages";
        return _query;
      }
    };
  }

  // Adds one message and, when the call returns, gives back the SQLite rowid produced by the
  // insert.
  @Override
  public Object insertMessage(final MessageEntity message,
      final Continuation $completion) {
    // The true flag makes Room run this callable on its transaction dispatcher, so the write
    // doesn't block the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          // insertAndReturnId returns the rowid of the new row. When OR IGNORE skips a conflicting
          // row, Android's statement reports -1, so a negative result means nothing was stored.
          final Long _result = __insertionAdapterOfMessageEntity.insertAndReturnId(message);
          // Only marking the transaction successful before it ends commits the write. Any
          // exception skips this line, and endTransaction then rolls the insert back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          // Ending the outermost transaction is also when Room's invalidation tracker checks which
          // tables changed, and that is what makes the Flow queries below run again after this
          // write.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateMessage(final MessageEntity message,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns how many rows changed, but that count is dropped and Unit returned, so
          // callers can't tell an update that matched no row from one that did.
          __updateAdapterOfMessageEntity.handle(message);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateStatus(final String messageId, final MessageStatus status,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. It is released in the
        // outer finally, so it goes back to the cache even when the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __MessageStatus_enumToString(status));
        _argIndex = 2;
        _stmt.bindString(_argIndex, messageId);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is discarded, so a messageId that isn't in the table is a
            // silent no-op.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateStatusAndDeliveryType(final String messageId, final MessageStatus status,
      final DeliveryType deliveryType, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Both SET values are bound before the id, in the order their placeholders appear in the
        // SQL text.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatusAndDeliveryType.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, __MessageStatus_enumToString(status));
        _argIndex = 2;
        _stmt.bindString(_argIndex, __DeliveryType_enumToString(deliveryType));
        _argIndex = 3;
        _stmt.bindString(_argIndex, messageId);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateStatusAndDeliveryType.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object upgradeUnknownToDirectDelivery(final String contactPublicKey, final long cutoffTimestamp,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // The contact key fills the first placeholder and the cutoff the second, matching their
        // order in the WHERE clause.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpgradeUnknownToDirectDelivery.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, contactPublicKey);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, cutoffTimestamp);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows switched to DIRECT, and 0 when none
            // qualify. That count is what the caller receives.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpgradeUnknownToDirectDelivery.release(_stmt);
        }
      }
    }, $completion);
  }

  // Renames a message in place: the row found under oldMessageId takes the new id and the new
  // content together in one statement.
  @Override
  public Object updateMessageIdAndContent(final String oldMessageId, final String newMessageId,
      final String encryptedContent, final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMessageIdAndContent.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, newMessageId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, encryptedContent);
        _argIndex = 3;
        _stmt.bindString(_argIndex, oldMessageId);
        try {
          __db.beginTransaction();
          try {
            // Both columns change in one UPDATE inside the transaction, so no reader can see the
            // new id with the old content.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateMessageIdAndContent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Prunes one contact's history and returns the number of rows removed.
  @Override
  public Object deleteOldMessages(final String contactPublicKey, final long cutoffTimestamp,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOldMessages.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, contactPublicKey);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, cutoffTimestamp);
        try {
          __db.beginTransaction();
          try {
            // The delete count comes back to the caller, for example 3 when three of the contact's
            // rows fell below the cutoff.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteOldMessages.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow getLastMessageFlow(final String contactKey) {
    // The IS NULL test is needed because messageType != 'GROUP-ACHIEVEMENT-SHARED' gives NULL, not
    // true, for rows with no type, and those rows would otherwise be dropped. Ties on timestamp go
    // to the higher sequenceNumber: for two rows at timestamp 500 with sequence 3 and 4, the
    // sequence-4 row wins.
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE contactPublicKey = ?\n"
            + "        AND (messageType IS NULL OR messageType != 'GROUP-ACHIEVEMENT-SHARED')\n"
            + "        ORDER BY timestamp DESC, sequenceNumber DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    // The query object comes from Room's pool with one argument slot and is bound once here. Every
    // rerun of this Flow reuses the same bound object, so the contact key is fixed for the Flow's
    // lifetime.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, contactKey);
    // Listing the messages table makes the Flow query again after any committed write to that
    // table, even writes for other contacts, and it emits the fresh result each time. The false
    // flag runs the query outside a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<MessageEntity>() {
      @Override
      @Nullable
      public MessageEntity call() throws Exception {
        // The cursor is fully read and then closed in the finally block, even when mapping a row
        // throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Columns are found by name, so the column order of SELECT * doesn't matter, and a
          // missing column throws at once instead of reading the wrong field.
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final MessageEntity _result;
          // LIMIT 1 yields at most one row. An empty result maps to null, so collectors receive
          // null for a contact with no qualifying message.
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            // A direction string that the converter doesn't know throws IllegalArgumentException
            // and fails the whole read, rather than skipping the row.
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            // batchSequenceNumber, receivedAt, ttlHops and messageType are checked with isNull
            // first, because getInt or getLong would turn a stored NULL into 0.
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            // Any non-zero integer reads as true; a stored 2, for example, becomes true, matching
            // the 1 or 0 the adapters write.
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _result = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // Released only when the callable is finalized, because the Flow reruns this same bound
        // statement on every table change. Releasing it after the first run would return it to the
        // pool while it is still in use.
        _statement.release();
      }
    });
  }

  @Override
  public Object getLastMessage(final String contactKey,
      final Continuation $completion) {
    // Same filter and ordering as getLastMessageFlow, but run once. Keeping the two SQL texts
    // identical keeps the one-shot answer and the observed answer in agreement.
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE contactPublicKey = ?\n"
            + "        AND (messageType IS NULL OR messageType != 'GROUP-ACHIEVEMENT-SHARED')\n"
            + "        ORDER BY timestamp DESC, sequenceNumber DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // binds the key at index 1 and creates the cancellation signal
    _statement.bindString(1, contactKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs the read on Room's query dispatcher without a transaction. The
    // cancellation signal lets Room abort the SQLite query if the calling coroutine is cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      @Nullable
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final MessageEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _result = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot query is released right after its single run, unlike the Flow variants,
          // which keep theirs until finalization.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow getConversation(final String contactKey, final int limit) {
    // Returns messages newest first, so a view that shows the oldest at the top must reverse the
    // list. LIMIT takes the bound value; SQLite treats a negative LIMIT as no limit, and 0 returns
    // no rows.
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE contactPublicKey = ?\n"
            + "        ORDER BY timestamp DESC, sequenceNumber DESC\n"
            + "        LIMIT ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, contactKey);
    _argIndex = 2;
    // limit is widened from int to long for binding; for example, 50 keeps at most the fifty
    // newest rows of this contact.
    _statement.bindLong(_argIndex, limit);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<List<MessageEntity>>() {
      @Override
      @NonNull
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          // The list is presized from getCount, and an empty result gives an empty list, never
          // null.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          // moveToNext starts from before the first row, so the first row is read too and the list
          // keeps the SQL order.
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _item = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // This Flow also keeps its bound query until finalization, so the contact key and the
        // limit stay fixed for every rerun.
        _statement.release();
      }
    });
  }

  @Override
  public Object getLastIncomingMessage(final String contactKey,
      final Continuation $completion) {
    // Unlike the last-message queries, this one keeps group-achievement rows and orders by
    // timestamp alone. Among received rows that share the newest timestamp, SQLite may return any
    // of them.
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE contactPublicKey = ? AND direction = 'RECEIVED'\n"
            + "        ORDER BY timestamp DESC\n"
            + "        LIMIT 1\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // binds the key at index 1 and creates the cancellation signal
    _statement.bindString(1, contactKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      @Nullable
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final MessageEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _result = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getMessage(final String messageId,
      final Continuation $completion) {
    // The query has no LIMIT. Only the first matching row is mapped, and an id that isn't present
    // yields null.
    final String _sql = "SELECT * FROM messages WHERE messageId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // binds the id at index 1 and creates the cancellation signal
    _statement.bindString(1, messageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MessageEntity>() {
      @Override
      @Nullable
      public MessageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final MessageEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _result = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow getUnreadCount(final String contactKey) {
    // COUNT(*) always yields exactly one row, so the zero fallback below is not reached in
    // practice. Sent rows are never counted, whatever their isRead value.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM messages\n"
            + "        WHERE contactPublicKey = ?\n"
            + "        AND direction = 'RECEIVED'\n"
            + "        AND isRead = 0\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, contactKey);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column, the count itself; for example, three unread received
            // rows give 3.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow getTotalUnreadCount() {
    // Counts unread received rows across every contact. Because it watches the whole table, any
    // write to it re-emits the count, even when the count is unchanged.
    final String _sql = "SELECT COUNT(*) FROM messages WHERE direction = 'RECEIVED' AND isRead = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"messages"}, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getTotalUnreadCountOnce(final Continuation $completion) {
    final String _sql = "SELECT COUNT(*) FROM messages WHERE direction = 'RECEIVED' AND isRead = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same count as getTotalUnreadCount, read once. The plain CancellationSignal lets Room abort
    // the query when the coroutine is cancelled.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object markAllAsRead(final String contactPublicKey,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Only the contact key is bound; direction and isRead are fixed in the SQL text.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkAllAsRead.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, contactPublicKey);
        try {
          __db.beginTransaction();
          try {
            // The number of rows marked read is discarded, so calling this when nothing is unread
            // is harmless and returns Unit.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfMarkAllAsRead.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getExpiredMessages(final long currentTime,
      final Continuation $completion) {
    // The multiplier 24*60*60*1000 is 86,400,000, the milliseconds in a day, so the test holds
    // when timestamp and currentTime are in milliseconds. With retentionDays 7 and currentTime
    // 1,000,000,000,000, for example, the cutoff is 999,395,200,000 and older rows are returned.
    // The inner join drops messages with no matching contact row, and a NULL retentionDays makes
    // the comparison NULL, so such rows are never returned either.
    final String _sql = "\n"
            + "        SELECT m.* FROM messages m\n"
            + "        INNER JOIN contacts c ON m.contactPublicKey = c.publicKey\n"
            + "        WHERE m.timestamp < ? - (c.retentionDays * 24 * 60 * 60 * 1000)\n"
            + "    ";
    // Only the current time is bound; each contact's retention window comes from its own contacts
    // row through the join.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentTime);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      @NonNull
      public List<MessageEntity> call() throws Exception {
        // m.* limits the result to the message columns, so the by-name lookups below never meet a
        // same-named column from contacts.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _item = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
            _result.add(_item);
          }
          // The list only reports expired rows and deletes nothing; removing them is left to one
          // of the delete methods.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllMessagesSync(final Continuation $completion) {
    // Returns the whole table oldest first. Rows with equal timestamps come in no defined order,
    // since there is no second sort key.
    final String _sql = "SELECT * FROM messages ORDER BY timestamp ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      @NonNull
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          // The whole table is loaded into memory at once, so the list size equals the table's row
          // count.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _item = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllMessages(final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No argument is bound, because the statement has no placeholders.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllMessages.acquire();
        try {
          __db.beginTransaction();
          try {
            // Every row goes in one statement inside the transaction, so a failure leaves the
            // table as it was.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllMessages.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteMessagesOlderThan(final long cutoffTimestamp,
      final Continuation $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMessagesOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, cutoffTimestamp);
        try {
          __db.beginTransaction();
          try {
            // Returns how many rows were removed, 0 when nothing is older than the cutoff.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteMessagesOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteMessages(final List<String> messageIds,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The SQL text depends on how many ids there are, so it is built on each call and compiled
        // directly instead of through a cached shared statement. With three ids it reads DELETE
        // FROM messages WHERE messageId IN (?,?,?).
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM messages WHERE messageId IN (");
        final int _size = messageIds.size();
        // appends one "?" placeholder per id
        StringUtil.appendPlaceholders(_stringBuilder, _size);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Ids are bound from index 1 upward in list order, one per placeholder. A repeated id just
        // repeats a value in the IN set and deletes nothing extra.
        for (String _item : messageIds) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // Compiling and binding happen before the transaction starts; only the delete itself runs
        // inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object searchMessages(final String query,
      final Continuation $completion) {
    // Matches the bound text anywhere inside plaintextContent. Because there is no ESCAPE clause,
    // % and _ typed by the user act as wildcards, and SQLite's LIKE ignores case for ASCII
    // letters. An empty query matches every row whose plaintextContent is not NULL, and results
    // come newest first.
    final String _sql = "\n"
            + "        SELECT * FROM messages\n"
            + "        WHERE plaintextContent LIKE '%' || ? || '%'\n"
            + "        ORDER BY timestamp DESC\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // binds the query at index 1 and creates the cancellation signal
    _statement.bindString(1, query);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MessageEntity>>() {
      @Override
      @NonNull
      public List<MessageEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfContactPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "contactPublicKey");
          final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfPlaintextContent = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextContent");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfBatchSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "batchSequenceNumber");
          final int _cursorIndexOfIsRead = CursorUtil.getColumnIndexOrThrow(_cursor, "isRead");
          final int _cursorIndexOfDeliveryType = CursorUtil.getColumnIndexOrThrow(_cursor, "deliveryType");
          final int _cursorIndexOfIsEmergency = CursorUtil.getColumnIndexOrThrow(_cursor, "isEmergency");
          final int _cursorIndexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "receivedAt");
          final int _cursorIndexOfTtlHops = CursorUtil.getColumnIndexOrThrow(_cursor, "ttlHops");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
          // Each match becomes a full entity, so a search that matches many rows loads all of them
          // at once.
          final List<MessageEntity> _result = new ArrayList<MessageEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MessageEntity _item;
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final String _tmpContactPublicKey;
            _tmpContactPublicKey = _cursor.getString(_cursorIndexOfContactPublicKey);
            final MessageDirection _tmpDirection;
            _tmpDirection = __MessageDirection_stringToEnum(_cursor.getString(_cursorIndexOfDirection));
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final String _tmpPlaintextContent;
            if (_cursor.isNull(_cursorIndexOfPlaintextContent)) {
              _tmpPlaintextContent = null;
            } else {
              _tmpPlaintextContent = _cursor.getString(_cursorIndexOfPlaintextContent);
            }
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            final MessageStatus _tmpStatus;
            _tmpStatus = __MessageStatus_stringToEnum(_cursor.getString(_cursorIndexOfStatus));
            final Integer _tmpBatchSequenceNumber;
            if (_cursor.isNull(_cursorIndexOfBatchSequenceNumber)) {
              _tmpBatchSequenceNumber = null;
            } else {
              _tmpBatchSequenceNumber = _cursor.getInt(_cursorIndexOfBatchSequenceNumber);
            }
            final boolean _tmpIsRead;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsRead);
            _tmpIsRead = _tmp != 0;
            final DeliveryType _tmpDeliveryType;
            _tmpDeliveryType = __DeliveryType_stringToEnum(_cursor.getString(_cursorIndexOfDeliveryType));
            final boolean _tmpIsEmergency;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEmergency);
            _tmpIsEmergency = _tmp_1 != 0;
            final Long _tmpReceivedAt;
            if (_cursor.isNull(_cursorIndexOfReceivedAt)) {
              _tmpReceivedAt = null;
            } else {
              _tmpReceivedAt = _cursor.getLong(_cursorIndexOfReceivedAt);
            }
            final Integer _tmpTtlHops;
            if (_cursor.isNull(_cursorIndexOfTtlHops)) {
              _tmpTtlHops = null;
            } else {
              _tmpTtlHops = _cursor.getInt(_cursorIndexOfTtlHops);
            }
            final String _tmpMessageType;
            if (_cursor.isNull(_cursorIndexOfMessageType)) {
              _tmpMessageType = null;
            } else {
              _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
            }
            _item = new MessageEntity(_tmpMessageId,_tmpContactPublicKey,_tmpDirection,_tmpContent,_tmpPlaintextContent,_tmpTimestamp,_tmpSequenceNumber,_tmpStatus,_tmpBatchSequenceNumber,_tmpIsRead,_tmpDeliveryType,_tmpIsEmergency,_tmpReceivedAt,_tmpTtlHops,_tmpMessageType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getLastBatchSequence(final String contactKey,
      final Continuation $completion) {
    // MAX ignores NULL batch numbers and returns a single row. That row holds NULL when the
    // contact has no sent rows or none of them has a batch number.
    final String _sql = "\n"
            + "        SELECT MAX(batchSequenceNumber) FROM messages\n"
            + "        WHERE contactPublicKey = ?\n"
            + "        AND direction = 'SENT'\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // binds the key at index 1 and creates the cancellation signal
    _statement.bindString(1, contactKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @Nullable
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // The NULL from MAX must be checked before getInt, which would otherwise report 0 and
            // look like a real batch number.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            // Reached only if the cursor has no row at all; it also returns null, so callers treat
            // it like no batch yet.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Writes each value as its exact constant name; the reverse method below must accept the same
  // strings, or rows written here can't be read back.
  private String __DeliveryType_enumToString(@NonNull final DeliveryType _value) {
    switch (_value) {
      case UNKNOWN: return "UNKNOWN";
      case DIRECT: return "DIRECT";
      case MESH: return "MESH";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Matching is exact and case-sensitive, so "direct" or a trailing space throws instead of
  // mapping to DIRECT.
  private DeliveryType __DeliveryType_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "UNKNOWN": return DeliveryType.UNKNOWN;
      case "DIRECT": return DeliveryType.DIRECT;
      case "MESH": return DeliveryType.MESH;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // SENT and RECEIVED are the strings the raw SQL filters on direction compare against.
  private String __MessageDirection_enumToString(@NonNull final MessageDirection _value) {
    switch (_value) {
      case SENT: return "SENT";
      case RECEIVED: return "RECEIVED";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // A row whose direction is neither string makes every query that maps it throw.
  private MessageDirection __MessageDirection_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "SENT": return MessageDirection.SENT;
      case "RECEIVED": return MessageDirection.RECEIVED;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // MessageStatus also has a SENT constant; it is stored in the status column, separate from
  // direction's SENT, so the two never collide.
  private String __MessageStatus_enumToString(@NonNull final MessageStatus _value) {
    switch (_value) {
      case PENDING: return "PENDING";
      case SENT: return "SENT";
      case FAILED: return "FAILED";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  // Only PENDING, SENT and FAILED map back; any other stored status throws when the row is read.
  private MessageStatus __MessageStatus_stringToEnum(@NonNull final String _value) {
    switch (_value) {
      case "PENDING": return MessageStatus.PENDING;
      case "SENT": return MessageStatus.SENT;
      case "FAILED": return MessageStatus.FAILED;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }

  // Returns an empty list because every column here is mapped by the binding code and the private
  // enum converters above, with no separate type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
