/*
 * Stores and queries a relay queue of encrypted messages in the `relay_queue` SQLite table through
 * Room, implementing RelayQueueDao. The constructor wires one insert adapter, one update adapter
 * and six reusable SQL statements to a single RoomDatabase. Each suspend method hands a Callable
 * to CoroutinesRoom, which runs it away from the caller and resumes the continuation with the
 * Callable's return value. Writes bind arguments into a shared statement, run it inside a
 * transaction and then release the statement. Reads bind a pooled RoomSQLiteQuery, map the cursor
 * and release both. A row counts as active while its expiresAt is greater than the caller's `now`,
 * and the expiry delete uses exactly the other side of that boundary.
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

/**
 * Every field is final and set in the constructor, so one instance can serve all callers of the
 * DAO; the statement holders are reused across calls rather than rebuilt.
 */
public final class RelayQueueDao_Impl implements RelayQueueDao {
    /**
     * The database that every adapter and statement below is bound to; all transactions in this
     * class begin and end on it.
     */
    private final RoomDatabase __db;
    /**
     * Writes a whole RelayQueueEntity as one row; its SQL and its bind order are defined together
     * in the constructor.
     */
    private final EntityInsertionAdapter __insertionAdapterOfRelayQueueEntity;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfRelayQueueEntity;
    /**
     * Each of these holders hands out one prepared statement through acquire; a caller must give
     * it back through release, or the next call cannot reuse it.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteRelayMessage;
    private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredMessages;
    private final SharedSQLiteStatement __preparedStmtOfDeleteOldestMessages;
    private final SharedSQLiteStatement __preparedStmtOfUpdateSentToPeers;
    private final SharedSQLiteStatement __preparedStmtOfMarkDeliveryConfirmed;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllRelayMessages;

    /**
     * All SQL text lives here, so a column rename or a new column has to be made in the insert,
     * the update and every cursor-mapping block below.
     */
    public RelayQueueDao_Impl(RoomDatabase roomDatabase) {
        this.__db = roomDatabase;
        this.__insertionAdapterOfRelayQueueEntity = new EntityInsertionAdapter<RelayQueueEntity>(roomDatabase) {
            @Override // androidx.room.EntityInsertionAdapter
            public String createQuery() {
                // OR IGNORE makes SQLite skip, without an error, a row that would break a table
                // constraint. A message that is already stored under a conflicting key therefore
                // keeps its first copy.
                return "INSERT OR IGNORE INTO `relay_queue` (`messageId`,`senderPublicKey`,`recipientPublicKey`,`encryptedPayload`,`timestamp`,`ttlHops`,`expiresAt`,`sizeBytes`,`receivedAt`,`lastAttemptAt`,`attemptCount`,`sentToPeerHandles`,`originalChunkHash`,`deliveryConfirmed`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override // androidx.room.EntityInsertionAdapter
            public void bind(SupportSQLiteStatement statement, RelayQueueEntity entity) {
                // Placeholders 1 to 14 follow the column list above in order; moving a column on
                // one side only would write values into the wrong columns.
                statement.bindString(1, entity.getMessageId());
                statement.bindString(2, entity.getSenderPublicKey());
                statement.bindString(3, entity.getRecipientPublicKey());
                statement.bindString(4, entity.getEncryptedPayload());
                statement.bindLong(5, entity.getTimestamp());
                statement.bindLong(6, entity.getTtlHops());
                statement.bindLong(7, entity.getExpiresAt());
                statement.bindLong(8, entity.getSizeBytes());
                statement.bindLong(9, entity.getReceivedAt());
                // A null lastAttemptAt is stored as SQL NULL, not as a number, and the read paths
                // turn NULL back into null.
                if (entity.getLastAttemptAt() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getLastAttemptAt().longValue());
                }
                statement.bindLong(11, entity.getAttemptCount());
                statement.bindString(12, entity.getSentToPeerHandles());
                // originalChunkHash is nullable in the same way; a NULL here also means that
                // markDeliveryConfirmed can never match this row.
                if (entity.getOriginalChunkHash() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getOriginalChunkHash());
                }
                // SQLite has no boolean type, so the flag is stored as 1 or 0; reads treat any
                // nonzero value as true.
                statement.bindLong(14, entity.getDeliveryConfirmed() ? 1L : 0L);
            }
        };
        this.__updateAdapterOfRelayQueueEntity = new EntityDeletionOrUpdateAdapter<RelayQueueEntity>(roomDatabase) {
            @Override // androidx.room.EntityDeletionOrUpdateAdapter, androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // Rewrites all fourteen columns of the row whose messageId matches. If the new
                // values break a constraint, OR ABORT stops the statement and throws, and the
                // caller's transaction is then rolled back.
                return "UPDATE OR ABORT `relay_queue` SET `messageId` = ?,`senderPublicKey` = ?,`recipientPublicKey` = ?,`encryptedPayload` = ?,`timestamp` = ?,`ttlHops` = ?,`expiresAt` = ?,`sizeBytes` = ?,`receivedAt` = ?,`lastAttemptAt` = ?,`attemptCount` = ?,`sentToPeerHandles` = ?,`originalChunkHash` = ?,`deliveryConfirmed` = ? WHERE `messageId` = ?";
            }

