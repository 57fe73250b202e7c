/*
 * Stores and reads game sessions in the game_sessions table through Room, with every call going
 * through the one RoomDatabase held in __db. Write methods run a single statement inside an
 * explicit transaction on a coroutine through CoroutinesRoom.execute. Read methods either run
 * once, with a cancellation signal, or return a Flow that runs its query again whenever
 * game_sessions is invalidated. The constructor builds the insert and update adapters and four
 * reusable statements once, and each call acquires and releases them. Status and turn values are
 * stored as text, so the literals in the SQL ('PENDING', 'ACTIVE', 'LOCAL' and so on) match the
 * names in GameStatus and GameTurn.
 */
package com.dralato.app.database;

import android.database.Cursor;
import android.os.CancellationSignal;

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

import androidx.room.util.CursorUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.util.DBUtil;

import kotlinx.coroutines.flow.Flow;

import kotlin.Unit;

public final class GameDao_Impl implements GameDao {
  /**
   * Every adapter and statement is built on this database, and it also runs each transaction and
   * query; the Flow queries register their table invalidation on it as well.
   */
  private final RoomDatabase __db;

  /**
   * Because the statement is INSERT OR REPLACE, an insert that clashes with an existing row on a
   * unique key replaces that row instead of failing, so insertGame also works as an overwrite.
   */
  private final EntityInsertionAdapter<GameSessionEntity> __insertionAdapterOfGameSessionEntity;

  /**
   * The update runs as UPDATE OR ABORT and matches rows by sessionId, so an entity whose sessionId
   * has no stored row changes nothing and raises no error.
   */
  private final EntityDeletionOrUpdateAdapter<GameSessionEntity> __updateAdapterOfGameSessionEntity;

