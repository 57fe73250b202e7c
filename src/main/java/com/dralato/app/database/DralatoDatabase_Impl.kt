/*
 * Defines the SQLite schema, version 16, for fourteen tables: contacts, direct messages, a relay
 * queue, an outbox, two rate-limit logs, group chats with their membership, message, ignore,
 * removal and re-addition tables, peer violation records and game sessions. createOpenHelper hands
 * Room a delegate that creates these tables on a fresh file and drops them on destructive
 * migration. The delegate also turns on foreign keys and starts invalidation tracking on each
 * open, and checks every table against its expected columns, keys and indices. The DAO objects are
 * built lazily from this database instance. clearAllTables deletes every row in one transaction,
 * then checkpoints the write-ahead log and compacts the file when it can.
 */
package com.dralato.app.database

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * The suppressions only silence warnings about unchecked casts and deprecated or
 * scheduled-for-removal Room APIs used below; they change nothing at run time.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class DralatoDatabase_Impl : DralatoDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to contactDao() still build
   * exactly one ContactDao_Impl, and a DAO nobody asks for is never built; the fields below follow
   * the same rule for their own DAO.
   */
  private val _contactDao: Lazy<ContactDao> = lazy {
    ContactDao_Impl(this)
  }

  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  private val _relayQueueDao: Lazy<RelayQueueDao> = lazy {
    RelayQueueDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _rateLimitDao: Lazy<RateLimitDao> = lazy {
    RateLimitDao_Impl(this)
  }

  private val _relayRateLimitDao: Lazy<RelayRateLimitDao> = lazy {
    RelayRateLimitDao_Impl(this)
  }

  private val _groupChatDao: Lazy<GroupChatDao> = lazy {
    GroupChatDao_Impl(this)
  }

  private val _peerViolationDao: Lazy<PeerViolationDao> = lazy {
    PeerViolationDao_Impl(this)
  }

  private val _gameDao: Lazy<GameDao> = lazy {
    GameDao_Impl(this)
  }

  /**
   * Room calls this once while building the database; the returned helper opens the file on first
   * access and runs the delegate callbacks below at that moment, not here.
   */
  public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
    // The number passed to the delegate is the schema version; opening a file stored at a lower
    // version sends Room through its migration path, and onValidateSchema then checks the result.
    // The two strings after the delegate are the identity hash and its legacy form, which are
    // compared with the row stored in room_master_table.
    val _openCallback: SupportSQLiteOpenHelper.Callback = RoomOpenHelper(config,
        object : RoomOpenHelper.Delegate(16) {
      // Runs only when the file has no schema yet, or right after dropAllTables during a
      // destructive migration; IF NOT EXISTS keeps a repeated call from failing on tables that are
      // already there.
      public override fun createAllTables(db: SupportSQLiteDatabase) {
        // Each boolean-like field (verified, blocked, muted, isICE) is an INTEGER NOT NULL, so it
        // always holds a value; nickname, notes and contactShowcase are the only nullable columns,
        // and the validator's notNull flags must match this exactly.
        db.execSQL("CREATE TABLE IF NOT EXISTS `contacts` (`publicKey` TEXT NOT NULL, `name` TEXT NOT NULL, `usernameSignature` TEXT NOT NULL, `dateAdded` INTEGER NOT NULL, `lastSeen` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `blocked` INTEGER NOT NULL, `retentionDays` INTEGER NOT NULL, `nickname` TEXT, `notes` TEXT, `muted` INTEGER NOT NULL, `isICE` INTEGER NOT NULL, `contactShowcase` TEXT, PRIMARY KEY(`publicKey`))")
        // ON DELETE CASCADE means deleting a contacts row also removes every message whose
        // contactPublicKey equals that publicKey, but SQLite enforces this only while the
        // connection has foreign_keys on, which onOpen sets.
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`messageId` TEXT NOT NULL, `contactPublicKey` TEXT NOT NULL, `direction` TEXT NOT NULL, `content` TEXT NOT NULL, `plaintextContent` TEXT, `timestamp` INTEGER NOT NULL, `sequenceNumber` INTEGER NOT NULL, `status` TEXT NOT NULL, `batchSequenceNumber` INTEGER, `isRead` INTEGER NOT NULL, `deliveryType` TEXT NOT NULL, `isEmergency` INTEGER NOT NULL, `receivedAt` INTEGER, `ttlHops` INTEGER, `messageType` TEXT, PRIMARY KEY(`messageId`), FOREIGN KEY(`contactPublicKey`) REFERENCES `contacts`(`publicKey`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexing the child key lets the cascade from contacts, and lookups by contact, find
        // matching messages without a full table scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_contactPublicKey` ON `messages` (`contactPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_timestamp` ON `messages` (`timestamp`)")
        // Every index created here must also be added to the matching index set in
        // onValidateSchema under the same name, uniqueness and column list, or the next open fails
        // validation.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_messageId` ON `messages` (`messageId`)")
        // relay_queue has no foreign key, so its rows do not depend on contacts and outlive
        // deletion of any contact; sentToPeerHandles is a NOT NULL text column, so an insert must
        // supply at least an empty value.
        db.execSQL("CREATE TABLE IF NOT EXISTS `relay_queue` (`messageId` TEXT NOT NULL, `senderPublicKey` TEXT NOT NULL, `recipientPublicKey` TEXT NOT NULL, `encryptedPayload` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `ttlHops` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `sizeBytes` INTEGER NOT NULL, `receivedAt` INTEGER NOT NULL, `lastAttemptAt` INTEGER, `attemptCount` INTEGER NOT NULL, `sentToPeerHandles` TEXT NOT NULL, `originalChunkHash` TEXT, `deliveryConfirmed` INTEGER NOT NULL, PRIMARY KEY(`messageId`))")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_relay_queue_messageId` ON `relay_queue` (`messageId`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_relay_queue_expiresAt` ON `relay_queue` (`expiresAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_relay_queue_recipientPublicKey` ON `relay_queue` (`recipientPublicKey`)")
        // AUTOINCREMENT makes SQLite hand out ids larger than any id ever used in this table, so
        // an id is not reused after its row is deleted; the same holds for rate_limits and
        // relay_rate_limits.
        db.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recipientPublicKey` TEXT NOT NULL, `content` TEXT NOT NULL, `sequenceNumber` INTEGER NOT NULL, `priority` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `scheduledSendAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `pendingMessageId` TEXT, `messageType` TEXT, `sentToPeerHandles` TEXT NOT NULL, `expiresAt` INTEGER NOT NULL, `adaptiveBatchInterval` INTEGER NOT NULL, `fastRetryCount` INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_recipientPublicKey` ON `outbox` (`recipientPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_scheduledSendAt` ON `outbox` (`scheduledSendAt`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_expiresAt` ON `outbox` (`expiresAt`)")
        // rate_limits keeps one row per recorded message, so counting rows for a sender and
        // recipient pair within a time range yields a rate.
        db.execSQL("CREATE TABLE IF NOT EXISTS `rate_limits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `senderPublicKey` TEXT NOT NULL, `recipientPublicKey` TEXT NOT NULL, `messageId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        // A two-column index serves filters on senderPublicKey alone or on senderPublicKey plus
        // recipientPublicKey, but not on recipientPublicKey alone, because SQLite uses a composite
        // index only through its leftmost columns.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_rate_limits_senderPublicKey_recipientPublicKey` ON `rate_limits` (`senderPublicKey`, `recipientPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_rate_limits_timestamp` ON `rate_limits` (`timestamp`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_rate_limits_messageId` ON `rate_limits` (`messageId`)")
        // Same shape as rate_limits without the recipient or message id, so counts here are per
        // sender only.
        db.execSQL("CREATE TABLE IF NOT EXISTS `relay_rate_limits` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `senderPublicKey` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_relay_rate_limits_senderPublicKey` ON `relay_rate_limits` (`senderPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_relay_rate_limits_timestamp` ON `relay_rate_limits` (`timestamp`)")
        // group_chats is the parent of group_memberships, group_messages, ignored_group_members,
        // group_member_removals and group_member_readditions; deleting a group row cascades to all
        // five while foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_chats` (`groupPublicKey` TEXT NOT NULL, `groupName` TEXT NOT NULL, `groupPrivateKey` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `isCreator` INTEGER NOT NULL, `creatorPublicKey` TEXT NOT NULL, `muted` INTEGER NOT NULL, `expectedMemberCount` INTEGER NOT NULL, `lastCreatorMessageAt` INTEGER NOT NULL, `chainSeed` TEXT, `chainEpoch` INTEGER NOT NULL, `creatorHeartbeatEnabled` INTEGER NOT NULL, PRIMARY KEY(`groupPublicKey`))")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_chats_groupPublicKey` ON `group_chats` (`groupPublicKey`)")
        // The composite primary key allows one membership row per member per group, so inserting
        // the same pair twice conflicts unless the insert uses a conflict strategy.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_memberships` (`groupPublicKey` TEXT NOT NULL, `memberPublicKey` TEXT NOT NULL, `memberDisplayName` TEXT, `addedAt` INTEGER NOT NULL, `isContact` INTEGER NOT NULL, PRIMARY KEY(`groupPublicKey`, `memberPublicKey`), FOREIGN KEY(`groupPublicKey`) REFERENCES `group_chats`(`groupPublicKey`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_memberships_groupPublicKey` ON `group_memberships` (`groupPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_memberships_memberPublicKey` ON `group_memberships` (`memberPublicKey`)")
        // Like messages, but the cascade comes from group_chats rather than contacts, so deleting
        // a contact leaves that sender's group messages in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_messages` (`messageId` TEXT NOT NULL, `groupPublicKey` TEXT NOT NULL, `senderPublicKey` TEXT NOT NULL, `encryptedContent` TEXT NOT NULL, `plaintextContent` TEXT, `timestamp` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `deliveryType` TEXT NOT NULL, `messageType` TEXT, `receivedAt` INTEGER, `ttlHops` INTEGER, PRIMARY KEY(`messageId`), FOREIGN KEY(`groupPublicKey`) REFERENCES `group_chats`(`groupPublicKey`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_groupPublicKey` ON `group_messages` (`groupPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_senderPublicKey` ON `group_messages` (`senderPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_messages_timestamp` ON `group_messages` (`timestamp`)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_group_messages_messageId` ON `group_messages` (`messageId`)")
        // One row per ignored member per group; the composite key makes ignoring the same member
        // twice in one group a conflict.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ignored_group_members` (`groupPublicKey` TEXT NOT NULL, `ignoredMemberPublicKey` TEXT NOT NULL, `ignoredAt` INTEGER NOT NULL, PRIMARY KEY(`groupPublicKey`, `ignoredMemberPublicKey`), FOREIGN KEY(`groupPublicKey`) REFERENCES `group_chats`(`groupPublicKey`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_ignored_group_members_groupPublicKey` ON `ignored_group_members` (`groupPublicKey`)")
        // Removals are keyed by removedMemberShortHash, not by a full public key, and the
        // composite key holds one removal per hash per group; the removalTimestamp index supports
        // range queries or pruning by time.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_member_removals` (`groupPublicKey` TEXT NOT NULL, `removedMemberShortHash` TEXT NOT NULL, `removalTimestamp` INTEGER NOT NULL, PRIMARY KEY(`groupPublicKey`, `removedMemberShortHash`), FOREIGN KEY(`groupPublicKey`) REFERENCES `group_chats`(`groupPublicKey`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_member_removals_groupPublicKey` ON `group_member_removals` (`groupPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_member_removals_removalTimestamp` ON `group_member_removals` (`removalTimestamp`)")
        // Mirrors group_member_removals for re-additions, with the same one-row-per-hash-per-group
        // rule and a timestamp index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `group_member_readditions` (`groupPublicKey` TEXT NOT NULL, `readdedMemberShortHash` TEXT NOT NULL, `readditionTimestamp` INTEGER NOT NULL, PRIMARY KEY(`groupPublicKey`, `readdedMemberShortHash`), FOREIGN KEY(`groupPublicKey`) REFERENCES `group_chats`(`groupPublicKey`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_member_readditions_groupPublicKey` ON `group_member_readditions` (`groupPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_group_member_readditions_readditionTimestamp` ON `group_member_readditions` (`readditionTimestamp`)")
        // peer_violations has only its primary key, no foreign key and no extra index, so a row
        // for a peer can exist whether or not that peer is a contact; penaltyExpiry is the only
        // nullable column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `peer_violations` (`peerPublicKey` TEXT NOT NULL, `violationPoints` INTEGER NOT NULL, `violationCount` INTEGER NOT NULL, `firstViolation` INTEGER NOT NULL, `lastViolation` INTEGER NOT NULL, `penaltyType` TEXT NOT NULL, `penaltyExpiry` INTEGER, PRIMARY KEY(`peerPublicKey`))")
        // Sessions are tied to a contact through opponentPublicKey, so deleting a contact deletes
        // its game sessions, and a session cannot be inserted for a key absent from contacts while
        // foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `game_sessions` (`sessionId` TEXT NOT NULL, `gameType` TEXT NOT NULL, `opponentPublicKey` TEXT NOT NULL, `isLocalPlayerChallenger` INTEGER NOT NULL, `gameState` TEXT NOT NULL, `status` TEXT NOT NULL, `result` TEXT, `currentTurn` TEXT NOT NULL, `moveCount` INTEGER NOT NULL, `lastMoveAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `lastSyncedMoveCount` INTEGER NOT NULL, PRIMARY KEY(`sessionId`), FOREIGN KEY(`opponentPublicKey`) REFERENCES `contacts`(`publicKey`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_game_sessions_opponentPublicKey` ON `game_sessions` (`opponentPublicKey`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_game_sessions_status` ON `game_sessions` (`status`)")
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_game_sessions_gameType` ON `game_sessions` (`gameType`)")
        // RoomOpenHelper reads the identity hash from this table on every open and compares it
        // with the expected hash passed to its constructor; if they differ, Room refuses to open
        // the database.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps the table at a single row, so running
        // createAllTables again after a destructive migration overwrites the stored hash instead
        // of adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7994783c9a7294729024b80cfd365cf0')")
      }

      // Room calls this only for destructive migration, when no migration path exists and fallback
      // is allowed; room_master_table is not dropped here because createAllTables rewrites its row
      // right after.
      public override fun dropAllTables(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TABLE IF EXISTS `contacts`")
        db.execSQL("DROP TABLE IF EXISTS `messages`")
        db.execSQL("DROP TABLE IF EXISTS `relay_queue`")
        db.execSQL("DROP TABLE IF EXISTS `outbox`")
        db.execSQL("DROP TABLE IF EXISTS `rate_limits`")
        db.execSQL("DROP TABLE IF EXISTS `relay_rate_limits`")
        db.execSQL("DROP TABLE IF EXISTS `group_chats`")
        db.execSQL("DROP TABLE IF EXISTS `group_memberships`")
        db.execSQL("DROP TABLE IF EXISTS `group_messages`")
        db.execSQL("DROP TABLE IF EXISTS `ignored_group_members`")
        db.execSQL("DROP TABLE IF EXISTS `group_member_removals`")
        db.execSQL("DROP TABLE IF EXISTS `group_member_readditions`")
        db.execSQL("DROP TABLE IF EXISTS `peer_violations`")
        db.execSQL("DROP TABLE IF EXISTS `game_sessions`")
        // The callback list is read into a local once, so the null check and the loop use the same
        // reference.
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onDestructiveMigration(db)
          }
        }
      }

      // Runs after createAllTables on a brand-new database, so the callbacks see the empty tables
      // and can seed rows.
      public override fun onCreate(db: SupportSQLiteDatabase) {
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onCreate(db)
          }
        }
      }

      public override fun onOpen(db: SupportSQLiteDatabase) {
        // mDatabase must be set before the callbacks run, because RoomDatabase uses it for isOpen
        // checks and for work done inside the callbacks.
        mDatabase = db
        db.execSQL("PRAGMA foreign_keys = ON")
        // The tracker needs the open database to set up its bookkeeping, and this runs before the
        // onOpen callbacks so the tracker is ready before any of them touch the tables.
        internalInitInvalidationTracker(db)
        val _callbacks: List<RoomDatabase.Callback>? = mCallbacks
        if (_callbacks != null) {
          for (_callback: RoomDatabase.Callback in _callbacks) {
            _callback.onOpen(db)
          }
        }
      }

      // Runs before any migration step is applied, so the migrations do not run against FTS sync
      // triggers that Room had installed.
      public override fun onPreMigrate(db: SupportSQLiteDatabase) {
        dropFtsSyncTriggers(db)
      }

      // Nothing is needed after migrations, because onValidateSchema runs next and checks the
      // migrated tables.
      public override fun onPostMigrate(db: SupportSQLiteDatabase) {
      }

      // Builds the expected TableInfo for each table in the same order as createAllTables, reads
      // the live table and compares the two; the first mismatch returns a failure at once, so the
      // tables after it are not checked, and Room then refuses to open the database.
      public override fun onValidateSchema(db: SupportSQLiteDatabase):
          RoomOpenHelper.ValidationResult {
        // The map capacity equals the column count, 13 here; each Column takes name, declared
        // type, notNull, primary key position (0 means not part of the key) and default value, and
        // null means no DEFAULT clause is expected.
        val _columnsContacts: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(13)
        // Position 1 marks publicKey as the first and only primary key column, matching PRIMARY
        // KEY(`publicKey`) in createAllTables.
        _columnsContacts.put("publicKey", TableInfo.Column("publicKey", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("usernameSignature", TableInfo.Column("usernameSignature", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("dateAdded", TableInfo.Column("dateAdded", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("lastSeen", TableInfo.Column("lastSeen", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("verified", TableInfo.Column("verified", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("blocked", TableInfo.Column("blocked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("retentionDays", TableInfo.Column("retentionDays", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("nickname", TableInfo.Column("nickname", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("isICE", TableInfo.Column("isICE", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsContacts.put("contactShowcase", TableInfo.Column("contactShowcase", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the live contacts table must have no foreign keys and no named indices;
        // adding an index to createAllTables without adding it here makes equals fail on every
        // open.
        val _foreignKeysContacts: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesContacts: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoContacts: TableInfo = TableInfo("contacts", _columnsContacts, _foreignKeysContacts,
            _indicesContacts)
        val _existingContacts: TableInfo = TableInfo.read(db, "contacts")
        // The failure message shows both the expected and the found description, which is the
        // quickest way to see which column, key or index differs.
        if (!_infoContacts.equals(_existingContacts)) {
          return RoomOpenHelper.ValidationResult(false,
              "contacts(com.dralato.app.database.ContactEntity).\n Expected:\n${_infoContacts}\n Found:\n${_existingContacts}")
        }
        val _columnsMessages: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(15)
        _columnsMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("contactPublicKey", TableInfo.Column("contactPublicKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("plaintextContent", TableInfo.Column("plaintextContent", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("sequenceNumber", TableInfo.Column("sequenceNumber", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("batchSequenceNumber", TableInfo.Column("batchSequenceNumber",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("deliveryType", TableInfo.Column("deliveryType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("isEmergency", TableInfo.Column("isEmergency", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("ttlHops", TableInfo.Column("ttlHops", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("messageType", TableInfo.Column("messageType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // ForeignKey takes the parent table, the ON DELETE action, the ON UPDATE action, the child
        // columns and the parent columns, so CASCADE here is the delete rule and NO ACTION the
        // update rule, matching the messages DDL.
        val _foreignKeysMessages: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysMessages.add(TableInfo.ForeignKey("contacts", "CASCADE", "NO ACTION",
            listOf("contactPublicKey"), listOf("publicKey")))
        // Index takes the name, the unique flag, the columns and one sort order per column; the
        // names and the unique flags must match the CREATE INDEX statements exactly.
        val _indicesMessages: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        _indicesMessages.add(TableInfo.Index("index_messages_contactPublicKey", false,
            listOf("contactPublicKey"), listOf("ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_timestamp", false, listOf("timestamp"),
            listOf("ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_messageId", true, listOf("messageId"),
            listOf("ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
            _indicesMessages)
        val _existingMessages: TableInfo = TableInfo.read(db, "messages")
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenHelper.ValidationResult(false,
              "messages(com.dralato.app.database.MessageEntity).\n Expected:\n${_infoMessages}\n Found:\n${_existingMessages}")
        }
        val _columnsRelayQueue: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(14)
        _columnsRelayQueue.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("senderPublicKey", TableInfo.Column("senderPublicKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("recipientPublicKey", TableInfo.Column("recipientPublicKey", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("encryptedPayload", TableInfo.Column("encryptedPayload", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("ttlHops", TableInfo.Column("ttlHops", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("lastAttemptAt", TableInfo.Column("lastAttemptAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("sentToPeerHandles", TableInfo.Column("sentToPeerHandles", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("originalChunkHash", TableInfo.Column("originalChunkHash", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayQueue.put("deliveryConfirmed", TableInfo.Column("deliveryConfirmed", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRelayQueue: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // Three indices are expected: the unique one on messageId and plain ones on expiresAt and
        // recipientPublicKey, with no foreign key, matching the relay_queue DDL.
        val _indicesRelayQueue: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        _indicesRelayQueue.add(TableInfo.Index("index_relay_queue_messageId", true,
            listOf("messageId"), listOf("ASC")))
        _indicesRelayQueue.add(TableInfo.Index("index_relay_queue_expiresAt", false,
            listOf("expiresAt"), listOf("ASC")))
        _indicesRelayQueue.add(TableInfo.Index("index_relay_queue_recipientPublicKey", false,
            listOf("recipientPublicKey"), listOf("ASC")))
        val _infoRelayQueue: TableInfo = TableInfo("relay_queue", _columnsRelayQueue,
            _foreignKeysRelayQueue, _indicesRelayQueue)
        val _existingRelayQueue: TableInfo = TableInfo.read(db, "relay_queue")
        if (!_infoRelayQueue.equals(_existingRelayQueue)) {
          return RoomOpenHelper.ValidationResult(false,
              "relay_queue(com.dralato.app.database.RelayQueueEntity).\n Expected:\n${_infoRelayQueue}\n Found:\n${_existingRelayQueue}")
        }
        val _columnsOutbox: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(14)
        // For an AUTOINCREMENT INTEGER key the expected shape is just INTEGER, NOT NULL, primary
        // key position 1; the AUTOINCREMENT keyword itself is not part of what is compared here.
        _columnsOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("recipientPublicKey", TableInfo.Column("recipientPublicKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("sequenceNumber", TableInfo.Column("sequenceNumber", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("priority", TableInfo.Column("priority", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("scheduledSendAt", TableInfo.Column("scheduledSendAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("pendingMessageId", TableInfo.Column("pendingMessageId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("messageType", TableInfo.Column("messageType", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("sentToPeerHandles", TableInfo.Column("sentToPeerHandles", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("adaptiveBatchInterval", TableInfo.Column("adaptiveBatchInterval",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("fastRetryCount", TableInfo.Column("fastRetryCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesOutbox: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        _indicesOutbox.add(TableInfo.Index("index_outbox_recipientPublicKey", false,
            listOf("recipientPublicKey"), listOf("ASC")))
        _indicesOutbox.add(TableInfo.Index("index_outbox_scheduledSendAt", false,
            listOf("scheduledSendAt"), listOf("ASC")))
        _indicesOutbox.add(TableInfo.Index("index_outbox_expiresAt", false, listOf("expiresAt"),
            listOf("ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox,
            _indicesOutbox)
        val _existingOutbox: TableInfo = TableInfo.read(db, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenHelper.ValidationResult(false,
              "outbox(com.dralato.app.database.OutboxEntity).\n Expected:\n${_infoOutbox}\n Found:\n${_existingOutbox}")
        }
        val _columnsRateLimits: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(5)
        _columnsRateLimits.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRateLimits.put("senderPublicKey", TableInfo.Column("senderPublicKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateLimits.put("recipientPublicKey", TableInfo.Column("recipientPublicKey", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRateLimits.put("messageId", TableInfo.Column("messageId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRateLimits.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRateLimits: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        val _indicesRateLimits: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        // A composite index lists its columns in key order with one order entry each, so reversing
        // senderPublicKey and recipientPublicKey here or in the DDL would count as a mismatch.
        _indicesRateLimits.add(TableInfo.Index("index_rate_limits_senderPublicKey_recipientPublicKey",
            false, listOf("senderPublicKey", "recipientPublicKey"), listOf("ASC", "ASC")))
        _indicesRateLimits.add(TableInfo.Index("index_rate_limits_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        _indicesRateLimits.add(TableInfo.Index("index_rate_limits_messageId", false,
            listOf("messageId"), listOf("ASC")))
        val _infoRateLimits: TableInfo = TableInfo("rate_limits", _columnsRateLimits,
            _foreignKeysRateLimits, _indicesRateLimits)
        val _existingRateLimits: TableInfo = TableInfo.read(db, "rate_limits")
        if (!_infoRateLimits.equals(_existingRateLimits)) {
          return RoomOpenHelper.ValidationResult(false,
              "rate_limits(com.dralato.app.database.RateLimitEntity).\n Expected:\n${_infoRateLimits}\n Found:\n${_existingRateLimits}")
        }
        val _columnsRelayRateLimits: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(3)
        _columnsRelayRateLimits.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayRateLimits.put("senderPublicKey", TableInfo.Column("senderPublicKey", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRelayRateLimits.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRelayRateLimits: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        val _indicesRelayRateLimits: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        _indicesRelayRateLimits.add(TableInfo.Index("index_relay_rate_limits_senderPublicKey", false,
            listOf("senderPublicKey"), listOf("ASC")))
        _indicesRelayRateLimits.add(TableInfo.Index("index_relay_rate_limits_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoRelayRateLimits: TableInfo = TableInfo("relay_rate_limits",
            _columnsRelayRateLimits, _foreignKeysRelayRateLimits, _indicesRelayRateLimits)
        val _existingRelayRateLimits: TableInfo = TableInfo.read(db, "relay_rate_limits")
        if (!_infoRelayRateLimits.equals(_existingRelayRateLimits)) {
          return RoomOpenHelper.ValidationResult(false,
              "relay_rate_limits(com.dralato.app.database.RelayRateLimitEntity).\n Expected:\n${_infoRelayRateLimits}\n Found:\n${_existingRelayRateLimits}")
        }
        val _columnsGroupChats: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(12)
        _columnsGroupChats.put("groupPublicKey", TableInfo.Column("groupPublicKey", "TEXT", true, 1,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("groupPrivateKey", TableInfo.Column("groupPrivateKey", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("isCreator", TableInfo.Column("isCreator", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("creatorPublicKey", TableInfo.Column("creatorPublicKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("muted", TableInfo.Column("muted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("expectedMemberCount", TableInfo.Column("expectedMemberCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("lastCreatorMessageAt", TableInfo.Column("lastCreatorMessageAt",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("chainSeed", TableInfo.Column("chainSeed", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("chainEpoch", TableInfo.Column("chainEpoch", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupChats.put("creatorHeartbeatEnabled",
            TableInfo.Column("creatorHeartbeatEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupChats: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(0)
        // group_chats is expected to carry one unique index, on groupPublicKey, besides its
        // primary key.
        val _indicesGroupChats: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesGroupChats.add(TableInfo.Index("index_group_chats_groupPublicKey", true,
            listOf("groupPublicKey"), listOf("ASC")))
        val _infoGroupChats: TableInfo = TableInfo("group_chats", _columnsGroupChats,
            _foreignKeysGroupChats, _indicesGroupChats)
        val _existingGroupChats: TableInfo = TableInfo.read(db, "group_chats")
        if (!_infoGroupChats.equals(_existingGroupChats)) {
          return RoomOpenHelper.ValidationResult(false,
              "group_chats(com.dralato.app.database.GroupEntity).\n Expected:\n${_infoGroupChats}\n Found:\n${_existingGroupChats}")
        }
        val _columnsGroupMemberships: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(5)
        _columnsGroupMemberships.put("groupPublicKey", TableInfo.Column("groupPublicKey", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // Positions 1 and 2 follow the order of PRIMARY KEY(`groupPublicKey`, `memberPublicKey`);
        // for example, declaring the key as (memberPublicKey, groupPublicKey) would make the live
        // positions 2 and 1 and validation would fail.
        _columnsGroupMemberships.put("memberPublicKey", TableInfo.Column("memberPublicKey", "TEXT",
            true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberships.put("memberDisplayName", TableInfo.Column("memberDisplayName",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberships.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberships.put("isContact", TableInfo.Column("isContact", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMemberships: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(1)
        // Every group child table has this same foreign key back to group_chats with a delete
        // cascade, and each is checked separately below.
        _foreignKeysGroupMemberships.add(TableInfo.ForeignKey("group_chats", "CASCADE", "NO ACTION",
            listOf("groupPublicKey"), listOf("groupPublicKey")))
        val _indicesGroupMemberships: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        _indicesGroupMemberships.add(TableInfo.Index("index_group_memberships_groupPublicKey", false,
            listOf("groupPublicKey"), listOf("ASC")))
        _indicesGroupMemberships.add(TableInfo.Index("index_group_memberships_memberPublicKey",
            false, listOf("memberPublicKey"), listOf("ASC")))
        val _infoGroupMemberships: TableInfo = TableInfo("group_memberships",
            _columnsGroupMemberships, _foreignKeysGroupMemberships, _indicesGroupMemberships)
        val _existingGroupMemberships: TableInfo = TableInfo.read(db, "group_memberships")
        if (!_infoGroupMemberships.equals(_existingGroupMemberships)) {
          return RoomOpenHelper.ValidationResult(false,
              "group_memberships(com.dralato.app.database.GroupMembershipEntity).\n Expected:\n${_infoGroupMemberships}\n Found:\n${_existingGroupMemberships}")
        }
        val _columnsGroupMessages: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(11)
        _columnsGroupMessages.put("messageId", TableInfo.Column("messageId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("groupPublicKey", TableInfo.Column("groupPublicKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("senderPublicKey", TableInfo.Column("senderPublicKey", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("encryptedContent", TableInfo.Column("encryptedContent", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("plaintextContent", TableInfo.Column("plaintextContent", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("deliveryType", TableInfo.Column("deliveryType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("messageType", TableInfo.Column("messageType", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMessages.put("ttlHops", TableInfo.Column("ttlHops", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMessages: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysGroupMessages.add(TableInfo.ForeignKey("group_chats", "CASCADE", "NO ACTION",
            listOf("groupPublicKey"), listOf("groupPublicKey")))
        val _indicesGroupMessages: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(4)
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_groupPublicKey", false,
            listOf("groupPublicKey"), listOf("ASC")))
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_senderPublicKey", false,
            listOf("senderPublicKey"), listOf("ASC")))
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        _indicesGroupMessages.add(TableInfo.Index("index_group_messages_messageId", true,
            listOf("messageId"), listOf("ASC")))
        val _infoGroupMessages: TableInfo = TableInfo("group_messages", _columnsGroupMessages,
            _foreignKeysGroupMessages, _indicesGroupMessages)
        val _existingGroupMessages: TableInfo = TableInfo.read(db, "group_messages")
        if (!_infoGroupMessages.equals(_existingGroupMessages)) {
          return RoomOpenHelper.ValidationResult(false,
              "group_messages(com.dralato.app.database.GroupMessageEntity).\n Expected:\n${_infoGroupMessages}\n Found:\n${_existingGroupMessages}")
        }
        val _columnsIgnoredGroupMembers: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(3)
        _columnsIgnoredGroupMembers.put("groupPublicKey", TableInfo.Column("groupPublicKey", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // ignoredMemberPublicKey is the second key column, matching PRIMARY KEY(`groupPublicKey`,
        // `ignoredMemberPublicKey`).
        _columnsIgnoredGroupMembers.put("ignoredMemberPublicKey",
            TableInfo.Column("ignoredMemberPublicKey", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsIgnoredGroupMembers.put("ignoredAt", TableInfo.Column("ignoredAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysIgnoredGroupMembers: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysIgnoredGroupMembers.add(TableInfo.ForeignKey("group_chats", "CASCADE",
            "NO ACTION", listOf("groupPublicKey"), listOf("groupPublicKey")))
        val _indicesIgnoredGroupMembers: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(1)
        _indicesIgnoredGroupMembers.add(TableInfo.Index("index_ignored_group_members_groupPublicKey",
            false, listOf("groupPublicKey"), listOf("ASC")))
        val _infoIgnoredGroupMembers: TableInfo = TableInfo("ignored_group_members",
            _columnsIgnoredGroupMembers, _foreignKeysIgnoredGroupMembers,
            _indicesIgnoredGroupMembers)
        val _existingIgnoredGroupMembers: TableInfo = TableInfo.read(db, "ignored_group_members")
        if (!_infoIgnoredGroupMembers.equals(_existingIgnoredGroupMembers)) {
          return RoomOpenHelper.ValidationResult(false,
              "ignored_group_members(com.dralato.app.database.IgnoredGroupMemberEntity).\n Expected:\n${_infoIgnoredGroupMembers}\n Found:\n${_existingIgnoredGroupMembers}")
        }
        val _columnsGroupMemberRemovals: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(3)
        _columnsGroupMemberRemovals.put("groupPublicKey", TableInfo.Column("groupPublicKey", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // As in the ignore table, the hash is the second primary key column after groupPublicKey.
        _columnsGroupMemberRemovals.put("removedMemberShortHash",
            TableInfo.Column("removedMemberShortHash", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberRemovals.put("removalTimestamp", TableInfo.Column("removalTimestamp",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMemberRemovals: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysGroupMemberRemovals.add(TableInfo.ForeignKey("group_chats", "CASCADE",
            "NO ACTION", listOf("groupPublicKey"), listOf("groupPublicKey")))
        val _indicesGroupMemberRemovals: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        _indicesGroupMemberRemovals.add(TableInfo.Index("index_group_member_removals_groupPublicKey",
            false, listOf("groupPublicKey"), listOf("ASC")))
        _indicesGroupMemberRemovals.add(TableInfo.Index("index_group_member_removals_removalTimestamp",
            false, listOf("removalTimestamp"), listOf("ASC")))
        val _infoGroupMemberRemovals: TableInfo = TableInfo("group_member_removals",
            _columnsGroupMemberRemovals, _foreignKeysGroupMemberRemovals,
            _indicesGroupMemberRemovals)
        val _existingGroupMemberRemovals: TableInfo = TableInfo.read(db, "group_member_removals")
        if (!_infoGroupMemberRemovals.equals(_existingGroupMemberRemovals)) {
          return RoomOpenHelper.ValidationResult(false,
              "group_member_removals(com.dralato.app.database.GroupMemberRemovalEntity).\n Expected:\n${_infoGroupMemberRemovals}\n Found:\n${_existingGroupMemberRemovals}")
        }
        val _columnsGroupMemberReAdditions: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(3)
        _columnsGroupMemberReAdditions.put("groupPublicKey", TableInfo.Column("groupPublicKey",
            "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroupMemberReAdditions.put("readdedMemberShortHash",
            TableInfo.Column("readdedMemberShortHash", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        // The column name here and in the DDL must be spelled identically, since columns are
        // matched by name.
        _columnsGroupMemberReAdditions.put("readditionTimestamp", TableInfo.Column("readditionTimestamp",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroupMemberReAdditions: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysGroupMemberReAdditions.add(TableInfo.ForeignKey("group_chats", "CASCADE",
            "NO ACTION", listOf("groupPublicKey"), listOf("groupPublicKey")))
        val _indicesGroupMemberReAdditions: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(2)
        _indicesGroupMemberReAdditions.add(TableInfo.Index("index_group_member_readditions_groupPublicKey",
            false, listOf("groupPublicKey"), listOf("ASC")))
        _indicesGroupMemberReAdditions.add(TableInfo.Index("index_group_member_readditions_readditionTimestamp",
            false, listOf("readditionTimestamp"), listOf("ASC")))
        val _infoGroupMemberReAdditions: TableInfo = TableInfo("group_member_readditions",
            _columnsGroupMemberReAdditions, _foreignKeysGroupMemberReAdditions,
            _indicesGroupMemberReAdditions)
        // The failure message below names GroupMemberReAdditionEntity, but the table checked is
        // group_member_readditions.
        val _existingGroupMemberReAdditions: TableInfo = TableInfo.read(db,
            "group_member_readditions")
        if (!_infoGroupMemberReAdditions.equals(_existingGroupMemberReAdditions)) {
          return RoomOpenHelper.ValidationResult(false,
              "group_member_readditions(com.dralato.app.database.GroupMemberReAdditionEntity).\n Expected:\n${_infoGroupMemberReAdditions}\n Found:\n${_existingGroupMemberReAdditions}")
        }
        val _columnsPeerViolations: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(7)
        _columnsPeerViolations.put("peerPublicKey", TableInfo.Column("peerPublicKey", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerViolations.put("violationPoints", TableInfo.Column("violationPoints", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerViolations.put("violationCount", TableInfo.Column("violationCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerViolations.put("firstViolation", TableInfo.Column("firstViolation", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerViolations.put("lastViolation", TableInfo.Column("lastViolation", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerViolations.put("penaltyType", TableInfo.Column("penaltyType", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPeerViolations.put("penaltyExpiry", TableInfo.Column("penaltyExpiry", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPeerViolations: HashSet<TableInfo.ForeignKey> =
            HashSet<TableInfo.ForeignKey>(0)
        // Like contacts, peer_violations must have no foreign keys and no named indices for
        // validation to pass.
        val _indicesPeerViolations: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(0)
        val _infoPeerViolations: TableInfo = TableInfo("peer_violations", _columnsPeerViolations,
            _foreignKeysPeerViolations, _indicesPeerViolations)
        val _existingPeerViolations: TableInfo = TableInfo.read(db, "peer_violations")
        if (!_infoPeerViolations.equals(_existingPeerViolations)) {
          return RoomOpenHelper.ValidationResult(false,
              "peer_violations(com.dralato.app.database.PeerViolationEntity).\n Expected:\n${_infoPeerViolations}\n Found:\n${_existingPeerViolations}")
        }
        val _columnsGameSessions: HashMap<String, TableInfo.Column> = HashMap<String,
            TableInfo.Column>(13)
        _columnsGameSessions.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("gameType", TableInfo.Column("gameType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("opponentPublicKey", TableInfo.Column("opponentPublicKey", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("isLocalPlayerChallenger",
            TableInfo.Column("isLocalPlayerChallenger", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("gameState", TableInfo.Column("gameState", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("result", TableInfo.Column("result", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("currentTurn", TableInfo.Column("currentTurn", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("moveCount", TableInfo.Column("moveCount", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("lastMoveAt", TableInfo.Column("lastMoveAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGameSessions.put("lastSyncedMoveCount", TableInfo.Column("lastSyncedMoveCount",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // This is the only expected foreign key that points from a table other than messages to
        // contacts; it joins opponentPublicKey to publicKey.
        val _foreignKeysGameSessions: HashSet<TableInfo.ForeignKey> = HashSet<TableInfo.ForeignKey>(1)
        _foreignKeysGameSessions.add(TableInfo.ForeignKey("contacts", "CASCADE", "NO ACTION",
            listOf("opponentPublicKey"), listOf("publicKey")))
        val _indicesGameSessions: HashSet<TableInfo.Index> = HashSet<TableInfo.Index>(3)
        _indicesGameSessions.add(TableInfo.Index("index_game_sessions_opponentPublicKey", false,
            listOf("opponentPublicKey"), listOf("ASC")))
        _indicesGameSessions.add(TableInfo.Index("index_game_sessions_status", false,
            listOf("status"), listOf("ASC")))
        _indicesGameSessions.add(TableInfo.Index("index_game_sessions_gameType", false,
            listOf("gameType"), listOf("ASC")))
        val _infoGameSessions: TableInfo = TableInfo("game_sessions", _columnsGameSessions,
            _foreignKeysGameSessions, _indicesGameSessions)
        val _existingGameSessions: TableInfo = TableInfo.read(db, "game_sessions")
        if (!_infoGameSessions.equals(_existingGameSessions)) {
          return RoomOpenHelper.ValidationResult(false,
              "game_sessions(com.dralato.app.database.GameSessionEntity).\n Expected:\n${_infoGameSessions}\n Found:\n${_existingGameSessions}")
        }
        // Reached only when all fourteen tables compare equal; null means there is no failure
        // message.
        return RoomOpenHelper.ValidationResult(true, null)
      }
    }, "7994783c9a7294729024b80cfd365cf0", "cc1a4733d7a136836f8095935ed2a40f")
    // The configuration passes the context, the file name and the RoomOpenHelper callback; a null
    // name gives an in-memory database, as SupportSQLiteOpenHelper defines.
    val _sqliteConfig: SupportSQLiteOpenHelper.Configuration =
        SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build()
    // The factory comes from the database configuration, so whatever factory the builder was given
    // decides how the file is actually opened.
    val _helper: SupportSQLiteOpenHelper = config.sqliteOpenHelperFactory.create(_sqliteConfig)
    return _helper
  }

  /**
   * The tracker lets observers be told when one of the listed tables changes; a table missing from
   * this list would never trigger a notification.
   */
  public override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty, so no FTS content table or view maps onto another table here.
    val _shadowTablesMap: HashMap<String, String> = HashMap<String, String>(0)
    val _viewTables: HashMap<String, Set<String>> = HashMap<String, Set<String>>(0)
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "contacts", "messages",
        "relay_queue", "outbox", "rate_limits", "relay_rate_limits", "group_chats",
        "group_memberships", "group_messages", "ignored_group_members", "group_member_removals",
        "group_member_readditions", "peer_violations", "game_sessions")
  }

  /**
   * Deletes every row from all fourteen tables but keeps the schema and the identity hash, so the
   * next open does not recreate anything.
   */
  public override fun clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread()
    val _db: SupportSQLiteDatabase = super.openHelper.writableDatabase
    try {
      // The transaction makes the deletes all-or-nothing: if one throws, endTransaction in the
      // finally block rolls back the ones already done.
      super.beginTransaction()
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE")
      // With foreign keys on, this delete already cascades to messages and game_sessions, and
      // deleting group_chats later cascades to the five group tables, so those later DELETEs meet
      // empty tables and still run harmlessly.
      _db.execSQL("DELETE FROM `contacts`")
      _db.execSQL("DELETE FROM `messages`")
      _db.execSQL("DELETE FROM `relay_queue`")
      _db.execSQL("DELETE FROM `outbox`")
      _db.execSQL("DELETE FROM `rate_limits`")
      _db.execSQL("DELETE FROM `relay_rate_limits`")
      _db.execSQL("DELETE FROM `group_chats`")
      _db.execSQL("DELETE FROM `group_memberships`")
      _db.execSQL("DELETE FROM `group_messages`")
      _db.execSQL("DELETE FROM `ignored_group_members`")
      _db.execSQL("DELETE FROM `group_member_removals`")
      _db.execSQL("DELETE FROM `group_member_readditions`")
      _db.execSQL("DELETE FROM `peer_violations`")
      _db.execSQL("DELETE FROM `game_sessions`")
      super.setTransactionSuccessful()
    } finally {
      // Runs whether or not setTransactionSuccessful was reached, so a failed clear rolls back
      // instead of leaving the transaction open.
      super.endTransaction()
      _db.query("PRAGMA wal_checkpoint(FULL)").close()
      // VACUUM cannot run inside a transaction, which is why it sits after endTransaction. It is
      // skipped when the caller still holds an outer transaction open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM")
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation says it needs, so Room can
   * check them against the converters supplied when the database was built; the order of the puts
   * does not matter in a HashMap.
   */
  public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
    val _typeConvertersMap: HashMap<Class<*>, List<Class<*>>> = HashMap<Class<*>,
        List<Class<*>>>()
    _typeConvertersMap.put(ContactDao::class.java, ContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageDao::class.java, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RelayQueueDao::class.java, RelayQueueDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class.java, OutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroupChatDao::class.java, GroupChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RateLimitDao::class.java, RateLimitDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(RelayRateLimitDao::class.java,
        RelayRateLimitDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PeerViolationDao::class.java,
        PeerViolationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GameDao::class.java, GameDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so Room needs no auto-migration spec instances from the builder.
   */
  public override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: HashSet<Class<out AutoMigrationSpec>> =
        HashSet<Class<out AutoMigrationSpec>>()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are declared, so opening an older file needs Migration objects in the
   * configuration or a destructive fallback; without either, Room refuses to open it.
   */
  public override fun getAutoMigrations(autoMigrationSpecs: Map<Class<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the value of its lazy field, so repeated calls give the same DAO
   * instance for the life of this database object.
   */
  public override fun contactDao(): ContactDao = _contactDao.value

  public override fun messageDao(): MessageDao = _messageDao.value

  public override fun relayQueueDao(): RelayQueueDao = _relayQueueDao.value

  public override fun outboxDao(): OutboxDao = _outboxDao.value

  public override fun rateLimitDao(): RateLimitDao = _rateLimitDao.value

  public override fun relayRateLimitDao(): RelayRateLimitDao = _relayRateLimitDao.value

  public override fun groupChatDao(): GroupChatDao = _groupChatDao.value

  public override fun peerViolationDao(): PeerViolationDao = _peerViolationDao.value

  public override fun gameDao(): GameDao = _gameDao.value
}