            @Override // androidx.room.EntityDeletionOrUpdateAdapter
            public void bind(SupportSQLiteStatement statement, RelayQueueEntity entity) {
                // Positions 1 to 14 mirror the insert binding, so both adapters must change
                // together.
                statement.bindString(1, entity.getMessageId());
                statement.bindString(2, entity.getSenderPublicKey());
                statement.bindString(3, entity.getRecipientPublicKey());
                statement.bindString(4, entity.getEncryptedPayload());
                statement.bindLong(5, entity.getTimestamp());
                statement.bindLong(6, entity.getTtlHops());
                statement.bindLong(7, entity.getExpiresAt());
                statement.bindLong(8, entity.getSizeBytes());
                statement.bindLong(9, entity.getReceivedAt());
                if (entity.getLastAttemptAt() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, entity.getLastAttemptAt().longValue());
                }
                statement.bindLong(11, entity.getAttemptCount());
                statement.bindString(12, entity.getSentToPeerHandles());
                if (entity.getOriginalChunkHash() == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.getOriginalChunkHash());
                }
                statement.bindLong(14, entity.getDeliveryConfirmed() ? 1L : 0L);
                // Position 15 is the WHERE key and comes from the same entity, so the row is found
                // by its own id. If no stored row has that id, nothing changes and no error is
                // raised.
                statement.bindString(15, entity.getMessageId());
            }
        };
        this.__preparedStmtOfDeleteRelayMessage = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                return "DELETE FROM relay_queue WHERE messageId = ?";
            }
        };
        this.__preparedStmtOfDeleteExpiredMessages = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // `expiresAt <= ?` is the exact complement of the active filter `expiresAt > ?`.
                // With now = 1000, a row with expiresAt 1000 is deleted here and is already left
                // out of every active count.
                return "DELETE FROM relay_queue WHERE expiresAt <= ?";
            }
        };
        this.__preparedStmtOfDeleteOldestMessages = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // The inner SELECT picks up to LIMIT rows that are still active, earliest
                // receivedAt first, and the outer DELETE removes those ids. For example, active
                // rows received at 10, 20 and 30 with a limit of 2 lose the rows at 10 and 20.
                // Expired rows are neither picked nor counted. In SQLite a negative LIMIT has no
                // upper bound, so a negative count selects every active row.
                return "\n        DELETE FROM relay_queue\n        WHERE messageId IN (\n            SELECT messageId FROM relay_queue\n            WHERE expiresAt > ?\n            ORDER BY receivedAt ASC\n            LIMIT ?\n        )\n    ";
            }
        };
        this.__preparedStmtOfUpdateSentToPeers = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // sentToPeerHandles is replaced as a whole, not appended to. attemptCount is
                // raised from its stored value within the same statement, so a count of 2 becomes
                // 3 without the caller reading it first.
                return "UPDATE relay_queue SET sentToPeerHandles = ?, lastAttemptAt = ?, attemptCount = attemptCount + 1 WHERE messageId = ?";
            }
        };
        this.__preparedStmtOfMarkDeliveryConfirmed = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // This can mark several rows at once, namely every row with this chunk hash and
                // recipient. Rows whose hash is NULL never match, because `NULL = ?` is not true
                // in SQL.
                return "UPDATE relay_queue SET deliveryConfirmed = 1 WHERE originalChunkHash = ? AND recipientPublicKey = ?";
            }
        };
        this.__preparedStmtOfDeleteAllRelayMessages = new SharedSQLiteStatement(roomDatabase) {
            @Override // androidx.room.SharedSQLiteStatement
            public String createQuery() {
                // Removes every row, whether or not it has expired.
                return "DELETE FROM relay_queue";
            }
        };
    }

    /**
     * Returns an empty list because every column maps directly to a string, an integer or NULL, so
     * no type converter is needed.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object deleteAllRelayMessages(Continuation<? super Unit> continuation) {
        // The `true` flag tells CoroutinesRoom that the callable performs a transaction, so it
        // runs on the database's transaction executor.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() {
                // The order is acquire, begin, execute, mark successful, then end. If
                // executeUpdateDelete throws, setTransactionSuccessful is skipped and
                // endTransaction rolls back. The outer finally still releases the shared
                // statement.
                SupportSQLiteStatement acquire = RelayQueueDao_Impl.this.__preparedStmtOfDeleteAllRelayMessages.acquire();
                try {
                    RelayQueueDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        RelayQueueDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    RelayQueueDao_Impl.this.__preparedStmtOfDeleteAllRelayMessages.release(acquire);
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object deleteExpiredMessages(final long now, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() {
                SupportSQLiteStatement acquire = RelayQueueDao_Impl.this.__preparedStmtOfDeleteExpiredMessages.acquire();
                // Arguments are bound before the transaction opens, and the outer finally releases
                // the statement even if the transaction fails.
                acquire.bindLong(1, now);
                try {
                    RelayQueueDao_Impl.this.__db.beginTransaction();
                    try {
                        int executeUpdateDelete = acquire.executeUpdateDelete();
                        RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                        return Integer.valueOf(executeUpdateDelete);
                    } finally {
                        RelayQueueDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    RelayQueueDao_Impl.this.__preparedStmtOfDeleteExpiredMessages.release(acquire);
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object deleteOldestMessages(final int count, final long now, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() {
                SupportSQLiteStatement acquire = RelayQueueDao_Impl.this.__preparedStmtOfDeleteOldestMessages.acquire();
                // Placeholder 1 is the expiry cutoff and placeholder 2 is the LIMIT. Swapping them
                // would change which rows are deleted without raising any error.
                acquire.bindLong(1, now);
                acquire.bindLong(2, count);
                try {
                    RelayQueueDao_Impl.this.__db.beginTransaction();
                    try {
                        // Returns how many rows were actually deleted, which can be fewer than
                        // count when fewer rows are active.
                        int executeUpdateDelete = acquire.executeUpdateDelete();
                        RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                        return Integer.valueOf(executeUpdateDelete);
                    } finally {
                        RelayQueueDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    RelayQueueDao_Impl.this.__preparedStmtOfDeleteOldestMessages.release(acquire);
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object deleteRelayMessage(final String messageId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() {
                SupportSQLiteStatement acquire = RelayQueueDao_Impl.this.__preparedStmtOfDeleteRelayMessage.acquire();
                // An id that is not in the table deletes nothing and still completes with Unit.
                acquire.bindString(1, messageId);
                try {
                    RelayQueueDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        RelayQueueDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    RelayQueueDao_Impl.this.__preparedStmtOfDeleteRelayMessage.release(acquire);
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object getActiveRelayCount(long now, Continuation<? super Integer> continuation) {
        // The read query is taken from Room's pool and bound on the calling thread. The Callable's
        // finally gives it back after the cursor closes.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM relay_queue WHERE expiresAt > ?", 1);
        _statement.bindLong(1, now);
        // The `false` flag means no transaction is opened for this read. The CancellationSignal
        // lets a cancelled coroutine cancel the running query.
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() {
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    // COUNT(*) always yields exactly one row, 0 when nothing matches; the `: 0`
                    // branch only applies if the cursor comes back empty.
                    return Integer.valueOf(query.moveToFirst() ? query.getInt(0) : 0);
                } finally {
                    query.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Flow<Integer> getActiveRelayCountFlow(long now) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM relay_queue WHERE expiresAt > ?", 1);
        _statement.bindLong(1, now);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"relay_queue"}, new Callable<Integer>() {
            @Override
            public void finalize() {
                // The query is shared by every re-run of this Flow, so it is released only when
                // the Callable itself is finalized, not after each query.
                _statement.release();
            }

            @Override // java.util.concurrent.Callable
            public Integer call() {
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    return Integer.valueOf(query.moveToFirst() ? query.getInt(0) : 0);
                } finally {
                    // Only the cursor is closed per run; the statement stays bound for the next
                    // invalidation.
                    query.close();
                }
            }
        });
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object getActiveRelayMessages(long now, Continuation<? super List<RelayQueueEntity>> continuation) {
        // Orders active rows oldest-received first, the same order that deleteOldestMessages uses
        // to choose rows to drop.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM relay_queue WHERE expiresAt > ? ORDER BY receivedAt ASC", 1);
        _statement.bindLong(1, now);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<RelayQueueEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<RelayQueueEntity> call() {
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    // Column indexes are looked up by name once per query, so the column order of
                    // SELECT * does not matter. A missing column throws before any row is read.
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(query, "messageId");
                    int indexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(query, "senderPublicKey");
                    int indexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(query, "recipientPublicKey");
                    int indexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(query, "encryptedPayload");
                    int indexOfTimestamp = CursorUtil.getColumnIndexOrThrow(query, "timestamp");
                    int indexOfTtlHops = CursorUtil.getColumnIndexOrThrow(query, "ttlHops");
                    int indexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(query, "expiresAt");
                    int indexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(query, "sizeBytes");
                    int indexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(query, "receivedAt");
                    int indexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(query, "lastAttemptAt");
                    int indexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(query, "attemptCount");
                    int indexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(query, "sentToPeerHandles");
                    int indexOfOriginalChunkHash = CursorUtil.getColumnIndexOrThrow(query, "originalChunkHash");
                    int indexOfDeliveryConfirmed = CursorUtil.getColumnIndexOrThrow(query, "deliveryConfirmed");
                    // The list is sized to the row count up front; an empty result yields an empty
                    // list, never null.
                    ArrayList<RelayQueueEntity> arrayList = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        // The arguments must follow the RelayQueueEntity constructor order. NULLs
                        // in the two nullable columns come back as null, and any nonzero
                        // deliveryConfirmed becomes true.
                        arrayList.add(new RelayQueueEntity(query.getString(indexOfMessageId), query.getString(indexOfSenderPublicKey), query.getString(indexOfRecipientPublicKey), query.getString(indexOfEncryptedPayload), query.getLong(indexOfTimestamp), query.getInt(indexOfTtlHops), query.getLong(indexOfExpiresAt), query.getInt(indexOfSizeBytes), query.getLong(indexOfReceivedAt), query.isNull(indexOfLastAttemptAt) ? null : Long.valueOf(query.getLong(indexOfLastAttemptAt)), query.getInt(indexOfAttemptCount), query.getString(indexOfSentToPeerHandles), query.isNull(indexOfOriginalChunkHash) ? null : query.getString(indexOfOriginalChunkHash), query.getInt(indexOfDeliveryConfirmed) != 0));
                    }
                    return arrayList;
                } finally {
                    query.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object getMessagesForRecipient(String recipientPublicKey, long now, Continuation<? super List<RelayQueueEntity>> continuation) {
        // There is no ORDER BY here, so SQL does not define the order of the returned rows.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM relay_queue WHERE recipientPublicKey = ? AND expiresAt > ?", 2);
        // Binds the recipient key and then the cutoff, matching placeholders 1 and 2.
        _statement.bindString(1, recipientPublicKey);
        _statement.bindLong(2, now);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<RelayQueueEntity>>() {
            @Override // java.util.concurrent.Callable
            public List<RelayQueueEntity> call() {
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(query, "messageId");
                    int indexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(query, "senderPublicKey");
                    int indexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(query, "recipientPublicKey");
                    int indexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(query, "encryptedPayload");
                    int indexOfTimestamp = CursorUtil.getColumnIndexOrThrow(query, "timestamp");
                    int indexOfTtlHops = CursorUtil.getColumnIndexOrThrow(query, "ttlHops");
                    int indexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(query, "expiresAt");
                    int indexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(query, "sizeBytes");
                    int indexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(query, "receivedAt");
                    int indexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(query, "lastAttemptAt");
                    int indexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(query, "attemptCount");
                    int indexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(query, "sentToPeerHandles");
                    int indexOfOriginalChunkHash = CursorUtil.getColumnIndexOrThrow(query, "originalChunkHash");
                    int indexOfDeliveryConfirmed = CursorUtil.getColumnIndexOrThrow(query, "deliveryConfirmed");
                    ArrayList<RelayQueueEntity> arrayList = new ArrayList<>(query.getCount());
                    while (query.moveToNext()) {
                        // Uses the same row mapping as getActiveRelayMessages; both must change if
                        // the entity constructor changes.
                        arrayList.add(new RelayQueueEntity(query.getString(indexOfMessageId), query.getString(indexOfSenderPublicKey), query.getString(indexOfRecipientPublicKey), query.getString(indexOfEncryptedPayload), query.getLong(indexOfTimestamp), query.getInt(indexOfTtlHops), query.getLong(indexOfExpiresAt), query.getInt(indexOfSizeBytes), query.getLong(indexOfReceivedAt), query.isNull(indexOfLastAttemptAt) ? null : Long.valueOf(query.getLong(indexOfLastAttemptAt)), query.getInt(indexOfAttemptCount), query.getString(indexOfSentToPeerHandles), query.isNull(indexOfOriginalChunkHash) ? null : query.getString(indexOfOriginalChunkHash), query.getInt(indexOfDeliveryConfirmed) != 0));
                    }
                    return arrayList;
                } finally {
                    query.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object getRelayCountForSender(final String senderPublicKey, final long now, Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM relay_queue WHERE senderPublicKey = ? AND expiresAt > ?", 2);
        _statement.bindString(1, senderPublicKey);
        _statement.bindLong(2, now);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() {
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    return Integer.valueOf(query.moveToFirst() ? query.getInt(0) : 0);
                } finally {
                    query.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object getRelayMessage(final String messageId, Continuation<? super RelayQueueEntity> continuation) {
        // This lookup has no expiry filter, so it can return a row that has expired but has not
        // yet been deleted.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM relay_queue WHERE messageId = ?", 1);
        _statement.bindString(1, messageId);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<RelayQueueEntity>() {
            @Override // java.util.concurrent.Callable
            public RelayQueueEntity call() {
                RelayQueueEntity relayQueueEntity;
                String chunkHash;
                int confirmedIndex;
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    int indexOfMessageId = CursorUtil.getColumnIndexOrThrow(query, "messageId");
                    int indexOfSenderPublicKey = CursorUtil.getColumnIndexOrThrow(query, "senderPublicKey");
                    int indexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(query, "recipientPublicKey");
                    int indexOfEncryptedPayload = CursorUtil.getColumnIndexOrThrow(query, "encryptedPayload");
                    int indexOfTimestamp = CursorUtil.getColumnIndexOrThrow(query, "timestamp");
                    int indexOfTtlHops = CursorUtil.getColumnIndexOrThrow(query, "ttlHops");
                    int indexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(query, "expiresAt");
                    int indexOfSizeBytes = CursorUtil.getColumnIndexOrThrow(query, "sizeBytes");
                    int indexOfReceivedAt = CursorUtil.getColumnIndexOrThrow(query, "receivedAt");
                    int indexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(query, "lastAttemptAt");
                    int indexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(query, "attemptCount");
                    int indexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(query, "sentToPeerHandles");
                    int indexOfOriginalChunkHash = CursorUtil.getColumnIndexOrThrow(query, "originalChunkHash");
                    int indexOfDeliveryConfirmed = CursorUtil.getColumnIndexOrThrow(query, "deliveryConfirmed");
                    // At most one row is read; when no row has this id, the method returns null.
                    if (query.moveToFirst()) {
                        String id = query.getString(indexOfMessageId);
                        String sender = query.getString(indexOfSenderPublicKey);
                        String recipient = query.getString(indexOfRecipientPublicKey);
                        String payload = query.getString(indexOfEncryptedPayload);
                        long timestamp = query.getLong(indexOfTimestamp);
                        int ttlHops = query.getInt(indexOfTtlHops);
                        long expiresAt = query.getLong(indexOfExpiresAt);
                        int sizeBytes = query.getInt(indexOfSizeBytes);
                        long receivedAt = query.getLong(indexOfReceivedAt);
                        Long lastAttemptAt = query.isNull(indexOfLastAttemptAt) ? null : Long.valueOf(query.getLong(indexOfLastAttemptAt));
                        int attemptCount = query.getInt(indexOfAttemptCount);
                        String sentToPeerHandles = query.getString(indexOfSentToPeerHandles);
                        // Both branches assign confirmedIndex the same index; only chunkHash
                        // differs, which keeps a NULL column as null rather than reading it as a
                        // string.
                        if (query.isNull(indexOfOriginalChunkHash)) {
                            confirmedIndex = indexOfDeliveryConfirmed;
                            chunkHash = null;
                        } else {
                            chunkHash = query.getString(indexOfOriginalChunkHash);
                            confirmedIndex = indexOfDeliveryConfirmed;
                        }
                        relayQueueEntity = new RelayQueueEntity(id, sender, recipient, payload, timestamp, ttlHops, expiresAt, sizeBytes, receivedAt, lastAttemptAt, attemptCount, sentToPeerHandles, chunkHash, query.getInt(confirmedIndex) != 0);
                    } else {
                        relayQueueEntity = null;
                    }
                    return relayQueueEntity;
                } finally {
                    query.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object getTotalRelayStorageBytes(long now, Continuation<? super Long> continuation) {
        // SUM over no rows yields NULL, not 0, so the method returns null when no row is active.
        // Active rows of 100 and 250 bytes give 350.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT SUM(sizeBytes) FROM relay_queue WHERE expiresAt > ?", 1);
        _statement.bindLong(1, now);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() {
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    // The NULL check comes before getLong, because reading a NULL sum as a long
                    // would give 0 and hide the no-rows case.
                    return (query.moveToFirst() && !query.isNull(0)) ? Long.valueOf(query.getLong(0)) : null;
                } finally {
                    query.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object insertRelayMessage(final RelayQueueEntity message, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() {
                // The insert runs in its own transaction, so a failure inside insertAndReturnId
                // rolls back before the exception reaches the caller.
                RelayQueueDao_Impl.this.__db.beginTransaction();
                try {
                    long insertAndReturnId = RelayQueueDao_Impl.this.__insertionAdapterOfRelayQueueEntity.insertAndReturnId(message);
                    RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                    return Long.valueOf(insertAndReturnId);
                } finally {
                    RelayQueueDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object markDeliveryConfirmed(final String chunkHash, final String recipientKey, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() {
                SupportSQLiteStatement acquire = RelayQueueDao_Impl.this.__preparedStmtOfMarkDeliveryConfirmed.acquire();
                // The chunk hash goes to placeholder 1 and the recipient key to placeholder 2, in
                // the WHERE clause's order.
                acquire.bindString(1, chunkHash);
                acquire.bindString(2, recipientKey);
                try {
                    RelayQueueDao_Impl.this.__db.beginTransaction();
                    try {
                        int executeUpdateDelete = acquire.executeUpdateDelete();
                        RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                        return Integer.valueOf(executeUpdateDelete);
                    } finally {
                        RelayQueueDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    RelayQueueDao_Impl.this.__preparedStmtOfMarkDeliveryConfirmed.release(acquire);
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object messageExists(final String messageId, Continuation<? super Boolean> continuation) {
        // EXISTS always returns a single row holding 0 or 1. Like getRelayMessage, it ignores
        // expiry.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM relay_queue WHERE messageId = ?)", 1);
        _statement.bindString(1, messageId);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Boolean>() {
            @Override // java.util.concurrent.Callable
            public Boolean call() {
                Cursor query = DBUtil.query(RelayQueueDao_Impl.this.__db, _statement, false);
                try {
                    // Any nonzero value is read as true; the `false` branch only applies to an
                    // empty cursor.
                    return Boolean.valueOf(query.moveToFirst() ? query.getInt(0) != 0 : false);
                } finally {
                    query.close();
                    _statement.release();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object updateRelayMessage(final RelayQueueEntity message, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() {
                RelayQueueDao_Impl.this.__db.beginTransaction();
                try {
                    // handle binds the entity and runs the update statement inside the transaction
                    // opened just above.
                    RelayQueueDao_Impl.this.__updateAdapterOfRelayQueueEntity.handle(message);
                    RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    RelayQueueDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override // com.dralato.app.database.RelayQueueDao
    public Object updateSentToPeers(final String messageId, final String peerHandles, final long attemptTime, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override // java.util.concurrent.Callable
            public Unit call() {
                SupportSQLiteStatement acquire = RelayQueueDao_Impl.this.__preparedStmtOfUpdateSentToPeers.acquire();
                // The binding order (handles, time, id) matches placeholders 1, 2 and 3 of the
                // UPDATE statement.
                acquire.bindString(1, peerHandles);
                acquire.bindLong(2, attemptTime);
                acquire.bindString(3, messageId);
                try {
                    RelayQueueDao_Impl.this.__db.beginTransaction();
                    try {
                        // The affected-row count is discarded, so an unknown messageId completes
                        // silently with Unit.
                        acquire.executeUpdateDelete();
                        RelayQueueDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        RelayQueueDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    RelayQueueDao_Impl.this.__preparedStmtOfUpdateSentToPeers.release(acquire);
                }
            }
        }, continuation);
    }
}