  /**
   * Each SharedSQLiteStatement field holds one compiled statement that is reused across calls; the
   * method that uses it must acquire it and then release it in a finally block, or later calls
   * cannot reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteGame;

  private final SharedSQLiteStatement __preparedStmtOfExpireTimedOutGames;

  private final SharedSQLiteStatement __preparedStmtOfCleanupOldGames;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllGames;

  /**
   * Only the SQL text and binding rules are set up here; each statement is prepared from
   * createQuery when the adapter or statement is first used.
   */
  public GameDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGameSessionEntity = new EntityInsertionAdapter<GameSessionEntity>(__db) {
      @Override
      public String createQuery() {
        // The thirteen placeholders take bind indexes 1 to 13 in bind below, in this column order;
        // reordering one side without the other would write values into the wrong columns.
        return "INSERT OR REPLACE INTO `game_sessions` (`sessionId`,`gameType`,`opponentPublicKey`,`isLocalPlayerChallenger`,`gameState`,`status`,`result`,`currentTurn`,`moveCount`,`lastMoveAt`,`createdAt`,`expiresAt`,`lastSyncedMoveCount`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final GameSessionEntity entity) {
        statement.bindString(1, entity.getSessionId());
        statement.bindString(2, entity.getGameType());
        statement.bindString(3, entity.getOpponentPublicKey());
        // The boolean is stored as the integer 1 or 0, and the readers below turn any non-zero
        // value back into true.
        final int _tmp = entity.isLocalPlayerChallenger() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindString(5, entity.getGameState());
        statement.bindString(6, entity.getStatus());
        // result is the only column checked for null, so an unfinished game keeps SQL NULL rather
        // than some placeholder text, and the readers restore it as null.
        if (entity.getResult() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getResult());
        }
        statement.bindString(8, entity.getCurrentTurn());
        // Counts and timestamps are bound as 64-bit integers even where the reader later uses
        // getInt.
        statement.bindLong(9, entity.getMoveCount());
        statement.bindLong(10, entity.getLastMoveAt());
        statement.bindLong(11, entity.getCreatedAt());
        statement.bindLong(12, entity.getExpiresAt());
        statement.bindLong(13, entity.getLastSyncedMoveCount());
      }
    };
    this.__updateAdapterOfGameSessionEntity = new EntityDeletionOrUpdateAdapter<GameSessionEntity>(__db) {
      @Override
      public String createQuery() {
        // All thirteen columns are rewritten, sessionId included, and the fourteenth placeholder
        // is the WHERE key that picks the row.
        return "UPDATE OR ABORT `game_sessions` SET `sessionId` = ?,`gameType` = ?,`opponentPublicKey` = ?,`isLocalPlayerChallenger` = ?,`gameState` = ?,`status` = ?,`result` = ?,`currentTurn` = ?,`moveCount` = ?,`lastMoveAt` = ?,`createdAt` = ?,`expiresAt` = ?,`lastSyncedMoveCount` = ? WHERE `sessionId` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement,
          final GameSessionEntity entity) {
        statement.bindString(1, entity.getSessionId());
        statement.bindString(2, entity.getGameType());
        statement.bindString(3, entity.getOpponentPublicKey());
        final int _tmp = entity.isLocalPlayerChallenger() ? 1 : 0;
        statement.bindLong(4, _tmp);
        statement.bindString(5, entity.getGameState());
        statement.bindString(6, entity.getStatus());
        if (entity.getResult() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getResult());
        }
        statement.bindString(8, entity.getCurrentTurn());
        statement.bindLong(9, entity.getMoveCount());
        statement.bindLong(10, entity.getLastMoveAt());
        statement.bindLong(11, entity.getCreatedAt());
        statement.bindLong(12, entity.getExpiresAt());
        statement.bindLong(13, entity.getLastSyncedMoveCount());
        // The key is the entity's own sessionId, the same value as index 1. For example, updating
        // session "s1" rewrites row "s1" and leaves its key unchanged.
        statement.bindString(14, entity.getSessionId());
      }
    };
    this.__preparedStmtOfDeleteGame = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM game_sessions WHERE sessionId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfExpireTimedOutGames = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only PENDING or ACTIVE rows whose expiresAt is strictly below the bound time become
        // EXPIRED. For example, with now = 1000, a row with expiresAt 999 expires and one with
        // 1000 stays as it is.
        final String _query = "UPDATE game_sessions SET status = 'EXPIRED' WHERE status IN ('PENDING', 'ACTIVE') AND expiresAt < ?";
        return _query;
      }
    };
    this.__preparedStmtOfCleanupOldGames = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only finished statuses are deleted, and only when expiresAt is strictly below the
        // cutoff. A PENDING or ACTIVE game is never removed here and becomes eligible only after
        // expireTimedOutGames has set it to EXPIRED.
        final String _query = "DELETE FROM game_sessions WHERE status IN ('COMPLETED', 'EXPIRED', 'DECLINED', 'FORFEIT') AND expiresAt < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllGames = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every session row is removed whatever its status.
        final String _query = "DELETE FROM game_sessions";
        return _query;
      }
    };
  }

  @Override
  public Object insertGame(final GameSessionEntity game, final Continuation continuation) {
    // Passing true runs the callable on Room's transaction executor and suspends the caller until
    // it finishes. The row is committed only if insert returns normally, because endTransaction
    // without setTransactionSuccessful rolls the work back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The adapter prepares its statement on first use, binds the entity, and executes the
          // insert.
          __insertionAdapterOfGameSessionEntity.insert(game);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateGame(final GameSessionEntity game, final Continuation continuation) {
    // This uses the same transaction pattern as insertGame, so a failed update leaves the table
    // unchanged.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows updated, and that count is dropped here, so the
          // caller cannot tell whether a row matched.
          __updateAdapterOfGameSessionEntity.handle(game);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteGame(final String sessionId, final Continuation continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired before binding. The outer finally releases it even if
        // the transaction throws, so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteGame.acquire();
        int _argIndex = 1;
        // An unknown sessionId deletes nothing, and the call still completes normally.
        _stmt.bindString(_argIndex, sessionId);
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
          __preparedStmtOfDeleteGame.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object expireTimedOutGames(final long now, final Continuation continuation) {
    // Unlike the Unit-returning writes, this returns how many rows changed status.
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfExpireTimedOutGames.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, now);
        try {
          __db.beginTransaction();
          try {
            // The count is the number of rows changed. For example, two ACTIVE rows past expiry
            // plus one PENDING row not yet due give 2.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfExpireTimedOutGames.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object cleanupOldGames(final long cutoff, final Continuation continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupOldGames.acquire();
        int _argIndex = 1;
        // The cutoff is compared against expiresAt, not lastMoveAt or createdAt.
        _stmt.bindLong(_argIndex, cutoff);
        try {
          __db.beginTransaction();
          try {
            // The count is the number of finished rows deleted, and 0 when none were old enough.
            final Integer _result = _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfCleanupOldGames.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteAllGames(final Continuation continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement has no placeholders, so nothing is bound before it runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllGames.acquire();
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
          __preparedStmtOfDeleteAllGames.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Flow getActiveGames() {
    // The most recent move comes first, and ties on lastMoveAt go to the newer createdAt. For
    // example, A (lastMoveAt 50, createdAt 10) and B (lastMoveAt 50, createdAt 20) are ordered B
    // then A.
    final String _sql = "SELECT * FROM game_sessions WHERE status IN ('PENDING', 'ACTIVE') ORDER BY lastMoveAt DESC, createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the query runs outside a transaction. The table array names the table whose
    // invalidation makes the Flow run the query again and emit a new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"game_sessions"}, new Callable<List<GameSessionEntity>>() {
      @Override
      public List<GameSessionEntity> call() throws Exception {
        // The last argument false leaves the cursor uncopied, so it is read directly and must be
        // closed in the finally below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are looked up by name once per run. getColumnIndexOrThrow throws if
          // the table lacks a column, and that exception fails the Flow.
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "gameType");
          final int _cursorIndexOfOpponentPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "opponentPublicKey");
          final int _cursorIndexOfIsLocalPlayerChallenger = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalPlayerChallenger");
          final int _cursorIndexOfGameState = CursorUtil.getColumnIndexOrThrow(_cursor, "gameState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfCurrentTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "currentTurn");
          final int _cursorIndexOfMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "moveCount");
          final int _cursorIndexOfLastMoveAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMoveAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastSyncedMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedMoveCount");
          // The list is sized to the row count, so no matching games gives an empty list, never
          // null.
          final List<GameSessionEntity> _result = new ArrayList<GameSessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GameSessionEntity _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpGameType;
            _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
            final String _tmpOpponentPublicKey;
            _tmpOpponentPublicKey = _cursor.getString(_cursorIndexOfOpponentPublicKey);
            final boolean _tmpIsLocalPlayerChallenger;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocalPlayerChallenger);
            _tmpIsLocalPlayerChallenger = _tmp != 0;
            final String _tmpGameState;
            _tmpGameState = _cursor.getString(_cursorIndexOfGameState);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpResult;
            // The result column is checked with isNull first, so a stored NULL comes back as null
            // and not through getString.
            if (_cursor.isNull(_cursorIndexOfResult)) {
              _tmpResult = null;
            } else {
              _tmpResult = _cursor.getString(_cursorIndexOfResult);
            }
            final String _tmpCurrentTurn;
            _tmpCurrentTurn = _cursor.getString(_cursorIndexOfCurrentTurn);
            final int _tmpMoveCount;
            _tmpMoveCount = _cursor.getInt(_cursorIndexOfMoveCount);
            final long _tmpLastMoveAt;
            _tmpLastMoveAt = _cursor.getLong(_cursorIndexOfLastMoveAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            final int _tmpLastSyncedMoveCount;
            _tmpLastSyncedMoveCount = _cursor.getInt(_cursorIndexOfLastSyncedMoveCount);
            // The constructor arguments follow the table's column order.
            _item = new GameSessionEntity(_tmpSessionId,_tmpGameType,_tmpOpponentPublicKey,_tmpIsLocalPlayerChallenger,_tmpGameState,_tmpStatus,_tmpResult,_tmpCurrentTurn,_tmpMoveCount,_tmpLastMoveAt,_tmpCreatedAt,_tmpExpiresAt,_tmpLastSyncedMoveCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after each run, while the query object stays alive for later
          // emissions.
          _cursor.close();
        }
      }

      @Override
      public void finalize() {
        // The query object returns to Room's pool only when this callable is garbage collected,
        // since every emission reuses it.
        _statement.release();
      }
    });
  }

  @Override
  public Object getActiveGamesWithOpponent(final String opponentPublicKey,
      final Continuation continuation) {
    // This is a one-shot read for a single opponent, ordered by createdAt alone, unlike
    // getActiveGames, which orders by lastMoveAt first.
    final String _sql = "SELECT * FROM game_sessions WHERE opponentPublicKey = ? AND status IN ('PENDING', 'ACTIVE') ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, opponentPublicKey);
    // The signal lets Room cancel the running query if the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GameSessionEntity>>() {
      @Override
      public List<GameSessionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "gameType");
          final int _cursorIndexOfOpponentPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "opponentPublicKey");
          final int _cursorIndexOfIsLocalPlayerChallenger = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalPlayerChallenger");
          final int _cursorIndexOfGameState = CursorUtil.getColumnIndexOrThrow(_cursor, "gameState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfCurrentTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "currentTurn");
          final int _cursorIndexOfMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "moveCount");
          final int _cursorIndexOfLastMoveAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMoveAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastSyncedMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedMoveCount");
          // An opponent with no pending or active games gives an empty list.
          final List<GameSessionEntity> _result = new ArrayList<GameSessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GameSessionEntity _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpGameType;
            _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
            final String _tmpOpponentPublicKey;
            _tmpOpponentPublicKey = _cursor.getString(_cursorIndexOfOpponentPublicKey);
            final boolean _tmpIsLocalPlayerChallenger;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocalPlayerChallenger);
            _tmpIsLocalPlayerChallenger = _tmp != 0;
            final String _tmpGameState;
            _tmpGameState = _cursor.getString(_cursorIndexOfGameState);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpResult;
            if (_cursor.isNull(_cursorIndexOfResult)) {
              _tmpResult = null;
            } else {
              _tmpResult = _cursor.getString(_cursorIndexOfResult);
            }
            final String _tmpCurrentTurn;
            _tmpCurrentTurn = _cursor.getString(_cursorIndexOfCurrentTurn);
            final int _tmpMoveCount;
            _tmpMoveCount = _cursor.getInt(_cursorIndexOfMoveCount);
            final long _tmpLastMoveAt;
            _tmpLastMoveAt = _cursor.getLong(_cursorIndexOfLastMoveAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            final int _tmpLastSyncedMoveCount;
            _tmpLastSyncedMoveCount = _cursor.getInt(_cursorIndexOfLastSyncedMoveCount);
            _item = new GameSessionEntity(_tmpSessionId,_tmpGameType,_tmpOpponentPublicKey,_tmpIsLocalPlayerChallenger,_tmpGameState,_tmpStatus,_tmpResult,_tmpCurrentTurn,_tmpMoveCount,_tmpLastMoveAt,_tmpCreatedAt,_tmpExpiresAt,_tmpLastSyncedMoveCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Because this read runs only once, the query object is released right after that run
          // rather than in finalize.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Flow getGameFlow(final String sessionId) {
    // The Flow emits null whenever no row has this sessionId, for example after deleteGame removes
    // it.
    final String _sql = "SELECT * FROM game_sessions WHERE sessionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"game_sessions"}, new Callable<GameSessionEntity>() {
      @Override
      public GameSessionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "gameType");
          final int _cursorIndexOfOpponentPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "opponentPublicKey");
          final int _cursorIndexOfIsLocalPlayerChallenger = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalPlayerChallenger");
          final int _cursorIndexOfGameState = CursorUtil.getColumnIndexOrThrow(_cursor, "gameState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfCurrentTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "currentTurn");
          final int _cursorIndexOfMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "moveCount");
          final int _cursorIndexOfLastMoveAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMoveAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastSyncedMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedMoveCount");
          final GameSessionEntity _result;
          // Only the first row is read; an empty cursor gives null instead of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpGameType;
            _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
            final String _tmpOpponentPublicKey;
            _tmpOpponentPublicKey = _cursor.getString(_cursorIndexOfOpponentPublicKey);
            final boolean _tmpIsLocalPlayerChallenger;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocalPlayerChallenger);
            _tmpIsLocalPlayerChallenger = _tmp != 0;
            final String _tmpGameState;
            _tmpGameState = _cursor.getString(_cursorIndexOfGameState);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpResult;
            if (_cursor.isNull(_cursorIndexOfResult)) {
              _tmpResult = null;
            } else {
              _tmpResult = _cursor.getString(_cursorIndexOfResult);
            }
            final String _tmpCurrentTurn;
            _tmpCurrentTurn = _cursor.getString(_cursorIndexOfCurrentTurn);
            final int _tmpMoveCount;
            _tmpMoveCount = _cursor.getInt(_cursorIndexOfMoveCount);
            final long _tmpLastMoveAt;
            _tmpLastMoveAt = _cursor.getLong(_cursorIndexOfLastMoveAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            final int _tmpLastSyncedMoveCount;
            _tmpLastSyncedMoveCount = _cursor.getInt(_cursorIndexOfLastSyncedMoveCount);
            _result = new GameSessionEntity(_tmpSessionId,_tmpGameType,_tmpOpponentPublicKey,_tmpIsLocalPlayerChallenger,_tmpGameState,_tmpStatus,_tmpResult,_tmpCurrentTurn,_tmpMoveCount,_tmpLastMoveAt,_tmpCreatedAt,_tmpExpiresAt,_tmpLastSyncedMoveCount);
          } else {
            // A null emission means the session is absent at the time of this run.
            _result = null;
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
  public Object getGame(final String sessionId, final Continuation continuation) {
    // This is the same lookup as getGameFlow, but it runs once and suspends until the single
    // result is ready.
    final String _sql = "SELECT * FROM game_sessions WHERE sessionId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GameSessionEntity>() {
      @Override
      public GameSessionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "gameType");
          final int _cursorIndexOfOpponentPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "opponentPublicKey");
          final int _cursorIndexOfIsLocalPlayerChallenger = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalPlayerChallenger");
          final int _cursorIndexOfGameState = CursorUtil.getColumnIndexOrThrow(_cursor, "gameState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfCurrentTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "currentTurn");
          final int _cursorIndexOfMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "moveCount");
          final int _cursorIndexOfLastMoveAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMoveAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastSyncedMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedMoveCount");
          final GameSessionEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpGameType;
            _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
            final String _tmpOpponentPublicKey;
            _tmpOpponentPublicKey = _cursor.getString(_cursorIndexOfOpponentPublicKey);
            final boolean _tmpIsLocalPlayerChallenger;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocalPlayerChallenger);
            _tmpIsLocalPlayerChallenger = _tmp != 0;
            final String _tmpGameState;
            _tmpGameState = _cursor.getString(_cursorIndexOfGameState);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpResult;
            if (_cursor.isNull(_cursorIndexOfResult)) {
              _tmpResult = null;
            } else {
              _tmpResult = _cursor.getString(_cursorIndexOfResult);
            }
            final String _tmpCurrentTurn;
            _tmpCurrentTurn = _cursor.getString(_cursorIndexOfCurrentTurn);
            final int _tmpMoveCount;
            _tmpMoveCount = _cursor.getInt(_cursorIndexOfMoveCount);
            final long _tmpLastMoveAt;
            _tmpLastMoveAt = _cursor.getLong(_cursorIndexOfLastMoveAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            final int _tmpLastSyncedMoveCount;
            _tmpLastSyncedMoveCount = _cursor.getInt(_cursorIndexOfLastSyncedMoveCount);
            _result = new GameSessionEntity(_tmpSessionId,_tmpGameType,_tmpOpponentPublicKey,_tmpIsLocalPlayerChallenger,_tmpGameState,_tmpStatus,_tmpResult,_tmpCurrentTurn,_tmpMoveCount,_tmpLastMoveAt,_tmpCreatedAt,_tmpExpiresAt,_tmpLastSyncedMoveCount);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object is released after the one run, in the same finally that closes the
          // cursor.
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Flow getAllGames() {
    // Every status is included, finished games among them, with the same recency order as
    // getActiveGames.
    final String _sql = "SELECT * FROM game_sessions ORDER BY lastMoveAt DESC, createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"game_sessions"}, new Callable<List<GameSessionEntity>>() {
      @Override
      public List<GameSessionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfGameType = CursorUtil.getColumnIndexOrThrow(_cursor, "gameType");
          final int _cursorIndexOfOpponentPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "opponentPublicKey");
          final int _cursorIndexOfIsLocalPlayerChallenger = CursorUtil.getColumnIndexOrThrow(_cursor, "isLocalPlayerChallenger");
          final int _cursorIndexOfGameState = CursorUtil.getColumnIndexOrThrow(_cursor, "gameState");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfResult = CursorUtil.getColumnIndexOrThrow(_cursor, "result");
          final int _cursorIndexOfCurrentTurn = CursorUtil.getColumnIndexOrThrow(_cursor, "currentTurn");
          final int _cursorIndexOfMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "moveCount");
          final int _cursorIndexOfLastMoveAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastMoveAt");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
          final int _cursorIndexOfLastSyncedMoveCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncedMoveCount");
          final List<GameSessionEntity> _result = new ArrayList<GameSessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GameSessionEntity _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpGameType;
            _tmpGameType = _cursor.getString(_cursorIndexOfGameType);
            final String _tmpOpponentPublicKey;
            _tmpOpponentPublicKey = _cursor.getString(_cursorIndexOfOpponentPublicKey);
            final boolean _tmpIsLocalPlayerChallenger;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsLocalPlayerChallenger);
            _tmpIsLocalPlayerChallenger = _tmp != 0;
            final String _tmpGameState;
            _tmpGameState = _cursor.getString(_cursorIndexOfGameState);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpResult;
            if (_cursor.isNull(_cursorIndexOfResult)) {
              _tmpResult = null;
            } else {
              _tmpResult = _cursor.getString(_cursorIndexOfResult);
            }
            final String _tmpCurrentTurn;
            _tmpCurrentTurn = _cursor.getString(_cursorIndexOfCurrentTurn);
            final int _tmpMoveCount;
            _tmpMoveCount = _cursor.getInt(_cursorIndexOfMoveCount);
            final long _tmpLastMoveAt;
            _tmpLastMoveAt = _cursor.getLong(_cursorIndexOfLastMoveAt);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final long _tmpExpiresAt;
            _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
            final int _tmpLastSyncedMoveCount;
            _tmpLastSyncedMoveCount = _cursor.getInt(_cursorIndexOfLastSyncedMoveCount);
            _item = new GameSessionEntity(_tmpSessionId,_tmpGameType,_tmpOpponentPublicKey,_tmpIsLocalPlayerChallenger,_tmpGameState,_tmpStatus,_tmpResult,_tmpCurrentTurn,_tmpMoveCount,_tmpLastMoveAt,_tmpCreatedAt,_tmpExpiresAt,_tmpLastSyncedMoveCount);
            _result.add(_item);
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
  public Flow getPendingMoveCount() {
    // This counts unfinished games whose currentTurn is the text 'LOCAL', the name of
    // GameTurn.LOCAL, and the Flow emits a new count on each table change.
    final String _sql = "SELECT COUNT(*) FROM game_sessions WHERE status IN ('PENDING', 'ACTIVE') AND currentTurn = 'LOCAL'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"game_sessions"}, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the 0 branch is only a guard for an empty cursor.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is the only column, so it is read by position 0 rather than by name.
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

  /**
   * The list is empty because every column is read and written as a string or a number here, with
   * the boolean converted by hand.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
