/*
 * Stores an outbox of outgoing messages in one SQLite table through Room, and gives the rest of
 * the app its ways to insert, read, update and delete those rows. Every write runs one SQL
 * statement or entity adapter inside a database transaction through CoroutinesRoom.execute. Every
 * read runs a query on a cursor and maps each row to an OutboxEntity by column name. Reads that
 * return Flow re-run their query whenever the outbox table changes, so a commit made here reaches
 * all active observers. The SQL in this class writes only the status QUEUED directly; any other
 * status arrives through updateStatus or a whole entity. The queries each select a different
 * subset of statuses, while expiry and cleanup deletes key on the expiresAt and createdAt times.
 */
package com.dralato.app.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
 * Implements OutboxDao on top of a single RoomDatabase. The adapters and statement holders built
 * in the constructor are shared by every call, while each query method builds its own
 * RoomSQLiteQuery per call.
 */
public final class OutboxDao_Impl implements OutboxDao {
    /**
     * The database that every adapter, statement and query runs against. It also supplies the
     * transactions and the change tracking that make the Flow methods emit again after a write.
     */
    private final RoomDatabase __db;
    /**
     * Writes a whole OutboxEntity as a new row. Only insertOutboxMessage uses it.
     */
    private final EntityInsertionAdapter<OutboxEntity> __insertionAdapterOfOutboxEntity;
    /**
     * Rewrites all fourteen columns of the row whose id matches the entity's id. Only
     * updateOutboxMessage uses it.
     */
    private final EntityDeletionOrUpdateAdapter<OutboxEntity> __updateAdapterOfOutboxEntity;
    /**
     * Each SharedSQLiteStatement field holds one fixed SQL text and lends out a compiled statement
     * through acquire and release. Every method below returns what it acquired in a finally block,
     * so later calls can reuse that statement instead of compiling a new one.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;
    private final SharedSQLiteStatement __preparedStmtOfUpdateSentToPeers;
    private final SharedSQLiteStatement __preparedStmtOfUpdateSentToPeersAndExpiry;
    private final SharedSQLiteStatement __preparedStmtOfUpdateExpiry;
    private final SharedSQLiteStatement __preparedStmtOfDeleteOutboxMessage;
    private final SharedSQLiteStatement __preparedStmtOfDeleteOutboxMessagesForRecipient;
    private final SharedSQLiteStatement __preparedStmtOfRetryExpiredMessage;
    private final SharedSQLiteStatement __preparedStmtOfDeleteExpiredMessages;
    private final SharedSQLiteStatement __preparedStmtOfClearAllOutboxMessages;
    private final SharedSQLiteStatement __preparedStmtOfCleanupSentMessages;
    private final SharedSQLiteStatement __preparedStmtOfRescheduleOutbox;
    /**
     * Supplies the SQL text for every adapter and statement holder once, up front. The statements
     * are compiled when a method first acquires them, so building this object runs no SQL.
     */
    public OutboxDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOutboxEntity = new EntityInsertionAdapter<OutboxEntity>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so an entity left at id 0 gets a row id
                // chosen by SQLite, while any other id is inserted as given. For example, id 0
                // binds as NULL and the new row might get 7, which insertAndReturnId then returns.
                // A non-zero id that conflicts with an existing row makes INSERT OR ABORT fail,
                // and the insert throws.
                return "INSERT OR ABORT INTO `outbox` (`id`,`recipientPublicKey`,`content`,`sequenceNumber`,`priority`,`createdAt`,`scheduledSendAt`,`status`,`pendingMessageId`,`messageType`,`sentToPeerHandles`,`expiresAt`,`adaptiveBatchInterval`,`fastRetryCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Placeholders are numbered from 1 in the same order as the column list above. Adding
            // or moving a column means shifting every later index here and in the update adapter's
            // bind.
            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final OutboxEntity entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getRecipientPublicKey());
                statement.bindString(3, entity.getContent());
                statement.bindLong(4, entity.getSequenceNumber());
                statement.bindString(5, entity.getPriority());
                statement.bindLong(6, entity.getCreatedAt());
                statement.bindLong(7, entity.getScheduledSendAt());
                statement.bindString(8, entity.getStatus());
                // pendingMessageId and messageType are the only fields bound through bindNull when
                // empty. Every other field is bound directly and is expected to be non-null.
                if (entity.getPendingMessageId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getPendingMessageId());
                }
                if (entity.getMessageType() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getMessageType());
                }
                // sentToPeerHandles is stored as one string. The recipient queries below treat the
                // empty string as "sent to no peer yet", which is why retryExpiredMessage writes
                // '' and not NULL.
                statement.bindString(11, entity.getSentToPeerHandles());
                statement.bindLong(12, entity.getExpiresAt());
                statement.bindLong(13, entity.getAdaptiveBatchInterval());
                statement.bindLong(14, entity.getFastRetryCount());
            }
        };
        // The update matches by id only. An entity whose id has no row changes nothing and raises
        // no error.
        this.__updateAdapterOfOutboxEntity = new EntityDeletionOrUpdateAdapter<OutboxEntity>(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // The SET list also assigns id. Because the WHERE clause binds that same id, the
                // column is rewritten with its current value.
                return "UPDATE OR ABORT `outbox` SET `id` = ?,`recipientPublicKey` = ?,`content` = ?,`sequenceNumber` = ?,`priority` = ?,`createdAt` = ?,`scheduledSendAt` = ?,`status` = ?,`pendingMessageId` = ?,`messageType` = ?,`sentToPeerHandles` = ?,`expiresAt` = ?,`adaptiveBatchInterval` = ?,`fastRetryCount` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(@NonNull final SupportSQLiteStatement statement,
                    @NonNull final OutboxEntity entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getRecipientPublicKey());
                statement.bindString(3, entity.getContent());
                statement.bindLong(4, entity.getSequenceNumber());
                statement.bindString(5, entity.getPriority());
                statement.bindLong(6, entity.getCreatedAt());
                statement.bindLong(7, entity.getScheduledSendAt());
                statement.bindString(8, entity.getStatus());
                if (entity.getPendingMessageId() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.getPendingMessageId());
                }
                if (entity.getMessageType() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.getMessageType());
                }
                statement.bindString(11, entity.getSentToPeerHandles());
                statement.bindLong(12, entity.getExpiresAt());
                statement.bindLong(13, entity.getAdaptiveBatchInterval());
                statement.bindLong(14, entity.getFastRetryCount());
                // Parameter 15 is the WHERE id. Both it and parameter 1 come from getId, so this
                // update never moves a row to a different id.
                statement.bindLong(15, entity.getId());
            }
        };
        // Sets the status string exactly as given, with no check against the sets the queries
        // below filter on. A status outside those sets leaves the row out of every status-filtered
        // read, though the id and pendingMessageId lookups still find it.
        this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE outbox SET status = ? WHERE id = ?";
                return _query;
            }
        };
        // Replaces the whole handle string, so callers pass the complete new value, not an
        // addition to the old one.
        this.__preparedStmtOfUpdateSentToPeers = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE outbox SET sentToPeerHandles = ? WHERE id = ?";
                return _query;
            }
        };
        // Both columns change in one statement. Observers therefore never see the new handles
        // paired with the old expiry, or the reverse.
        this.__preparedStmtOfUpdateSentToPeersAndExpiry = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE outbox SET sentToPeerHandles = ?, expiresAt = ? WHERE id = ?";
                return _query;
            }
        };
        // deleteExpiredMessages skips rows whose expiresAt is 0. Passing 0 here therefore exempts
        // the row from that time-based sweep.
        this.__preparedStmtOfUpdateExpiry = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "UPDATE outbox SET expiresAt = ? WHERE id = ?";
                return _query;
            }
        };
        // Deleting an id that is not present affects zero rows and is not an error.
        this.__preparedStmtOfDeleteOutboxMessage = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM outbox WHERE id = ?";
                return _query;
            }
        };
        // Removes every row for the key whatever its status, including SENT and EXPIRED rows.
        this.__preparedStmtOfDeleteOutboxMessagesForRecipient = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM outbox WHERE recipientPublicKey = ?";
                return _query;
            }
        };
        this.__preparedStmtOfRetryExpiredMessage = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Puts a row back into the shape of a freshly queued message: status QUEUED,
                // createdAt set to the caller's now, no peer handles, and expiresAt 0. Because
                // createdAt moves forward, the row sorts behind older queued rows in
                // getMessagesToSend and getFirstQueuedMessageForRecipient. cleanupSentMessages
                // also measures the row's age from this reset.
                final String _query = "\n"
                        + "        UPDATE outbox SET\n"
                        + "            status = 'QUEUED',\n"
                        + "            createdAt = ?,\n"
                        + "            sentToPeerHandles = '',\n"
                        + "            expiresAt = 0\n"
                        + "        WHERE id = ?\n"
                        + "    ";
                return _query;
            }
        };
        // Holds the time-based delete used by deleteExpiredMessages. It is independent of the
        // EXPIRED status string.
        this.__preparedStmtOfDeleteExpiredMessages = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // The expiresAt > 0 guard keeps rows with expiry 0 out of the delete. With now =
                // 1000: expiresAt 0 is kept, 999 is deleted, 1000 is kept because the comparison
                // is strict, and 1001 is kept. Status is not checked, so any row past its expiry
                // time is deleted whatever its status.
                final String _query = "DELETE FROM outbox WHERE expiresAt > 0 AND expiresAt < ?";
                return _query;
            }
        };
        // Holds the unfiltered delete behind clearAllOutboxMessages.
        this.__preparedStmtOfClearAllOutboxMessages = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                final String _query = "DELETE FROM outbox";
                return _query;
            }
        };
        // Holds the age-based delete of delivered rows used by cleanupSentMessages.
        this.__preparedStmtOfCleanupSentMessages = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Only SENT rows older than the cutoff are deleted; rows in any other status stay
                // however old they are. With cutoff 500, a SENT row created at 499 is deleted and
                // one created at 500 is kept.
                final String _query = "DELETE FROM outbox WHERE status = 'SENT' AND createdAt < ?";
                return _query;
            }
        };
        // Holds the statement that moves a row's send time and re-queues it, used by
        // rescheduleOutbox.
        this.__preparedStmtOfRescheduleOutbox = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Changes only scheduledSendAt and status. sentToPeerHandles, expiresAt and
                // createdAt keep their values. A row that already has handles recorded therefore
                // stays out of the two recipient queries that require sentToPeerHandles = ''.
                final String _query = "\n"
                        + "        UPDATE outbox SET\n"
                        + "            scheduledSendAt = ?,\n"
                        + "            status = 'QUEUED'\n"
                        + "        WHERE id = ?\n"
                        + "    ";
                return _query;
            }
        };
    }

    /**
     * Returns the row id of the new row. For an entity with id 0 that is the id SQLite chose;
     * otherwise it is the id that was passed in.
     */
    @Override
    public Object insertOutboxMessage(final OutboxEntity message,
            final Continuation<? super Long> $completion) {
        // The true argument makes Room run the callable on its transaction executor. This keeps
        // the write off the caller's thread and serialised with the other writes here.
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            @NonNull
            public Long call() {
                // The transaction commits only after setTransactionSuccessful. If the insert
                // throws, endTransaction in the finally rolls it back and the exception reaches
                // the suspended caller.
                __db.beginTransaction();
                try {
                    final Long _result = __insertionAdapterOfOutboxEntity.insertAndReturnId(message);
                    __db.setTransactionSuccessful();
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Returns nothing, and a missing row is ignored silently, so the caller learns nothing about
     * whether a row matched.
     */
    @Override
    public Object updateOutboxMessage(final OutboxEntity message,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                __db.beginTransaction();
                try {
                    // handle binds the entity through the update adapter and runs the UPDATE once
                    // for this one message.
                    __updateAdapterOfOutboxEntity.handle(message);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    /**
     * Every single-statement write below follows this shape: acquire the shared statement, bind
     * values in placeholder order, run executeUpdateDelete inside a transaction, then release the
     * statement in an outer finally. The affected-row count from executeUpdateDelete is dropped,
     * so an update that matched nothing looks the same to the caller as one that matched.
     */
    @Override
    public Object updateStatus(final long id, @NonNull final String status,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                // Binding happens before the transaction opens. Index 1 is the status and index 2
                // the id, matching the order of the ? marks in the SQL.
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, status);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                // The transaction is nested inside the try that releases the statement, so the
                // statement is returned even when the commit fails.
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
                    // The release sits in the outer finally, so the statement goes back to its
                    // holder whether the update succeeds, throws, or rolls back.
                    __preparedStmtOfUpdateStatus.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Stores the handles exactly as passed. Passing an empty string puts a QUEUED row back into
     * the set read by getUnsentMessagesForRecipient and getFirstQueuedMessageForRecipient.
     */
    @Override
    public Object updateSentToPeers(final long id, @NonNull final String peerHandles,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSentToPeers.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, peerHandles);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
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
                    __preparedStmtOfUpdateSentToPeers.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Binds the handles, then the expiry, then the id, following the order of the three
     * placeholders in the SQL.
     */
    @Override
    public Object updateSentToPeersAndExpiry(final long id,
            @NonNull final String peerHandles, final long expiresAt,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateSentToPeersAndExpiry.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, peerHandles);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, expiresAt);
                _argIndex = 3;
                _stmt.bindLong(_argIndex, id);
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
                    __preparedStmtOfUpdateSentToPeersAndExpiry.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Changes only the expiry time; status and handles stay as they are. The id binds second,
     * after expiresAt.
     */
    @Override
    public Object updateExpiry(final long id, final long expiresAt,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateExpiry.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, expiresAt);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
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
                    __preparedStmtOfUpdateExpiry.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Removes one row by id inside a transaction. Flow readers watching the outbox table re-run
     * once the delete commits.
     */
    @Override
    public Object deleteOutboxMessage(final long id, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOutboxMessage.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, id);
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
                    __preparedStmtOfDeleteOutboxMessage.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Emits a new list each time the outbox table changes, holding this recipient's rows in QUEUED
     * or MESH_SENT status. The query has no ORDER BY, so list order is whatever SQLite returns. An
     * unknown key yields an empty list, not null.
     */
    @Override
    public Flow<List<OutboxEntity>> getQueuedMessagesForRecipient(
            @NonNull final String recipientPublicKey) {
        // Unlike the other recipient queries, this one ignores sentToPeerHandles, so rows already
        // handed to peers are included.
        final String _sql = "SELECT * FROM outbox WHERE recipientPublicKey = ? AND status IN ('QUEUED', 'MESH_SENT')";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, recipientPublicKey);
        // The false argument runs the read outside a transaction. The table-name array tells Room
        // that changes to outbox should re-run the callable.
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<List<OutboxEntity>>() {
            @Override
            @NonNull
            public List<OutboxEntity> call() {
                // The same _statement is queried on every re-emission. That is why it is released
                // only in finalize and not after each call.
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    // Column indexes are looked up by name, so SELECT * may return columns in any
                    // order. A missing column throws instead of silently reading the wrong field.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    // getCount sizes the list to the row count up front, so the loop never grows
                    // the backing array.
                    final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final OutboxEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        // The two nullable text columns are checked with isNull first, so the
                        // entity receives a real null instead of whatever getString returns for
                        // SQL NULL.
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        // The constructor arguments follow the same fourteen-field order as the
                        // insert's column list. Each mapping loop below repeats this order, so a
                        // change to OutboxEntity's constructor must be mirrored in every one of
                        // them.
                        _item = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // The cursor is closed in finally on every emission, even if a column lookup
                    // throws.
                    _cursor.close();
                }
            }

            // Releasing in finalize returns the statement only when the callable is collected,
            // after the Flow can no longer run it again.
            @Override
            public void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Observes outgoing rows without a message type across four statuses and emits a sorted list
     * on every table change.
     */
    @Override
    public Flow<List<OutboxEntity>> getAllQueuedMessages() {
        // Includes SENDING and FAILED rows alongside QUEUED and MESH_SENT, but only those whose
        // messageType is NULL, earliest scheduledSendAt first. For example, rows QUEUED at 300,
        // FAILED at 100, SENT at 50 and QUEUED-with-a-type at 10 emit just the FAILED row, then
        // the QUEUED row at 300.
        final String _sql = "SELECT * FROM outbox WHERE status IN ('QUEUED', 'SENDING', 'MESH_SENT', 'FAILED') AND messageType IS NULL ORDER BY scheduledSendAt ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<List<OutboxEntity>>() {
            @Override
            @NonNull
            public List<OutboxEntity> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final OutboxEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        _item = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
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

    /**
     * Observes how many rows are waiting to go, emitting a new count on every change to the table.
     */
    @Override
    public Flow<Integer> getQueuedCount() {
        // Counts only QUEUED and MESH_SENT rows with no message type. SENDING rows, FAILED rows
        // and any row with a type are left out; getTotalQueuedCount uses a wider set.
        final String _sql = "SELECT COUNT(*) FROM outbox WHERE status IN ('QUEUED', 'MESH_SENT') AND messageType IS NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final Integer _result;
                    // COUNT(*) always yields exactly one row, so an empty table still takes this
                    // branch with a count of 0. The else branch returning 0 is only a guard.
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

    /**
     * Reads the same count as getQueuedCount a single time instead of observing it.
     */
    @Override
    public Object getQueuedCountOnce(final Continuation<? super Integer> $completion) {
        final String _sql = "SELECT COUNT(*) FROM outbox WHERE status IN ('QUEUED', 'MESH_SENT') AND messageType IS NULL";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        // Passing a CancellationSignal lets Room cancel the running query when the calling
        // coroutine is cancelled.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() {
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
                    // One-shot reads release the statement right after closing the cursor, because
                    // this callable runs only once.
                    _statement.release();
                }
            }
        }, $completion);
    }

    /**
     * Reads every row that is ready for a send attempt, once, in priority order.
     */
    @Override
    public Object getMessagesToSend(
            final Continuation<? super List<OutboxEntity>> $completion) {
        // Returns all QUEUED and MESH_SENT rows, including rows with a message type, sorted by
        // priority descending and then by oldest createdAt. priority is stored as text, so the
        // sort compares strings character by character: "9" comes before "10" in descending order
        // because '9' is greater than '1'. scheduledSendAt is not checked, so rows scheduled for
        // later are returned as well.
        final String _sql = "\n"
                + "        SELECT * FROM outbox\n"
                + "        WHERE status IN ('QUEUED', 'MESH_SENT')\n"
                + "        ORDER BY priority DESC, createdAt ASC\n"
                + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<OutboxEntity>>() {
            @Override
            @NonNull
            public List<OutboxEntity> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final OutboxEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        _item = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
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

    /**
     * Finds the soonest pending send time, once, for scheduling the next wake-up.
     */
    @Override
    public Object getNextScheduledSendTime(
            final Continuation<? super Long> $completion) {
        // Only QUEUED rows count here; MESH_SENT, SENDING and FAILED rows do not. With no QUEUED
        // rows, MIN still returns one row holding NULL, so the method returns null rather than 0.
        final String _sql = "\n"
                + "        SELECT MIN(scheduledSendAt) FROM outbox\n"
                + "        WHERE status = 'QUEUED'\n"
                + "    ";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
            @Override
            @Nullable
            public Long call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final Long _result;
                    if (_cursor.moveToFirst()) {
                        final Long _tmp;
                        // MIN over no rows is NULL, which becomes a null Long here. Any real value
                        // is returned unchanged.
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

    /**
     * Returns the row with this id, or null when none exists.
     */
    @Override
    public Object getOutboxMessage(final long id,
            final Continuation<? super OutboxEntity> $completion) {
        final String _sql = "SELECT * FROM outbox WHERE id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OutboxEntity>() {
            @Override
            @Nullable
            public OutboxEntity call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    final OutboxEntity _result;
                    // Only the first cursor row is read. An empty cursor skips to the null result
                    // without touching any column.
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        _result = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
                    } else {
                        // No row with this id maps to null, which is why call is marked Nullable.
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

    /**
     * Observes the row that carries this pendingMessageId. It emits null while no such row exists
     * and emits the row again on every later table change.
     */
    @Override
    public Flow<OutboxEntity> getOutboxMessageByMessageId(
            @NonNull final String pendingMessageId) {
        // LIMIT 1 has no ORDER BY, so if several rows share the pendingMessageId, the query does
        // not fix which one is emitted.
        final String _sql = "SELECT * FROM outbox WHERE pendingMessageId = ? LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, pendingMessageId);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<OutboxEntity>() {
            @Override
            @Nullable
            public OutboxEntity call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    final OutboxEntity _result;
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        _result = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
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
                _statement.release();
            }
        });
    }

    /**
     * Counts rows whose status is EXPIRED. No SQL in this class sets EXPIRED; it reaches a row
     * only through updateStatus or updateOutboxMessage.
     */
    @Override
    public Flow<Integer> getExpiredCount() {
        // This is a status test, separate from the time test in deleteExpiredMessages. A row can
        // be EXPIRED here while its expiresAt is still 0.
        final String _sql = "SELECT COUNT(*) FROM outbox WHERE status = 'EXPIRED'";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() {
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

    /**
     * Binds now at index 1, which becomes createdAt, and the id at index 2. The WHERE clause does
     * not check status, so a row in any status is reset to QUEUED, not only an EXPIRED one.
     */
    @Override
    public Object retryExpiredMessage(final long id, final long now,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfRetryExpiredMessage.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, now);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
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
                    __preparedStmtOfRetryExpiredMessage.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Deletes rows whose expiry time is set and has passed, compared against the caller's now. A
     * row marked EXPIRED with expiresAt 0 survives this call and stays in getExpiredMessages.
     */
    @Override
    public Object deleteExpiredMessages(final long now,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteExpiredMessages.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, now);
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
                    __preparedStmtOfDeleteExpiredMessages.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Empties the whole outbox in one transaction. The statement has no parameters, so nothing is
     * bound before it runs.
     */
    @Override
    public Object clearAllOutboxMessages(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearAllOutboxMessages.acquire();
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
                    __preparedStmtOfClearAllOutboxMessages.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Deletes every row whose recipient key equals the given string exactly. Rows for other keys
     * are untouched, and an unknown key deletes nothing.
     */
    @Override
    public Object deleteOutboxMessagesForRecipient(
            @NonNull final String recipientPublicKey,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOutboxMessagesForRecipient.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, recipientPublicKey);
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
                    __preparedStmtOfDeleteOutboxMessagesForRecipient.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Observes the rows marked EXPIRED and emits the full list after every table change.
     */
    @Override
    public Flow<List<OutboxEntity>> getExpiredMessages() {
        // Lists EXPIRED rows newest createdAt first. A row drops out of this list as soon as
        // retryExpiredMessage sets it back to QUEUED.
        final String _sql = "SELECT * FROM outbox WHERE status = 'EXPIRED' ORDER BY createdAt DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<List<OutboxEntity>>() {
            @Override
            @NonNull
            public List<OutboxEntity> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final OutboxEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        _item = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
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

    /**
     * Removes SENT rows created before cutoffTime, compared in the same units as createdAt. Since
     * retryExpiredMessage rewrites createdAt, a retried message's age counts from the retry.
     */
    @Override
    public Object cleanupSentMessages(final long cutoffTime,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfCleanupSentMessages.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, cutoffTime);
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
                    __preparedStmtOfCleanupSentMessages.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Observes this recipient's rows that are queued and not yet handed to any peer.
     */
    @Override
    public Flow<List<OutboxEntity>> getUnsentMessagesForRecipient(
            @NonNull final String recipientPublicKey) {
        // Requires both QUEUED status and an empty handle string. MESH_SENT rows, and QUEUED rows
        // with any handle recorded, are excluded, unlike getQueuedMessagesForRecipient. For
        // example, a QUEUED row with handles "p1" is left out until updateSentToPeers stores ''
        // again.
        final String _sql = "SELECT * FROM outbox WHERE recipientPublicKey = ? AND status = 'QUEUED' AND sentToPeerHandles = ''";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, recipientPublicKey);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<List<OutboxEntity>>() {
            @Override
            @NonNull
            public List<OutboxEntity> call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    final List<OutboxEntity> _result = new ArrayList<OutboxEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final OutboxEntity _item;
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        _item = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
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

    /**
     * Observes the broadest count of outstanding rows, re-emitted on every table change.
     */
    @Override
    public Flow<Integer> getTotalQueuedCount() {
        // Adds SENDING rows and rows with a message type to what getQueuedCount counts. FAILED
        // rows are still excluded. A SENDING row with a type counts here but not in
        // getQueuedCount.
        final String _sql = "SELECT COUNT(*) FROM outbox WHERE status IN ('QUEUED', 'SENDING', 'MESH_SENT')";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return CoroutinesRoom.createFlow(__db, false, new String[] {"outbox"}, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() {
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

    /**
     * Reads the same count as getTotalQueuedCount a single time, with the statement released as
     * soon as the cursor closes.
     */
    @Override
    public Object getTotalQueuedCountOnce(final Continuation<? super Integer> $completion) {
        final String _sql = "SELECT COUNT(*) FROM outbox WHERE status IN ('QUEUED', 'SENDING', 'MESH_SENT')";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = new CancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() {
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

    /**
     * Returns this recipient's oldest row that is QUEUED and has no peer handles, or null when
     * there is none.
     */
    @Override
    public Object getFirstQueuedMessageForRecipient(
            @NonNull final String recipientPublicKey,
            final Continuation<? super OutboxEntity> $completion) {
        // Uses the same filter as getUnsentMessagesForRecipient, plus oldest createdAt first and
        // LIMIT 1. For example, matching rows created at 20 and 10 return the row created at 10.
        final String _sql = "SELECT * FROM outbox WHERE recipientPublicKey = ? AND status = 'QUEUED' AND sentToPeerHandles = '' ORDER BY createdAt ASC LIMIT 1";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindString(1, recipientPublicKey);
        // The signal comes from DBUtil.createCancellationSignal and is passed to execute the same
        // way as in the other one-shot reads.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<OutboxEntity>() {
            @Override
            @Nullable
            public OutboxEntity call() {
                final Cursor _cursor = DBUtil.query(__db, _statement, false);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfRecipientPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientPublicKey");
                    final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
                    final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequenceNumber");
                    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
                    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _cursorIndexOfScheduledSendAt = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduledSendAt");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
                    final int _cursorIndexOfPendingMessageId = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingMessageId");
                    final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "messageType");
                    final int _cursorIndexOfSentToPeerHandles = CursorUtil.getColumnIndexOrThrow(_cursor, "sentToPeerHandles");
                    final int _cursorIndexOfExpiresAt = CursorUtil.getColumnIndexOrThrow(_cursor, "expiresAt");
                    final int _cursorIndexOfAdaptiveBatchInterval = CursorUtil.getColumnIndexOrThrow(_cursor, "adaptiveBatchInterval");
                    final int _cursorIndexOfFastRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "fastRetryCount");
                    final OutboxEntity _result;
                    if (_cursor.moveToFirst()) {
                        final long _tmpId;
                        _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpRecipientPublicKey;
                        _tmpRecipientPublicKey = _cursor.getString(_cursorIndexOfRecipientPublicKey);
                        final String _tmpContent;
                        _tmpContent = _cursor.getString(_cursorIndexOfContent);
                        final int _tmpSequenceNumber;
                        _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
                        final String _tmpPriority;
                        _tmpPriority = _cursor.getString(_cursorIndexOfPriority);
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        final long _tmpScheduledSendAt;
                        _tmpScheduledSendAt = _cursor.getLong(_cursorIndexOfScheduledSendAt);
                        final String _tmpStatus;
                        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
                        final String _tmpPendingMessageId;
                        if (_cursor.isNull(_cursorIndexOfPendingMessageId)) {
                            _tmpPendingMessageId = null;
                        } else {
                            _tmpPendingMessageId = _cursor.getString(_cursorIndexOfPendingMessageId);
                        }
                        final String _tmpMessageType;
                        if (_cursor.isNull(_cursorIndexOfMessageType)) {
                            _tmpMessageType = null;
                        } else {
                            _tmpMessageType = _cursor.getString(_cursorIndexOfMessageType);
                        }
                        final String _tmpSentToPeerHandles;
                        _tmpSentToPeerHandles = _cursor.getString(_cursorIndexOfSentToPeerHandles);
                        final long _tmpExpiresAt;
                        _tmpExpiresAt = _cursor.getLong(_cursorIndexOfExpiresAt);
                        final long _tmpAdaptiveBatchInterval;
                        _tmpAdaptiveBatchInterval = _cursor.getLong(_cursorIndexOfAdaptiveBatchInterval);
                        final int _tmpFastRetryCount;
                        _tmpFastRetryCount = _cursor.getInt(_cursorIndexOfFastRetryCount);
                        _result = new OutboxEntity(_tmpId,_tmpRecipientPublicKey,_tmpContent,_tmpSequenceNumber,_tmpPriority,_tmpCreatedAt,_tmpScheduledSendAt,_tmpStatus,_tmpPendingMessageId,_tmpMessageType,_tmpSentToPeerHandles,_tmpExpiresAt,_tmpAdaptiveBatchInterval,_tmpFastRetryCount);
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

    /**
     * Binds the new send time at index 1 and the id at index 2. The row becomes QUEUED whatever
     * its previous status, so a SENT or FAILED row rescheduled here re-enters the send queries.
     */
    @Override
    public Object rescheduleOutbox(final long id, final long scheduledSendAt,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() {
                final SupportSQLiteStatement _stmt = __preparedStmtOfRescheduleOutbox.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, scheduledSendAt);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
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
                    __preparedStmtOfRescheduleOutbox.release(_stmt);
                }
            }
        }, $completion);
    }

    /**
     * Reports that this DAO needs no type converters, since every column is read and written as a
     * long, an int or a String.
     */
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
