/*
 * Implements the contact data-access interface on a Room database, mapping each ContactEntity to a
 * row of the contacts table keyed by its public key, and mapping rows back to entities. Writes go
 * through one of three entity adapters (insert-or-replace, delete by key, full-row update) or one
 * of the per-column shared UPDATE statements. Each write runs through CoroutinesRoom.execute
 * inside an explicit begin, mark-successful, end transaction, so a failing statement is rolled
 * back. Reads take a pooled RoomSQLiteQuery, open a cursor, find every column by name and rebuild
 * entities, turning 0/1 integers into booleans and SQL NULLs into null strings. Flow-returning
 * reads re-run the same query whenever the contacts table changes, so their query is released only
 * when the callable is finalized, while one-shot suspending reads release it as soon as their
 * cursor closes.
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
 * Every public method either suspends, taking a Continuation and returning Object, or returns a
 * Flow. None of them blocks the caller on the database directly. All work is handed to
 * CoroutinesRoom together with the single RoomDatabase given to the constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  // The one database every adapter, shared statement and query in this class is bound to. Its
  // beginTransaction, setTransactionSuccessful and endTransaction calls bracket every write below.
  // Flows watch its invalidation tracker for changes to the contacts table.
  private final RoomDatabase __db;

  // Writes a whole ContactEntity with INSERT OR REPLACE. Used only by insertContact.
  private final EntityInsertionAdapter<ContactEntity> __insertionAdapterOfContactEntity;

  // Deletes the row whose publicKey equals the entity's key. Only that one field of the entity is
  // read.
  private final EntityDeletionOrUpdateAdapter<ContactEntity> __deletionAdapterOfContactEntity;

  // Overwrites all thirteen columns of the row matching the entity's key. It cannot move a row to
  // a new key, because the same key is bound to both the SET and WHERE parts.
  private final EntityDeletionOrUpdateAdapter<ContactEntity> __updateAdapterOfContactEntity;

  // Holds the reusable lastSeen update. Each of the single-column fields that follow works the
  // same way: acquire, bind the new value at index 1 and the key at index 2, execute, release.
  private final SharedSQLiteStatement __preparedStmtOfUpdateLastSeen;

  private final SharedSQLiteStatement __preparedStmtOfSetBlocked;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNickname;

  private final SharedSQLiteStatement __preparedStmtOfUpdateNotes;

  private final SharedSQLiteStatement __preparedStmtOfUpdateMuted;

  private final SharedSQLiteStatement __preparedStmtOfUpdateIsICE;

  private final SharedSQLiteStatement __preparedStmtOfUpdateContactShowcase;

  // Holds the one statement here that binds no arguments; it empties the whole contacts table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllContacts;

  // Builds every statement holder up front. Their SQL text is fixed, so the holders can be shared
  // by all later calls on this instance. Nothing runs against the database until a method is
  // called.
  public ContactDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds columns in the same order they are listed in the INSERT. If a column is added to or
    // reordered in the SQL, the bind indexes below must move with it, or values land in the wrong
    // columns.
    this.__insertionAdapterOfContactEntity = new EntityInsertionAdapter<ContactEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR REPLACE means a row that clashes with an existing one on a unique or primary key is
        // deleted and this row takes its place. So inserting a contact whose key already exists
        // overwrites it instead of failing.
        return "INSERT OR REPLACE INTO `contacts` (`publicKey`,`name`,`usernameSignature`,`dateAdded`,`lastSeen`,`verified`,`blocked`,`retentionDays`,`nickname`,`notes`,`muted`,`isICE`,`contactShowcase`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        // The first three text columns and the two long columns are bound without a null check.
        // This class treats those entity values as always present.
        statement.bindString(1, entity.getPublicKey());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getUsernameSignature());
        statement.bindLong(4, entity.getDateAdded());
        statement.bindLong(5, entity.getLastSeen());
        // Booleans are stored as integers 1 and 0. The readers below turn any nonzero value back
        // into true. The blocked = 0 and blocked = 1 filters in the queries rely on only 0 or 1
        // being written here.
        final int _tmp = entity.getVerified() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1 = entity.getBlocked() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        statement.bindLong(8, entity.getRetentionDays());
        // Nickname, notes and contactShowcase are the only nullable columns. A null must be bound
        // with bindNull because bindString does not take null. A contact with no nickname
        // therefore stores SQL NULL, not an empty string.
        if (entity.getNickname() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getNickname());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getNotes());
        }
        final int _tmp_2 = entity.getMuted() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.isICE() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        // contactShowcase is the thirteenth and last placeholder, matching the last column named
        // in the INSERT list.
        if (entity.getContactShowcase() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getContactShowcase());
        }
      }
    };
    // The handle method runs this DELETE for the given entity. A key that matches no row changes
    // nothing and raises no error.
    this.__deletionAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Matches on publicKey alone, so two entities with the same key but different other fields
        // delete the same row.
        return "DELETE FROM `contacts` WHERE `publicKey` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        // Only the key is bound. The other values held by the entity passed to deleteContact play
        // no part.
        statement.bindString(1, entity.getPublicKey());
      }
    };
    // Same thirteen bindings as the insert adapter, plus a fourteenth for the WHERE clause. The
    // SET indexes must stay in step with the column order in the UPDATE text.
    this.__updateAdapterOfContactEntity = new EntityDeletionOrUpdateAdapter<ContactEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // OR ABORT makes a constraint violation undo this statement's changes and raise an error
        // instead of replacing rows. If no row has the key, nothing is updated and no new row is
        // created, unlike the insert.
        return "UPDATE OR ABORT `contacts` SET `publicKey` = ?,`name` = ?,`usernameSignature` = ?,`dateAdded` = ?,`lastSeen` = ?,`verified` = ?,`blocked` = ?,`retentionDays` = ?,`nickname` = ?,`notes` = ?,`muted` = ?,`isICE` = ?,`contactShowcase` = ? WHERE `publicKey` = ?";
      }

      // Indexes 1 to 13 fill the SET list in the same order and with the same null and boolean
      // handling as the insert binder.
      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ContactEntity entity) {
        statement.bindString(1, entity.getPublicKey());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getUsernameSignature());
        statement.bindLong(4, entity.getDateAdded());
        statement.bindLong(5, entity.getLastSeen());
        final int _tmp = entity.getVerified() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1 = entity.getBlocked() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        statement.bindLong(8, entity.getRetentionDays());
        if (entity.getNickname() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getNickname());
        }
        if (entity.getNotes() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getNotes());
        }
        final int _tmp_2 = entity.getMuted() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.isICE() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
        if (entity.getContactShowcase() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getContactShowcase());
        }
        // Binding the entity's own key again as the WHERE value means the SET publicKey always
        // writes the value it already had. To change a key, delete the old row and insert a new
        // one.
        statement.bindString(14, entity.getPublicKey());
      }
    };
    // Each of these holders keeps one compiled UPDATE that sets a single column for a given
    // publicKey. The methods bind fresh values on every use, so a value left over from an earlier
    // call is always replaced before execution.
    this.__preparedStmtOfUpdateLastSeen = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE contacts SET lastSeen = ? WHERE publicKey = ?";
        return _query;
      }
    };
    // Blocking changes which rows the blocked = 0 and blocked = 1 queries return. A change here
    // therefore moves a contact between the contact-list flows and the blocked-key flow.
    this.__preparedStmtOfSetBlocked = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE contacts SET blocked = ? WHERE publicKey = ?";
        return _query;
      }
    };
    // The nickname placeholder can receive NULL, which clears the nickname; see updateNickname.
    this.__preparedStmtOfUpdateNickname = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE contacts SET nickname = ? WHERE publicKey = ?";
        return _query;
      }
    };
    // Like the nickname statement, a null value binds SQL NULL and clears the stored notes.
    this.__preparedStmtOfUpdateNotes = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE contacts SET notes = ? WHERE publicKey = ?";
        return _query;
      }
    };
    // The muted flag feeds the muted count query, which counts only unblocked rows with muted = 1.
    this.__preparedStmtOfUpdateMuted = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE contacts SET muted = ? WHERE publicKey = ?";
        return _query;
      }
    };
    // The isICE flag selects rows for the three ICE queries, which also require blocked = 0.
    this.__preparedStmtOfUpdateIsICE = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE contacts SET isICE = ? WHERE publicKey = ?";
        return _query;
      }
    };
    // The showcase column accepts NULL, which clears any stored showcase text.
    this.__preparedStmtOfUpdateContactShowcase = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE contacts SET contactShowcase = ? WHERE publicKey = ?";
        return _query;
      }
    };
    // Has no WHERE clause and no placeholders. Every row is removed, blocked ones included.
    this.__preparedStmtOfDeleteAllContacts = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The table name is unquoted here, while the adapters quote it with backticks. SQLite
        // treats both forms as the same table.
        final String _query = "DELETE FROM contacts";
        return _query;
      }
    };
  }

  // Stores the contact through the insert-or-replace adapter, so calling it twice with the same
  // key leaves one row holding the second call's values. Suspends until the write is committed or
  // has failed.
  @Override
  public Object insertContact(final ContactEntity contact,
      final Continuation<? super Unit> $completion) {
    // The true flag asks Room to run the callable as a write on its transaction dispatcher, so the
    // suspend caller is not blocked on the database.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // A transaction is opened even for one statement. If insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the change back. Every
        // write method below keeps this same order.
        __db.beginTransaction();
        try {
          __insertionAdapterOfContactEntity.insert(contact);
          // Must come after the statement succeeds and before endTransaction. Without it,
          // endTransaction would discard the insert.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on success and on exception alike, so the transaction is always closed and the
          // database is not left inside it.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes the row with the contact's public key, using the delete adapter inside a transaction.
  // A missing row is not an error.
  @Override
  public Object deleteContact(final ContactEntity contact,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The handle method binds the key and runs the DELETE. The number of rows it reports is
          // ignored, and Unit is returned either way.
          __deletionAdapterOfContactEntity.handle(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Replaces every stored column of the existing row with the entity's values. If no row has that
  // key, the call completes without inserting anything; use insertContact to create rows.
  @Override
  public Object updateContact(final ContactEntity contact,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Any constraint failure raised through OR ABORT propagates out of call. The finally
          // block then ends the transaction without commit.
          __updateAdapterOfContactEntity.handle(contact);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes only the lastSeen column for one key, leaving the other columns untouched. Because
  // getAllContacts orders by lastSeen, raising it moves the contact to the front of that flow's
  // list.
  @Override
  public Object updateLastSeen(final String publicKey, final long timestamp,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquire hands out the shared compiled statement. It must be released after use so the
        // next call can take it, which is why release sits in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastSeen.acquire();
        int _argIndex = 1;
        // The timestamp fills the SET placeholder at index 1 and the key fills the WHERE
        // placeholder at index 2, matching their order in the SQL.
        _stmt.bindLong(_argIndex, timestamp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, publicKey);
        // Two nested try blocks give two clean-ups: the inner one ends the transaction, the outer
        // one returns the statement. Both run even when executeUpdateDelete throws.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of changed rows, which is not used. An
            // unknown key simply changes 0 rows.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Releasing the statement lets the next lastSeen update reuse it; its bound values are
          // overwritten on that next call.
          __preparedStmtOfUpdateLastSeen.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets or clears the blocked flag for one key. When set, the contact drops out of
  // getAllContacts, the ICE queries and the counts, and its key appears in
  // getBlockedContactKeysFlow.
  @Override
  public Object setBlocked(final String publicKey, final boolean blocked,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetBlocked.acquire();
        int _argIndex = 1;
        // Converts the flag to 1 or 0, the same encoding the entity adapters use. For example,
        // blocked true binds 1, which is what the blocked = 1 query matches.
        final int _tmp = blocked ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, publicKey);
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
          __preparedStmtOfSetBlocked.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes only the nickname column for one key. Passing null stores SQL NULL, which getContact
  // later reads back as a null nickname.
  @Override
  public Object updateNickname(final String publicKey, final String nickname,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNickname.acquire();
        int _argIndex = 1;
        // A null nickname goes through bindNull because bindString does not accept null. Any other
        // string, even an empty one, is stored as text.
        if (nickname == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, nickname);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, publicKey);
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
          __preparedStmtOfUpdateNickname.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes only the notes column for one key. A null argument clears it by storing SQL NULL.
  // Otherwise it follows the same acquire, bind, transaction, release sequence as updateNickname.
  @Override
  public Object updateNotes(final String publicKey, final String notes,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateNotes.acquire();
        int _argIndex = 1;
        // Picks bindNull or bindString so a null notes value is stored as SQL NULL, which the
        // readers map back to a null notes field.
        if (notes == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, notes);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, publicKey);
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
          __preparedStmtOfUpdateNotes.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets the muted flag for one key as 1 or 0. getMutedContactCount reflects the change on its
  // next call, as long as the contact is not blocked.
  @Override
  public Object updateMuted(final String publicKey, final boolean muted,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateMuted.acquire();
        int _argIndex = 1;
        // True binds 1 and false binds 0, matching the muted = 1 test in getMutedContactCount.
        final int _tmp = muted ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, publicKey);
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
          __preparedStmtOfUpdateMuted.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets the isICE flag for one key as 1 or 0. The ICE flows re-run on this table change, so
  // subscribers of getICEContacts and getICEContactCount get a new value.
  @Override
  public Object updateIsICE(final String publicKey, final boolean isICE,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIsICE.acquire();
        int _argIndex = 1;
        // Encodes the flag as 1 or 0 so the isICE = 1 filters can match it exactly.
        final int _tmp = isICE ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindString(_argIndex, publicKey);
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
          __preparedStmtOfUpdateIsICE.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes only the contactShowcase column for one key. A null showcase clears the column to SQL
  // NULL.
  @Override
  public Object updateContactShowcase(final String publicKey, final String showcase,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateContactShowcase.acquire();
        int _argIndex = 1;
        // Nullable like nickname and notes, so it uses bindNull when the value is absent.
        if (showcase == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, showcase);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, publicKey);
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
          __preparedStmtOfUpdateContactShowcase.release(_stmt);
        }
      }
    }, $completion);
  }

  // Empties the contacts table in one transaction. Every contacts flow then re-runs: list flows
  // emit empty lists, count flows emit 0, and getContactFlow emits null.
  @Override
  public Object deleteAllContacts(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // This statement has no placeholders, so nothing is bound between acquire and execute.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllContacts.acquire();
        try {
          __db.beginTransaction();
          try {
            // Deletes every row. The changed-row count it returns is ignored.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllContacts.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns a flow of all unblocked contacts, most recently seen first. It emits once on
  // collection and again after every committed change to the contacts table.
  @Override
  public Flow<List<ContactEntity>> getAllContacts() {
    // blocked = 0 leaves out blocked contacts, and DESC puts larger lastSeen values first. With
    // lastSeen values 100 and 200, the contact at 200 comes first.
    final String _sql = "SELECT * FROM contacts WHERE blocked = 0 ORDER BY lastSeen DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The false flag runs the read outside a transaction. The string array lists the tables whose
    // invalidation re-runs the callable; only contacts is named, so changes to other tables never
    // trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        // The same _statement is queried on every re-run, which is why it cannot be released in
        // this callable's finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Looks up column positions by name once per run instead of assuming an order. A missing
          // column throws here, before any row is read.
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsernameSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameSignature");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfRetentionDays = CursorUtil.getColumnIndexOrThrow(_cursor, "retentionDays");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfIsICE = CursorUtil.getColumnIndexOrThrow(_cursor, "isICE");
          final int _cursorIndexOfContactShowcase = CursorUtil.getColumnIndexOrThrow(_cursor, "contactShowcase");
          // Sizes the list to the row count up front. With no unblocked contacts the count is 0,
          // the loop never runs, and an empty list is emitted, never null.
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          // moveToNext starts before the first row, so this loop visits each row exactly once in
          // the order the ORDER BY produced.
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsernameSignature;
            _tmpUsernameSignature = _cursor.getString(_cursorIndexOfUsernameSignature);
            final long _tmpDateAdded;
            _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpVerified;
            final int _tmp;
            // Any nonzero integer reads as true, so a stored 1 becomes true and 0 becomes false.
            _tmp = _cursor.getInt(_cursorIndexOfVerified);
            _tmpVerified = _tmp != 0;
            final boolean _tmpBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_1 != 0;
            final int _tmpRetentionDays;
            _tmpRetentionDays = _cursor.getInt(_cursorIndexOfRetentionDays);
            final String _tmpNickname;
            // isNull is checked first so that a NULL column becomes a null field rather than
            // whatever getString would give. The same pattern covers notes and contactShowcase.
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final boolean _tmpMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp_2 != 0;
            final boolean _tmpIsICE;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsICE);
            _tmpIsICE = _tmp_3 != 0;
            final String _tmpContactShowcase;
            if (_cursor.isNull(_cursorIndexOfContactShowcase)) {
              _tmpContactShowcase = null;
            } else {
              _tmpContactShowcase = _cursor.getString(_cursorIndexOfContactShowcase);
            }
            // Constructor arguments follow the column order used by the adapters: key, name,
            // signature, dates, flags, retention, nickname, notes, muted, isICE, showcase.
            _item = new ContactEntity(_tmpPublicKey,_tmpName,_tmpUsernameSignature,_tmpDateAdded,_tmpLastSeen,_tmpVerified,_tmpBlocked,_tmpRetentionDays,_tmpNickname,_tmpNotes,_tmpMuted,_tmpIsICE,_tmpContactShowcase);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor after each run, success or not, while keeping the reusable query for
          // the next re-run.
          _cursor.close();
        }
      }

      // Returns the pooled query only when this callable is finalized, that is once the flow no
      // longer holds it. Releasing it earlier would hand it to other users while re-runs still
      // read from it.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot version of getAllContacts: same filter and ordering, but it suspends until a single
  // list is read and never emits again.
  @Override
  public Object getAllContactsSync(final Continuation<? super List<ContactEntity>> $completion) {
    final String _sql = "SELECT * FROM contacts WHERE blocked = 0 ORDER BY lastSeen DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // A fresh signal is created here and handed to CoroutinesRoom.execute along with the callable.
    // The cursor query below is opened without it.
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        // Runs the query exactly once. The cursor is closed and the pooled query is released
        // together in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsernameSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameSignature");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfRetentionDays = CursorUtil.getColumnIndexOrThrow(_cursor, "retentionDays");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfIsICE = CursorUtil.getColumnIndexOrThrow(_cursor, "isICE");
          final int _cursorIndexOfContactShowcase = CursorUtil.getColumnIndexOrThrow(_cursor, "contactShowcase");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsernameSignature;
            _tmpUsernameSignature = _cursor.getString(_cursorIndexOfUsernameSignature);
            final long _tmpDateAdded;
            _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVerified);
            _tmpVerified = _tmp != 0;
            final boolean _tmpBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_1 != 0;
            final int _tmpRetentionDays;
            _tmpRetentionDays = _cursor.getInt(_cursorIndexOfRetentionDays);
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final boolean _tmpMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp_2 != 0;
            final boolean _tmpIsICE;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsICE);
            _tmpIsICE = _tmp_3 != 0;
            final String _tmpContactShowcase;
            if (_cursor.isNull(_cursorIndexOfContactShowcase)) {
              _tmpContactShowcase = null;
            } else {
              _tmpContactShowcase = _cursor.getString(_cursorIndexOfContactShowcase);
            }
            _item = new ContactEntity(_tmpPublicKey,_tmpName,_tmpUsernameSignature,_tmpDateAdded,_tmpLastSeen,_tmpVerified,_tmpBlocked,_tmpRetentionDays,_tmpNickname,_tmpNotes,_tmpMuted,_tmpIsICE,_tmpContactShowcase);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor first, then releasing the query, frees both whether the read
          // succeeded or threw. This is safe because nothing queries this statement again.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one contact by public key, blocked or not. It returns the mapped entity, or null when
  // no row has that key.
  @Override
  public Object getContact(final String publicKey,
      final Continuation<? super ContactEntity> $completion) {
    final String _sql = "SELECT * FROM contacts WHERE publicKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // Binds the key at index 1 and supplies the cancellation signal
    _statement.bindString(1, publicKey);
    // Unlike the other one-shot reads, which build a CancellationSignal directly, this one gets
    // its signal from DBUtil.createCancellationSignal.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ContactEntity>() {
      @Override
      @Nullable
      public ContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsernameSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameSignature");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfRetentionDays = CursorUtil.getColumnIndexOrThrow(_cursor, "retentionDays");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfIsICE = CursorUtil.getColumnIndexOrThrow(_cursor, "isICE");
          final int _cursorIndexOfContactShowcase = CursorUtil.getColumnIndexOrThrow(_cursor, "contactShowcase");
          final ContactEntity _result;
          // Only the first row is read. Any further rows with the same key would be ignored, and
          // an empty cursor goes to the null branch.
          if (_cursor.moveToFirst()) {
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsernameSignature;
            _tmpUsernameSignature = _cursor.getString(_cursorIndexOfUsernameSignature);
            final long _tmpDateAdded;
            _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVerified);
            _tmpVerified = _tmp != 0;
            final boolean _tmpBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_1 != 0;
            final int _tmpRetentionDays;
            _tmpRetentionDays = _cursor.getInt(_cursorIndexOfRetentionDays);
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final boolean _tmpMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp_2 != 0;
            final boolean _tmpIsICE;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsICE);
            _tmpIsICE = _tmp_3 != 0;
            final String _tmpContactShowcase;
            if (_cursor.isNull(_cursorIndexOfContactShowcase)) {
              _tmpContactShowcase = null;
            } else {
              _tmpContactShowcase = _cursor.getString(_cursorIndexOfContactShowcase);
            }
            _result = new ContactEntity(_tmpPublicKey,_tmpName,_tmpUsernameSignature,_tmpDateAdded,_tmpLastSeen,_tmpVerified,_tmpBlocked,_tmpRetentionDays,_tmpNickname,_tmpNotes,_tmpMuted,_tmpIsICE,_tmpContactShowcase);
          } else {
            // An unknown key gives null rather than an exception, so callers must handle a missing
            // contact.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released here because the query ran once and is not reused.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Observes one contact by key. It emits the mapped entity, or null when the row does not exist,
  // and emits again after any change to the contacts table, including changes to other contacts'
  // rows.
  @Override
  public Flow<ContactEntity> getContactFlow(final String publicKey) {
    final String _sql = "SELECT * FROM contacts WHERE publicKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, publicKey);
    // Watching the whole contacts table means an edit to a different contact also re-runs this
    // query, which can re-emit an unchanged entity.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<ContactEntity>() {
      @Override
      @Nullable
      public ContactEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsernameSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameSignature");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfRetentionDays = CursorUtil.getColumnIndexOrThrow(_cursor, "retentionDays");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfIsICE = CursorUtil.getColumnIndexOrThrow(_cursor, "isICE");
          final int _cursorIndexOfContactShowcase = CursorUtil.getColumnIndexOrThrow(_cursor, "contactShowcase");
          final ContactEntity _result;
          // A deleted or never-stored key makes moveToFirst return false, so the flow emits null
          // for it.
          if (_cursor.moveToFirst()) {
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsernameSignature;
            _tmpUsernameSignature = _cursor.getString(_cursorIndexOfUsernameSignature);
            final long _tmpDateAdded;
            _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVerified);
            _tmpVerified = _tmp != 0;
            final boolean _tmpBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_1 != 0;
            final int _tmpRetentionDays;
            _tmpRetentionDays = _cursor.getInt(_cursorIndexOfRetentionDays);
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final boolean _tmpMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp_2 != 0;
            final boolean _tmpIsICE;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsICE);
            _tmpIsICE = _tmp_3 != 0;
            final String _tmpContactShowcase;
            if (_cursor.isNull(_cursorIndexOfContactShowcase)) {
              _tmpContactShowcase = null;
            } else {
              _tmpContactShowcase = _cursor.getString(_cursorIndexOfContactShowcase);
            }
            _result = new ContactEntity(_tmpPublicKey,_tmpName,_tmpUsernameSignature,_tmpDateAdded,_tmpLastSeen,_tmpVerified,_tmpBlocked,_tmpRetentionDays,_tmpNickname,_tmpNotes,_tmpMuted,_tmpIsICE,_tmpContactShowcase);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The key bound before the flow was built stays on the statement for every re-run. The
      // statement is released only here, when the callable is finalized.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Emits only the public keys of blocked contacts, reading a single column instead of whole
  // entities, and re-emits whenever the contacts table changes.
  @Override
  public Flow<List<String>> getBlockedContactKeysFlow() {
    // Matches exactly 1, the value written by setBlocked(true) and the adapters for a blocked
    // entity. There is no ORDER BY, so the query does not fix the order of the keys.
    final String _sql = "SELECT publicKey FROM contacts WHERE blocked = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // The projection has just one column, so index 0 is publicKey and no lookup by name is
            // needed.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released only at finalization because the same query serves every re-emission of this
      // flow.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Counts unblocked contacts once, returning an Integer through the continuation.
  @Override
  public Object getContactCount(final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM contacts WHERE blocked = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // SELECT COUNT(*) always yields one row, so moveToFirst normally succeeds. With three
          // unblocked contacts getInt(0) gives 3, and with none it gives 0.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // Fallback for a cursor with no rows, which yields the same 0 an empty table would.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          // The count query runs once, so it is released together with the cursor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Flows the list of contacts flagged as ICE that are not blocked, re-running after each change
  // to the contacts table.
  @Override
  public Flow<List<ContactEntity>> getICEContacts() {
    // Both conditions must hold. A contact with isICE = 1 that is blocked is left out. There is no
    // ORDER BY, so the query does not fix the list order.
    final String _sql = "SELECT * FROM contacts WHERE isICE = 1 AND blocked = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsernameSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameSignature");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfRetentionDays = CursorUtil.getColumnIndexOrThrow(_cursor, "retentionDays");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfIsICE = CursorUtil.getColumnIndexOrThrow(_cursor, "isICE");
          final int _cursorIndexOfContactShowcase = CursorUtil.getColumnIndexOrThrow(_cursor, "contactShowcase");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsernameSignature;
            _tmpUsernameSignature = _cursor.getString(_cursorIndexOfUsernameSignature);
            final long _tmpDateAdded;
            _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVerified);
            _tmpVerified = _tmp != 0;
            final boolean _tmpBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_1 != 0;
            final int _tmpRetentionDays;
            _tmpRetentionDays = _cursor.getInt(_cursorIndexOfRetentionDays);
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final boolean _tmpMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp_2 != 0;
            final boolean _tmpIsICE;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsICE);
            _tmpIsICE = _tmp_3 != 0;
            final String _tmpContactShowcase;
            if (_cursor.isNull(_cursorIndexOfContactShowcase)) {
              _tmpContactShowcase = null;
            } else {
              _tmpContactShowcase = _cursor.getString(_cursorIndexOfContactShowcase);
            }
            _item = new ContactEntity(_tmpPublicKey,_tmpName,_tmpUsernameSignature,_tmpDateAdded,_tmpLastSeen,_tmpVerified,_tmpBlocked,_tmpRetentionDays,_tmpNickname,_tmpNotes,_tmpMuted,_tmpIsICE,_tmpContactShowcase);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Keeps the query alive for re-runs and returns it to the pool only when the flow's callable
      // is finalized.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  // Flows the number of unblocked ICE contacts. It uses the same filter as getICEContacts, so the
  // two agree after each change to the table.
  @Override
  public Flow<Integer> getICEContactCount() {
    final String _sql = "SELECT COUNT(*) FROM contacts WHERE isICE = 1 AND blocked = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"contacts"}, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final Integer _result;
          // COUNT(*) always produces one row. For example, two ICE contacts of which one is
          // blocked emit 1.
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

  // One-shot read of unblocked ICE contacts with the same filter as getICEContacts. It suspends
  // until the list is built and does not observe later changes.
  @Override
  public Object getICEContactsSync(final Continuation<? super List<ContactEntity>> $completion) {
    final String _sql = "SELECT * FROM contacts WHERE isICE = 1 AND blocked = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = new CancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ContactEntity>>() {
      @Override
      @NonNull
      public List<ContactEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfPublicKey = CursorUtil.getColumnIndexOrThrow(_cursor, "publicKey");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfUsernameSignature = CursorUtil.getColumnIndexOrThrow(_cursor, "usernameSignature");
          final int _cursorIndexOfDateAdded = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAdded");
          final int _cursorIndexOfLastSeen = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSeen");
          final int _cursorIndexOfVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "verified");
          final int _cursorIndexOfBlocked = CursorUtil.getColumnIndexOrThrow(_cursor, "blocked");
          final int _cursorIndexOfRetentionDays = CursorUtil.getColumnIndexOrThrow(_cursor, "retentionDays");
          final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfMuted = CursorUtil.getColumnIndexOrThrow(_cursor, "muted");
          final int _cursorIndexOfIsICE = CursorUtil.getColumnIndexOrThrow(_cursor, "isICE");
          final int _cursorIndexOfContactShowcase = CursorUtil.getColumnIndexOrThrow(_cursor, "contactShowcase");
          final List<ContactEntity> _result = new ArrayList<ContactEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ContactEntity _item;
            final String _tmpPublicKey;
            _tmpPublicKey = _cursor.getString(_cursorIndexOfPublicKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpUsernameSignature;
            _tmpUsernameSignature = _cursor.getString(_cursorIndexOfUsernameSignature);
            final long _tmpDateAdded;
            _tmpDateAdded = _cursor.getLong(_cursorIndexOfDateAdded);
            final long _tmpLastSeen;
            _tmpLastSeen = _cursor.getLong(_cursorIndexOfLastSeen);
            final boolean _tmpVerified;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfVerified);
            _tmpVerified = _tmp != 0;
            final boolean _tmpBlocked;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfBlocked);
            _tmpBlocked = _tmp_1 != 0;
            final int _tmpRetentionDays;
            _tmpRetentionDays = _cursor.getInt(_cursorIndexOfRetentionDays);
            final String _tmpNickname;
            if (_cursor.isNull(_cursorIndexOfNickname)) {
              _tmpNickname = null;
            } else {
              _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
            }
            final String _tmpNotes;
            if (_cursor.isNull(_cursorIndexOfNotes)) {
              _tmpNotes = null;
            } else {
              _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            }
            final boolean _tmpMuted;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMuted);
            _tmpMuted = _tmp_2 != 0;
            final boolean _tmpIsICE;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsICE);
            _tmpIsICE = _tmp_3 != 0;
            final String _tmpContactShowcase;
            if (_cursor.isNull(_cursorIndexOfContactShowcase)) {
              _tmpContactShowcase = null;
            } else {
              _tmpContactShowcase = _cursor.getString(_cursorIndexOfContactShowcase);
            }
            _item = new ContactEntity(_tmpPublicKey,_tmpName,_tmpUsernameSignature,_tmpDateAdded,_tmpLastSeen,_tmpVerified,_tmpBlocked,_tmpRetentionDays,_tmpNickname,_tmpNotes,_tmpMuted,_tmpIsICE,_tmpContactShowcase);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Releases the query right after the single run, unlike the flow version, which waits
          // for finalization.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Counts contacts that are muted and not blocked, once per call.
  @Override
  public Object getMutedContactCount(final Continuation<? super Integer> $completion) {
    // A muted contact that is also blocked is not counted. For example, three muted contacts of
    // which one is blocked give 2.
    final String _sql = "SELECT COUNT(*) FROM contacts WHERE muted = 1 AND blocked = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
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

  // The empty list means the entity needs no custom type converters: every column maps straight to
  // a String, long, int or 0/1 boolean, as the bind and read code shows.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
