/*
 * Logs one row per relayed message, holding the sender and a timestamp, in the relay_rate_limits
 * table, and counts those rows after a given time, either for one sender or across all senders.
 * recordRelay appends a row and cleanupOldEntries deletes rows older than a cutoff, each in its
 * own transaction. The two count queries run without a transaction and read the single COUNT row,
 * falling back to 0. Counts use a strict greater-than on timestamp while cleanup uses a strict
 * less-than, so a row stamped exactly at the boundary survives cleanup but is not counted.
 */
package com.dralato.app.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.DBUtil;

@SuppressWarnings({"unchecked", "deprecation"})
public final class RelayRateLimitDao_Impl implements RelayRateLimitDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RelayRateLimitEntity> __insertionAdapterOfRelayRateLimitEntity;

  private final SharedSQLiteStatement __preparedStmtOfCleanupOldEntries;

  public RelayRateLimitDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRelayRateLimitEntity = new EntityInsertionAdapter<RelayRateLimitEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL so the database chooses the key, and OR ABORT
        // makes a constraint clash throw instead of replacing the row.
        return "INSERT OR ABORT INTO `relay_rate_limits` (`id`,`senderPublicKey`,`timestamp`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RelayRateLimitEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getSenderPublicKey());
        statement.bindLong(3, entity.getTimestamp());
      }
    };
    this.__preparedStmtOfCleanupOldEntries = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows stamped exactly at the cutoff are kept because the comparison is strict.
        final String _query = "DELETE FROM relay_rate_limits WHERE timestamp < ?";
        return _query;
      }
    };
  }

  @Override
  public Object recordRelay(final RelayRateLimitEntity record,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the insert throws, setTransactionSuccessful is never reached and endTransaction
          // rolls the insert back.
          __insertionAdapterOfRelayRateLimitEntity.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getCountForSender(final String senderPublicKey, final long timestamp,
      final Continuation<? super Integer> $completion) {
    // Counts one sender's rows strictly after the given time. With that sender's rows at 10, 20
    // and 30 and a timestamp of 15 the result is 2.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM relay_rate_limits\n"
            + "        WHERE senderPublicKey = ?\n"
            + "        AND timestamp > ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, senderPublicKey);
    _argIndex = 2;
    _statement.bindLong(_argIndex, timestamp);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // COUNT(*) always returns one row, so the 0 in the else branch is only a fallback.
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
  public Object getGlobalCount(final long timestamp, final Continuation<? super Integer> $completion) {
    // Ignores the sender and counts every row after the given time. With rows at 10 and 20 from
    // one sender and 30 from another, a timestamp of 15 gives 2.
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM relay_rate_limits\n"
            + "        WHERE timestamp > ?\n"
            + "    ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, timestamp);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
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
  public Object cleanupOldEntries(final long cutoff, final Continuation<? super Integer> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupOldEntries.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, cutoff);
        try {
          __db.beginTransaction();
          try {
            // The result is the number of rows deleted, for example 2 when rows at 10 and 20 fall
            // under a cutoff of 25.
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

  // Returns an empty list because every field here is a String or long and needs no type
  // converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
