/*
 * Stores and reads per-peer violation records in the peer_violations table of a Room database. The
 * constructor builds one insert adapter and two reusable delete statements, all tied to the same
 * database. Each suspend-style method hands a Callable to CoroutinesRoom.execute, which suspends
 * the caller, runs the Callable on the database's background executor and resumes the given
 * Continuation with its result. Writes run inside an explicit transaction that commits only if
 * setTransactionSuccessful is reached. The two reads map cursor rows back into PeerViolationEntity
 * objects column by column, and penaltyExpiry is the one column read with a null check.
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
public final class PeerViolationDao_Impl implements PeerViolationDao {
  // Every adapter, shared statement and query in this class runs against this one database, so all
  // of them see the same transactions.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE text and binds an entity's seven fields into it each time
  // upsertViolation inserts.
  private final EntityInsertionAdapter<PeerViolationEntity> __insertionAdapterOfPeerViolationEntity;

  // A compiled DELETE that is reused across calls; each use must acquire it and then release it so
  // the next call can take it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteViolation;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllViolations;

  public PeerViolationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPeerViolationEntity = new EntityInsertionAdapter<PeerViolationEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means an insert that breaks a uniqueness constraint, such as the primary key,
        // deletes the clashing row first, so inserting the same key twice leaves only the newer
        // values.
        return "INSERT OR REPLACE INTO `peer_violations` (`peerPublicKey`,`violationPoints`,`violationCount`,`firstViolation`,`lastViolation`,`penaltyType`,`penaltyExpiry`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PeerViolationEntity entity) {
        // Bind positions follow the column list above one for one, so reordering either side
        // without the other would write values into the wrong columns.
        statement.bindString(1, entity.getPeerPublicKey());
        statement.bindLong(2, entity.getViolationPoints());
        statement.bindLong(3, entity.getViolationCount());
        statement.bindLong(4, entity.getFirstViolation());
        statement.bindLong(5, entity.getLastViolation());
        statement.bindString(6, entity.getPenaltyType());
        // bindLong takes a primitive long, so unboxing a null expiry would throw; a missing expiry
        // is stored as SQL NULL instead.
        if (entity.getPenaltyExpiry() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPenaltyExpiry());
        }
      }
    };
    this.__preparedStmtOfDeleteViolation = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM peer_violations WHERE peerPublicKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllViolations = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM peer_violations";
        return _query;
      }
    };
  }

  @Override
  public Object upsertViolation(final PeerViolationEntity violation,
      final Continuation<? super Unit> $completion) {
    // The true flag tells CoroutinesRoom to run this Callable as a write inside a transaction
    // context.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally block rolls the insert back before the exception reaches the caller.
        __db.beginTransaction();
        try {
          __insertionAdapterOfPeerViolationEntity.insert(violation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteViolation(final String peerPublicKey,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The key is bound after acquire and before the transaction opens; release in the outer
        // finally hands the statement back even when the delete fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteViolation.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, peerPublicKey);
        try {
          __db.beginTransaction();
          try {
            // When no row has this key nothing is deleted and no error is raised.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteViolation.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllViolations(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No arguments are bound because this statement empties the whole table.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllViolations.acquire();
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
          __preparedStmtOfDeleteAllViolations.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getViolation(final String peerPublicKey,
      final Continuation<? super PeerViolationEntity> $completion) {
    final String _sql = "SELECT * FROM peer_violations WHERE peerPublicKey = ?";
    // The query object comes from a shared pool with room for one argument and must go back
    // through release, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, peerPublicKey);
    // The signal lets the running query be cancelled when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this read outside a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<PeerViolationEntity>() {
      @Override
      @Nullable
      public PeerViolationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Columns are found by name, so a schema without one of these columns throws here
          // instead of reading a wrong index.
          final int _cursorIndexOfPeerPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "peerPublicKey");
          final int _cursorIndexOfViolationPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "violationPoints");
          final int _cursorIndexOfViolationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "violationCount");
          final int _cursorIndexOfFirstViolation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstViolation");
          final int _cursorIndexOfLastViolation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViolation");
          final int _cursorIndexOfPenaltyType = CursorUtil.getColumnIndexOrThrow(_cursor, "penaltyType");
          final int _cursorIndexOfPenaltyExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "penaltyExpiry");
          final PeerViolationEntity _result;
          // Only the first row is read; when no row matches the key the method yields null.
          if (_cursor.moveToFirst()) {
            final String _tmpPeerPublicKey;
            _tmpPeerPublicKey = _cursor.getString(_cursorIndexOfPeerPublicKey);
            final int _tmpViolationPoints;
            _tmpViolationPoints = _cursor.getInt(_cursorIndexOfViolationPoints);
            final int _tmpViolationCount;
            _tmpViolationCount = _cursor.getInt(_cursorIndexOfViolationCount);
            final long _tmpFirstViolation;
            _tmpFirstViolation = _cursor.getLong(_cursorIndexOfFirstViolation);
            final long _tmpLastViolation;
            _tmpLastViolation = _cursor.getLong(_cursorIndexOfLastViolation);
            final String _tmpPenaltyType;
            _tmpPenaltyType = _cursor.getString(_cursorIndexOfPenaltyType);
            final Long _tmpPenaltyExpiry;
            // A NULL expiry comes back as null, keeping "no expiry" distinct from any stored
            // number.
            if (_cursor.isNull(_cursorIndexOfPenaltyExpiry)) {
              _tmpPenaltyExpiry = null;
            } else {
              _tmpPenaltyExpiry = _cursor.getLong(_cursorIndexOfPenaltyExpiry);
            }
            _result = new PeerViolationEntity(_tmpPeerPublicKey,_tmpViolationPoints,_tmpViolationCount,_tmpFirstViolation,_tmpLastViolation,_tmpPenaltyType,_tmpPenaltyExpiry);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the pooled query happen even if mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllViolations(
      final Continuation<? super List<PeerViolationEntity>> $completion) {
    final String _sql = "SELECT * FROM peer_violations";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This read builds its CancellationSignal directly, with the same purpose as the one in
    // getViolation.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PeerViolationEntity>>() {
      @Override
      @NonNull
      public List<PeerViolationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPeerPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "peerPublicKey");
          final int _cursorIndexOfViolationPoints = CursorUtil.getColumnIndexOrThrow(_cursor, "violationPoints");
          final int _cursorIndexOfViolationCount = CursorUtil.getColumnIndexOrThrow(_cursor, "violationCount");
          final int _cursorIndexOfFirstViolation = CursorUtil.getColumnIndexOrThrow(_cursor, "firstViolation");
          final int _cursorIndexOfLastViolation = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViolation");
          final int _cursorIndexOfPenaltyType = CursorUtil.getColumnIndexOrThrow(_cursor, "penaltyType");
          final int _cursorIndexOfPenaltyExpiry = CursorUtil.getColumnIndexOrThrow(_cursor, "penaltyExpiry");
          // The list is sized from the row count up front; an empty table yields an empty list,
          // not null.
          final List<PeerViolationEntity> _result = new ArrayList<PeerViolationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PeerViolationEntity _item;
            final String _tmpPeerPublicKey;
            _tmpPeerPublicKey = _cursor.getString(_cursorIndexOfPeerPublicKey);
            final int _tmpViolationPoints;
            _tmpViolationPoints = _cursor.getInt(_cursorIndexOfViolationPoints);
            final int _tmpViolationCount;
            _tmpViolationCount = _cursor.getInt(_cursorIndexOfViolationCount);
            final long _tmpFirstViolation;
            _tmpFirstViolation = _cursor.getLong(_cursorIndexOfFirstViolation);
            final long _tmpLastViolation;
            _tmpLastViolation = _cursor.getLong(_cursorIndexOfLastViolation);
            final String _tmpPenaltyType;
            _tmpPenaltyType = _cursor.getString(_cursorIndexOfPenaltyType);
            final Long _tmpPenaltyExpiry;
            if (_cursor.isNull(_cursorIndexOfPenaltyExpiry)) {
              _tmpPenaltyExpiry = null;
            } else {
              _tmpPenaltyExpiry = _cursor.getLong(_cursorIndexOfPenaltyExpiry);
            }
            _item = new PeerViolationEntity(_tmpPeerPublicKey,_tmpViolationPoints,_tmpViolationCount,_tmpFirstViolation,_tmpLastViolation,_tmpPenaltyType,_tmpPenaltyExpiry);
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

  // Returns an empty list because every column here maps to a String, int, long or Long without a
  // type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
