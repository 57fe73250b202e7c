/*
 * Keeps a log of messages, one row per message with sender, recipient, message id and timestamp,
 * in the rate_limits table, and answers counting and lookup queries over that log. Callers append
 * rows with recordMessage. They then ask how many rows fall after a given time for a sender and
 * recipient pair, when the oldest of them is, which rows a sender has after that time, or whether
 * a message id was ever logged. Old rows are pruned with cleanupOldEntries or deleteAll. Every
 * write runs in its own transaction through CoroutinesRoom.execute, and every read runs outside a
 * transaction with a cancellation signal and releases its pooled query in a finally block.
 */
package com.dralato.app.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.DBUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RateLimitDao_Impl implements RateLimitDao {
  private final RoomDatabase __db;

  // Holds the INSERT OR ABORT text and binds a record's five fields into it for each recordMessage
  // call.
  private final EntityInsertionAdapter<RateLimitEntity> __insertionAdapterOfRateLimitEntity;

  // A reused DELETE with one cutoff argument; it is acquired and released around each
  // cleanupOldEntries call.
  private final SharedSQLiteStatement __preparedStmtOfCleanupOldEntries;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RateLimitDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRateLimitEntity = new EntityInsertionAdapter<RateLimitEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new record built with id 0 leaves the key
        // to the database. OR ABORT makes a constraint clash fail this statement with an exception
        // instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `rate_limits` (`id`,`senderPublicKey`,`recipientPublicKey`,`messageId`,`timestamp`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RateLimitEntity entity) {
        // The id is bound first because the first placeholder is the one wrapped in nullif.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getSenderPublicKey());
        statement.bindString(3, entity.getRecipientPublicKey());
        statement.bindString(4, entity.getMessageId());
        statement.bindLong(5, entity.getTimestamp());
      }
    };
    this.__preparedStmtOfCleanupOldEntries = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strict: a row stamped exactly at the cutoff is kept.
        final String _query = "DELETE FROM rate_limits WHERE timestamp < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM rate_limits";
        return _query;
      }
    };
  }

  @Override
  public Object recordMessage(final RateLimitEntity record,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A constraint clash throws here, so the transaction rolls back in endTransaction and
          // the exception reaches the caller's coroutine.
          __insertionAdapterOfRateLimitEntity.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object cleanupOldEntries(final long cutoff, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupOldEntries.acquire();
        int _argIndex = 1;
        // The cutoff is bound before the transaction opens; release in the outer finally returns
        // the statement whether the delete succeeds or throws.
        _stmt.bindLong(_argIndex, cutoff);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns how many rows went. With rows at 100, 200 and 300 and a
            // cutoff of 200, one row is deleted and the result is 1, while the row at 200 stays.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCleanupOldEntries.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No argument is bound because this statement removes every row in the table.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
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
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getMessageCountToRecipient(final String senderPublicKey,
      final String recipientPublicKey, final long timestamp,
      final Continuation<? super Integer> $completion) {
    // Counts rows strictly after the given time for one sender and recipient pair. With rows at
    // 100, 200 and 300 and a timestamp of 200 the result is 1. Because cleanupOldEntries keeps a
    // row stamped exactly at its cutoff and this query skips it, such a row stays stored but is
    // not counted.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM rate_limits\n"
            + "        WHERE senderPublicKey = ?\n"
            + "        AND recipientPublicKey = ?\n"
            + "        AND timestamp > ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, senderPublicKey);
    _argIndex = 2;
    _statement.bindString(_argIndex, recipientPublicKey);
    _argIndex = 3;
    _statement.bindLong(_argIndex, timestamp);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, 0 when nothing matches; the else branch is only a
          // fallback that also gives 0.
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
  public Object getOldestMessageTimestamp(final String senderPublicKey,
      final String recipientPublicKey, final long timestamp,
      final Continuation<? super Long> $completion) {
    // Finds the earliest timestamp strictly after the given time for the pair. With rows at 100,
    // 200 and 300 and a timestamp of 150 the result is 200.
    final String _sql = "\n"
            + "        SELECT MIN(timestamp) FROM rate_limits\n"
            + "        WHERE senderPublicKey = ?\n"
            + "        AND recipientPublicKey = ?\n"
            + "        AND timestamp > ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, senderPublicKey);
    _argIndex = 2;
    _statement.bindString(_argIndex, recipientPublicKey);
    _argIndex = 3;
    _statement.bindLong(_argIndex, timestamp);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      @Nullable
      public Long call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Long _result;
          if (_cursor.moveToFirst()) {
            final Long _tmp;
            // MIN over no matching rows gives SQL NULL, so a null result means the pair has no
            // rows after the given time.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(0);
            }
            _result = _tmp;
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
  public Object getRecordsForSender(final String senderPublicKey, final long timestamp,
      final Continuation<? super List<RateLimitEntity>> $completion) {
    // Matches the sender across every recipient; with no ORDER BY the order of the returned rows
    // is not fixed.
    final String _sql = "\n"
            + "        SELECT * FROM rate_limits\n"
            + "        WHERE senderPublicKey = ?\n"
            + "        AND timestamp > ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, senderPublicKey);
    _argIndex = 2;
    _statement.bindLong(_argIndex, timestamp);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RateLimitEntity>>() {
      @Override
      @NonNull
      public List<RateLimitEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "senderPublicKey");
          final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
          final int _cursorIndexOfMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "messageId");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          // The list is sized from the row count, and no matching rows yields an empty list.
          final List<RateLimitEntity> _result = new ArrayList<RateLimitEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RateLimitEntity _item;
            final long _tmpId;
            // The id read back is the key the database stored, not the 0 a new record may have
            // been built with.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpSenderPublicKey;
            _tmpSenderPublicKey = _cursor.getString(_cursorIndexOfSenderPublicKey);
            final String _tmpRecipientPublicKey;
            _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
            final String _tmpMessageId;
            _tmpMessageId = _cursor.getString(_cursorIndexOfMessageId);
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            _item = new RateLimitEntity(_tmpId,_tmpSenderPublicKey,_tmpRecipientPublicKey,_tmpMessageId,_tmpTimestamp);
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
  public Object hasSeenMessage(final String messageId, final Continuation<? super Boolean> $completion) {
    // This check has no time window, so it stays true for a message id as long as any row with
    // that id is left, that is until a cleanup or deleteAll removes it.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM rate_limits WHERE messageId = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, messageId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            // EXISTS yields 1 or 0, so any non-zero value maps to true.
            _result = _tmp != 0;
          } else {
            _result = false;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every field here is a String or long and needs no type
  // converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
