/*
 * Maps six group-chat tables (group_chats, group_memberships, group_messages,
 * ignored_group_members, group_member_removals, group_member_readditions) to entity objects for
 * GroupChatDao on top of Room. Writes go through per-entity insertion, deletion or update
 * adapters, or through shared fixed-SQL statements. Each write runs inside its own transaction via
 * CoroutinesRoom.execute, so the caller suspends and a failure rolls the write back. Reads either
 * run once and release their pooled query in a finally block, or become Flows that re-run whenever
 * a listed table changes and release the query in finalize. Relation reads load groups first, then
 * fill their member lists with a second IN query inside the same transaction. DeliveryType is
 * stored as its constant name through two private switch helpers.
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

import androidx.collection.ArrayMap;
import java.util.Set;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import androidx.room.util.CursorUtil;

import androidx.room.util.DBUtil;

import kotlinx.coroutines.flow.Flow;

import androidx.room.util.StringUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupChatDao_Impl implements GroupChatDao {
    // Shared database handle. Every adapter and statement below is built against it, and each
    // method opens and closes its own transaction on it, so no transaction spans two calls to this
    // class.
    private final RoomDatabase __db;
    // Each insertion adapter pairs an INSERT text with a bind routine that copies entity getters
    // into numbered placeholders. The placeholder numbers must follow the column order in that
    // adapter's SQL, or values land in the wrong columns.
    private final EntityInsertionAdapter<GroupEntity> __insertionAdapterOfGroupEntity;
    private final EntityInsertionAdapter<GroupMembershipEntity> __insertionAdapterOfGroupMembershipEntity;
    private final EntityInsertionAdapter<GroupMessageEntity> __insertionAdapterOfGroupMessageEntity;
    private final EntityInsertionAdapter<IgnoredGroupMemberEntity> __insertionAdapterOfIgnoredGroupMemberEntity;
    private final EntityInsertionAdapter<GroupMemberRemovalEntity> __insertionAdapterOfGroupMemberRemovalEntity;
    private final EntityInsertionAdapter<GroupMemberReAdditionEntity> __insertionAdapterOfGroupMemberReAdditionEntity;
    // Deletion adapters bind only the key columns of the passed entity, so every other field of
    // that object is ignored when a row is deleted.
    private final EntityDeletionOrUpdateAdapter<GroupEntity> __deletionAdapterOfGroupEntity;
    private final EntityDeletionOrUpdateAdapter<GroupMembershipEntity> __deletionAdapterOfGroupMembershipEntity;
    // Update adapters rewrite every column of the row matched by the entity's key, taking all new
    // values from the passed object.
    private final EntityDeletionOrUpdateAdapter<GroupEntity> __updateAdapterOfGroupEntity;
    private final EntityDeletionOrUpdateAdapter<GroupMessageEntity> __updateAdapterOfGroupMessageEntity;
    // Each shared statement holds fixed SQL for one write. Methods acquire it, bind arguments, run
    // it and release it, so the compiled statement can be reused by the next call.
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllGroups;
    private final SharedSQLiteStatement __preparedStmtOfDeleteGroupMessage;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllGroupMessages;
    private final SharedSQLiteStatement __preparedStmtOfUpdateGroupMuted;
    private final SharedSQLiteStatement __preparedStmtOfUpdateExpectedMemberCount;
    private final SharedSQLiteStatement __preparedStmtOfUpdateLastCreatorMessageAt;
    private final SharedSQLiteStatement __preparedStmtOfUpdateGroupHeartbeatEnabled;
    private final SharedSQLiteStatement __preparedStmtOfUpdateGroupChainKey;
    private final SharedSQLiteStatement __preparedStmtOfIncrementGroupChainEpoch;
    private final SharedSQLiteStatement __preparedStmtOfRemoveMember;
    private final SharedSQLiteStatement __preparedStmtOfUpdateMemberContactStatus;
    private final SharedSQLiteStatement __preparedStmtOfMarkMessageAsRead;
    private final SharedSQLiteStatement __preparedStmtOfUpdateDeliveryType;
    private final SharedSQLiteStatement __preparedStmtOfMarkAllMessagesAsRead;
    private final SharedSQLiteStatement __preparedStmtOfDeleteOldMessages;
    private final SharedSQLiteStatement __preparedStmtOfUpdateMessagePlaintext;
    private final SharedSQLiteStatement __preparedStmtOfRemoveIgnoredMember;
    private final SharedSQLiteStatement __preparedStmtOfRemoveMemberRemoval;
    private final SharedSQLiteStatement __preparedStmtOfCleanupOldReAdditions;

    // Builds every adapter and shared statement once per DAO instance. Each one only supplies its
    // SQL through createQuery; the statement is compiled against __db when it is first acquired,
    // not here.
    public GroupChatDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfGroupEntity = new EntityInsertionAdapter<GroupEntity>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE: when the new row conflicts with an existing one, SQLite drops
                // the old row and inserts this one. A second insertGroup for a row that conflicts
                // therefore leaves one row holding the second call's values, not a merge of both.
                return "INSERT OR REPLACE INTO `group_chats` (`groupPublicKey`,`groupName`,`groupPrivateKey`,`createdAt`,`isCreator`,`creatorPublicKey`,`muted`,`expectedMemberCount`,`lastCreatorMessageAt`,`chainSeed`,`chainEpoch`,`creatorHeartbeatEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupEntity value) {
                // Placeholder numbers follow the column list above, from 1 for groupPublicKey to
                // 12 for creatorHeartbeatEnabled. Columns bound with bindString and no null check
                // must not be null, because bindString on Android rejects a null value.
                statement.bindString(1, value.getGroupPublicKey());
                statement.bindString(2, value.getGroupName());
                statement.bindString(3, value.getGroupPrivateKey());
                statement.bindLong(4, value.getCreatedAt());
                // Booleans are stored as integers, true as 1 and false as 0. The readers below
                // turn any non-zero value back into true.
                statement.bindLong(5, value.isCreator() ? 1 : 0);
                statement.bindString(6, value.getCreatorPublicKey());
                statement.bindLong(7, value.getMuted() ? 1 : 0);
                // The int count is widened to long because SQLite integers are bound as 64-bit
                // values, so no value is lost.
                statement.bindLong(8, (long) value.getExpectedMemberCount());
                statement.bindLong(9, value.getLastCreatorMessageAt());
                // chainSeed is the only nullable column in this table, so it gets an explicit NULL
                // bind. A group without a seed stores NULL and reads back as null through the
                // isNull check in the readers.
                if (value.getChainSeed() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getChainSeed());
                }
                statement.bindLong(11, (long) value.getChainEpoch());
                // Same 1 or 0 encoding as isCreator and muted, written with an explicit widening
                // cast.
                statement.bindLong(12, (long) (value.getCreatorHeartbeatEnabled() ? 1 : 0));
            }
        };
        // Membership rows are deleted by the pair of group and member key. INSERT OR REPLACE lets
        // re-adding a member replace the display name, addedAt and isContact of a conflicting
        // existing row.
        this.__insertionAdapterOfGroupMembershipEntity = new EntityInsertionAdapter<GroupMembershipEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `group_memberships` (`groupPublicKey`,`memberPublicKey`,`memberDisplayName`,`addedAt`,`isContact`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMembershipEntity value) {
                statement.bindString(1, value.getGroupPublicKey());
                statement.bindString(2, value.getMemberPublicKey());
                // memberDisplayName may be absent. NULL is stored, and the readers map it back to
                // null through isNull.
                if (value.getMemberDisplayName() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getMemberDisplayName());
                }
                statement.bindLong(4, value.getAddedAt());
                statement.bindLong(5, value.isContact() ? 1 : 0);
            }
        };
        this.__insertionAdapterOfGroupMessageEntity = new EntityInsertionAdapter<GroupMessageEntity>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR IGNORE instead of REPLACE: a message that conflicts with a stored row
                // is skipped, not overwritten, so the stored copy keeps its plaintext, read flag
                // and delivery type. For a skipped row, insertAndReturnId yields -1 instead of a
                // row id.
                return "INSERT OR IGNORE INTO `group_messages` (`messageId`,`groupPublicKey`,`senderPublicKey`,`encryptedContent`,`plaintextContent`,`timestamp`,`isRead`,`deliveryType`,`messageType`,`receivedAt`,`ttlHops`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMessageEntity value) {
                statement.bindString(1, value.getMessageId());
                statement.bindString(2, value.getGroupPublicKey());
                statement.bindString(3, value.getSenderPublicKey());
                statement.bindString(4, value.getEncryptedContent());
                if (value.getPlaintextContent() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPlaintextContent());
                }
                statement.bindLong(6, value.getTimestamp());
                statement.bindLong(7, value.isRead() ? 1 : 0);
                // The enum is stored as its name text through __DeliveryType_enumToString. A null
                // delivery type fails in that switch before anything is written.
                statement.bindString(8, GroupChatDao_Impl.this.__DeliveryType_enumToString(value.getDeliveryType()));
                if (value.getMessageType() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getMessageType());
                }
                // receivedAt and ttlHops are boxed values. They are unboxed for bindLong only
                // after the null check, which avoids a NullPointerException for messages that lack
                // them.
                if (value.getReceivedAt() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, value.getReceivedAt());
                }
                if (value.getTtlHops() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, (long) value.getTtlHops());
                }
            }
        };
        // Ignored-member rows hold the group key, the ignored member's key and the ignoredAt time.
        // On a conflict the older row is replaced, so the newest ignoredAt wins.
        this.__insertionAdapterOfIgnoredGroupMemberEntity = new EntityInsertionAdapter<IgnoredGroupMemberEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ignored_group_members` (`groupPublicKey`,`ignoredMemberPublicKey`,`ignoredAt`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, IgnoredGroupMemberEntity value) {
                statement.bindString(1, value.getGroupPublicKey());
                statement.bindString(2, value.getIgnoredMemberPublicKey());
                statement.bindLong(3, value.getIgnoredAt());
            }
        };
        // Removal rows identify the member by removedMemberShortHash rather than a full member
        // key. removeMemberRemoval and isMemberRemoved look them up by the same group and
        // short-hash pair.
        this.__insertionAdapterOfGroupMemberRemovalEntity = new EntityInsertionAdapter<GroupMemberRemovalEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `group_member_removals` (`groupPublicKey`,`removedMemberShortHash`,`removalTimestamp`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMemberRemovalEntity value) {
                statement.bindString(1, value.getGroupPublicKey());
                statement.bindString(2, value.getRemovedMemberShortHash());
                statement.bindLong(3, value.getRemovalTimestamp());
            }
        };
        // Re-addition rows carry readditionTimestamp. getActiveReAdditions reads them after a
        // point in time, and cleanupOldReAdditions deletes them before one.
        this.__insertionAdapterOfGroupMemberReAdditionEntity = new EntityInsertionAdapter<GroupMemberReAdditionEntity>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `group_member_readditions` (`groupPublicKey`,`readdedMemberShortHash`,`readditionTimestamp`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMemberReAdditionEntity value) {
                statement.bindString(1, value.getGroupPublicKey());
                statement.bindString(2, value.getReaddedMemberShortHash());
                statement.bindLong(3, value.getReadditionTimestamp());
            }
        };
        // Deletes by groupPublicKey only. Deleting an entity that has no row affects nothing and
        // raises no error.
        this.__deletionAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `group_chats` WHERE `groupPublicKey` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupEntity value) {
                statement.bindString(1, value.getGroupPublicKey());
            }
        };
        // Matches both key columns, the same condition that removeMember's shared statement uses.
        // The difference is that removeMember takes raw keys instead of an entity.
        this.__deletionAdapterOfGroupMembershipEntity = new EntityDeletionOrUpdateAdapter<GroupMembershipEntity>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `group_memberships` WHERE `groupPublicKey` = ? AND `memberPublicKey` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMembershipEntity value) {
                statement.bindString(1, value.getGroupPublicKey());
                statement.bindString(2, value.getMemberPublicKey());
            }
        };
        this.__updateAdapterOfGroupEntity = new EntityDeletionOrUpdateAdapter<GroupEntity>(__db) {
            @Override
            public String createQuery() {
                // UPDATE OR ABORT: a constraint violation aborts this statement and throws, and
                // the surrounding transaction in updateGroup rolls back. Rows are matched by
                // groupPublicKey; if none match, nothing changes and no row is inserted.
                return "UPDATE OR ABORT `group_chats` SET `groupPublicKey` = ?,`groupName` = ?,`groupPrivateKey` = ?,`createdAt` = ?,`isCreator` = ?,`creatorPublicKey` = ?,`muted` = ?,`expectedMemberCount` = ?,`lastCreatorMessageAt` = ?,`chainSeed` = ?,`chainEpoch` = ?,`creatorHeartbeatEnabled` = ? WHERE `groupPublicKey` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupEntity value) {
                statement.bindString(1, value.getGroupPublicKey());
                statement.bindString(2, value.getGroupName());
                statement.bindString(3, value.getGroupPrivateKey());
                statement.bindLong(4, value.getCreatedAt());
                statement.bindLong(5, value.isCreator() ? 1 : 0);
                statement.bindString(6, value.getCreatorPublicKey());
                statement.bindLong(7, value.getMuted() ? 1 : 0);
                statement.bindLong(8, (long) value.getExpectedMemberCount());
                statement.bindLong(9, value.getLastCreatorMessageAt());
                if (value.getChainSeed() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, value.getChainSeed());
                }
                statement.bindLong(11, (long) value.getChainEpoch());
                statement.bindLong(12, (long) (value.getCreatorHeartbeatEnabled() ? 1 : 0));
                // Parameter 13 feeds the WHERE clause. Parameter 1 sets groupPublicKey to the same
                // value, so the key itself never changes through this adapter.
                statement.bindString(13, value.getGroupPublicKey());
            }
        };
        this.__updateAdapterOfGroupMessageEntity = new EntityDeletionOrUpdateAdapter<GroupMessageEntity>(__db) {
            @Override
            public String createQuery() {
                // Unlike the insert adapter, this overwrites an existing message row in full from
                // the passed object, including isRead, deliveryType and plaintextContent.
                return "UPDATE OR ABORT `group_messages` SET `messageId` = ?,`groupPublicKey` = ?,`senderPublicKey` = ?,`encryptedContent` = ?,`plaintextContent` = ?,`timestamp` = ?,`isRead` = ?,`deliveryType` = ?,`messageType` = ?,`receivedAt` = ?,`ttlHops` = ? WHERE `messageId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GroupMessageEntity value) {
                statement.bindString(1, value.getMessageId());
                statement.bindString(2, value.getGroupPublicKey());
                statement.bindString(3, value.getSenderPublicKey());
                statement.bindString(4, value.getEncryptedContent());
                if (value.getPlaintextContent() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, value.getPlaintextContent());
                }
                statement.bindLong(6, value.getTimestamp());
                statement.bindLong(7, value.isRead() ? 1 : 0);
                statement.bindString(8, GroupChatDao_Impl.this.__DeliveryType_enumToString(value.getDeliveryType()));
                if (value.getMessageType() == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, value.getMessageType());
                }
                if (value.getReceivedAt() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindLong(10, value.getReceivedAt());
                }
                if (value.getTtlHops() == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindLong(11, (long) value.getTtlHops());
                }
                // Parameter 12 is the WHERE messageId and matches parameter 1, so a message id
                // cannot be renamed through this update.
                statement.bindString(12, value.getMessageId());
            }
        };
        this.__preparedStmtOfDeleteAllGroups = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every row of group_chats in one statement. This SQL names no other
                // table.
                return "DELETE FROM group_chats";
            }
        };
        this.__preparedStmtOfDeleteGroupMessage = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes the rows carrying this messageId. An unknown id deletes nothing and
                // raises no error.
                return "DELETE FROM group_messages WHERE messageId = ?";
            }
        };
        this.__preparedStmtOfDeleteAllGroupMessages = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Clears group_messages for every group at once, not for a single group.
                return "DELETE FROM group_messages";
            }
        };
        this.__preparedStmtOfUpdateGroupMuted = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE group_chats SET muted = ? WHERE groupPublicKey = ?";
            }
        };
        this.__preparedStmtOfUpdateExpectedMemberCount = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE group_chats SET expectedMemberCount = ? WHERE groupPublicKey = ?";
            }
        };
        this.__preparedStmtOfUpdateLastCreatorMessageAt = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE group_chats SET lastCreatorMessageAt = ? WHERE groupPublicKey = ?";
            }
        };
        this.__preparedStmtOfUpdateGroupHeartbeatEnabled = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE group_chats SET creatorHeartbeatEnabled = ? WHERE groupPublicKey = ?";
            }
        };
        this.__preparedStmtOfUpdateGroupChainKey = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Seed and epoch are written in one UPDATE, so a reader never sees a new seed
                // paired with the old epoch for this group.
                return "UPDATE group_chats SET chainSeed = ?, chainEpoch = ? WHERE groupPublicKey = ?";
            }
        };
        this.__preparedStmtOfIncrementGroupChainEpoch = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // The increment runs inside SQLite, so no read-modify-write happens in Java. An
                // epoch of 4 becomes 5. An unknown group key updates no row.
                return "UPDATE group_chats SET chainEpoch = chainEpoch + 1 WHERE groupPublicKey = ?";
            }
        };
        this.__preparedStmtOfRemoveMember = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM group_memberships WHERE groupPublicKey = ? AND memberPublicKey = ?";
            }
        };
        this.__preparedStmtOfUpdateMemberContactStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Matches on memberPublicKey alone. The flag therefore changes in every group the
                // member belongs to, not in just one group.
                return "UPDATE group_memberships SET isContact = ? WHERE memberPublicKey = ?";
            }
        };
        this.__preparedStmtOfMarkMessageAsRead = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Sets isRead to the literal 1 and takes only the message id as an argument.
                return "UPDATE group_messages SET isRead = 1 WHERE messageId = ?";
            }
        };
        this.__preparedStmtOfUpdateDeliveryType = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE group_messages SET deliveryType = ? WHERE messageId = ?";
            }
        };
        this.__preparedStmtOfMarkAllMessagesAsRead = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Marks every message of one group as read, whether read already or not, so that
                // group's unread count becomes 0.
                return "UPDATE group_messages SET isRead = 1 WHERE groupPublicKey = ?";
            }
        };
        this.__preparedStmtOfDeleteOldMessages = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Strictly less than: with a cutoff of 1000, a message stamped 999 is deleted and
                // one stamped 1000 is kept. The condition covers every group.
                return "DELETE FROM group_messages WHERE timestamp < ?";
            }
        };
        this.__preparedStmtOfUpdateMessagePlaintext = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // plaintextContent may be set to NULL here, which empties the stored plaintext
                // while the encrypted content stays.
                return "UPDATE group_messages SET plaintextContent = ? WHERE messageId = ?";
            }
        };
        this.__preparedStmtOfRemoveIgnoredMember = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM ignored_group_members WHERE groupPublicKey = ? AND ignoredMemberPublicKey = ?";
            }
        };
        this.__preparedStmtOfRemoveMemberRemoval = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes one removal entry by group and short hash, the same pair isMemberRemoved
                // checks.
                return "DELETE FROM group_member_removals WHERE groupPublicKey = ? AND removedMemberShortHash = ?";
            }
        };
        this.__preparedStmtOfCleanupOldReAdditions = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Same strict cutoff rule as old-message deletion, applied to readditionTimestamp
                // across all groups.
                return "DELETE FROM group_member_readditions WHERE readditionTimestamp < ?";
            }
        };
    }

    // Returns Object because this is a suspend function seen from Java. CoroutinesRoom.execute
    // either returns the result at once or returns the coroutine suspension marker and resumes
    // continuation later. The true argument tells Room that the callable opens a transaction.
    @Override
    public Object insertGroup(final GroupEntity group, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Begin, mark successful, end: if insert throws, setTransactionSuccessful is
                // skipped, and endTransaction in the finally block rolls the insert back.
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__insertionAdapterOfGroupEntity.insert(group);
                    // Must come after the write and before endTransaction, which commits only when
                    // this flag was set.
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertMembership(final GroupMembershipEntity membership, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__insertionAdapterOfGroupMembershipEntity.insert(membership);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Returns the new row id as a Long. Because the SQL uses OR IGNORE, a message that conflicts
    // with a stored row produces no new row and the id is -1. Callers can test for -1 to spot a
    // message that is already stored.
    @Override
    public Object insertGroupMessage(final GroupMessageEntity message, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    Long rowId = GroupChatDao_Impl.this.__insertionAdapterOfGroupMessageEntity.insertAndReturnId(message);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return rowId;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Same transaction pattern as insertGroup, writing one row to ignored_group_members.
    @Override
    public Object insertIgnoredMember(final IgnoredGroupMemberEntity ignoredMember, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__insertionAdapterOfIgnoredGroupMemberEntity.insert(ignoredMember);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Same transaction pattern, writing one row to group_member_removals and replacing a
    // conflicting entry.
    @Override
    public Object insertMemberRemoval(final GroupMemberRemovalEntity removal, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__insertionAdapterOfGroupMemberRemovalEntity.insert(removal);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Same transaction pattern, writing one row to group_member_readditions.
    @Override
    public Object insertMemberReAddition(final GroupMemberReAdditionEntity readdition, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__insertionAdapterOfGroupMemberReAdditionEntity.insert(readdition);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Only the entity's groupPublicKey matters, so other fields of group may be stale. The delete
    // runs in its own transaction and rolls back on failure.
    @Override
    public Object deleteGroup(final GroupEntity group, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__deletionAdapterOfGroupEntity.handle(group);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Deletes by the entity's group and member keys. The display name and other fields are not
    // compared.
    @Override
    public Object deleteMembership(final GroupMembershipEntity membership, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__deletionAdapterOfGroupMembershipEntity.handle(membership);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Writes all twelve columns. A caller that wants to change one field must pass an entity
    // loaded with the current values of the rest, or use one of the single-column update methods
    // below.
    @Override
    public Object updateGroup(final GroupEntity group, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__updateAdapterOfGroupEntity.handle(group);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Rewrites the whole message row matched by messageId. A missing message is a no-op, not an
    // insert.
    @Override
    public Object updateGroupMessage(final GroupMessageEntity message, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    GroupChatDao_Impl.this.__updateAdapterOfGroupMessageEntity.handle(message);
                    GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Shared-statement pattern used by every fixed-SQL write below: acquire, bind, begin the
    // transaction, execute, mark it successful, end it, then release in the outer finally so the
    // statement returns to the pool even when execution fails.
    @Override
    public Object deleteAllGroups(Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // acquire hands out the shared compiled statement. A second caller that acquires
                // while it is still in use receives a separately compiled statement.
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfDeleteAllGroups.acquire();
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    // release must pair with acquire. Without it the shared statement stays marked
                    // as in use, and later callers compile a fresh statement every time.
                    GroupChatDao_Impl.this.__preparedStmtOfDeleteAllGroups.release(acquire);
                }
            }
        }, continuation);
    }

    // The id is bound before the transaction opens and stays on the statement until it is released
    // in the finally block.
    @Override
    public Object deleteGroupMessage(final String messageId, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfDeleteGroupMessage.acquire();
                acquire.bindString(1, messageId);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfDeleteGroupMessage.release(acquire);
                }
            }
        }, continuation);
    }

    // No arguments to bind. The statement runs as is inside its own transaction.
    @Override
    public Object deleteAllGroupMessages(Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfDeleteAllGroupMessages.acquire();
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfDeleteAllGroupMessages.release(acquire);
                }
            }
        }, continuation);
    }

    // Changes only the muted column and leaves the rest of the group row untouched. An unknown key
    // updates no row and raises no error.
    @Override
    public Object updateGroupMuted(final String groupPublicKey, final boolean muted, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateGroupMuted.acquire();
                // muted is encoded as 1 or 0, the same encoding the adapters use.
                acquire.bindLong(1, muted ? 1 : 0);
                acquire.bindString(2, groupPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateGroupMuted.release(acquire);
                }
            }
        }, continuation);
    }

    // Overwrites the stored count with count as given. No range check is made, so whatever int is
    // passed is stored.
    @Override
    public Object updateExpectedMemberCount(final String groupPublicKey, final int count, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateExpectedMemberCount.acquire();
                acquire.bindLong(1, (long) count);
                acquire.bindString(2, groupPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateExpectedMemberCount.release(acquire);
                }
            }
        }, continuation);
    }

    // Stores timestamp as given without comparing it to the current value, so a call with an older
    // timestamp replaces a newer one.
    @Override
    public Object updateLastCreatorMessageAt(final String groupPublicKey, final long timestamp, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateLastCreatorMessageAt.acquire();
                acquire.bindLong(1, timestamp);
                acquire.bindString(2, groupPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateLastCreatorMessageAt.release(acquire);
                }
            }
        }, continuation);
    }

    // Writes the heartbeat flag as 1 or 0 for one group and touches no other column.
    @Override
    public Object updateGroupHeartbeatEnabled(final String groupPublicKey, final boolean enabled, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateGroupHeartbeatEnabled.acquire();
                acquire.bindLong(1, enabled ? 1 : 0);
                acquire.bindString(2, groupPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateGroupHeartbeatEnabled.release(acquire);
                }
            }
        }, continuation);
    }

    // Sets seed and epoch explicitly in one statement. incrementGroupChainEpoch differs: it only
    // bumps the epoch and keeps the seed.
    @Override
    public Object updateGroupChainKey(final String groupPublicKey, final String chainSeed, final int chainEpoch, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateGroupChainKey.acquire();
                // A null seed binds NULL and clears the group's seed, and the epoch is still
                // written from chainEpoch.
                String seed = chainSeed;
                if (seed == null) {
                    acquire.bindNull(1);
                } else {
                    acquire.bindString(1, seed);
                }
                acquire.bindLong(2, (long) chainEpoch);
                acquire.bindString(3, groupPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateGroupChainKey.release(acquire);
                }
            }
        }, continuation);
    }

    // Returns nothing, so a caller that needs the new epoch must read the group again after this
    // call.
    @Override
    public Object incrementGroupChainEpoch(final String groupPublicKey, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfIncrementGroupChainEpoch.acquire();
                acquire.bindString(1, groupPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfIncrementGroupChainEpoch.release(acquire);
                }
            }
        }, continuation);
    }

    // Deletes by raw keys without loading an entity. A pair with no row is a no-op.
    @Override
    public Object removeMember(final String groupPublicKey, final String memberPublicKey, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfRemoveMember.acquire();
                acquire.bindString(1, groupPublicKey);
                acquire.bindString(2, memberPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfRemoveMember.release(acquire);
                }
            }
        }, continuation);
    }

    // Updates isContact on every membership row of this member, across all groups, inside one
    // transaction.
    @Override
    public Object updateMemberContactStatus(final String memberPublicKey, final boolean isContact, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateMemberContactStatus.acquire();
                acquire.bindLong(1, isContact ? 1 : 0);
                acquire.bindString(2, memberPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateMemberContactStatus.release(acquire);
                }
            }
        }, continuation);
    }

    // A message that is already read stays read. An unknown id updates nothing.
    @Override
    public Object markMessageAsRead(final String messageId, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfMarkMessageAsRead.acquire();
                acquire.bindString(1, messageId);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfMarkMessageAsRead.release(acquire);
                }
            }
        }, continuation);
    }

    // Stores the new delivery type for one message.
    @Override
    public Object updateDeliveryType(final String messageId, final DeliveryType deliveryType, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateDeliveryType.acquire();
                // The enum goes through the same name conversion as inserts, so stored values stay
                // among the three names that __DeliveryType_stringToEnum accepts when reading
                // back.
                acquire.bindString(1, GroupChatDao_Impl.this.__DeliveryType_enumToString(deliveryType));
                acquire.bindString(2, messageId);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateDeliveryType.release(acquire);
                }
            }
        }, continuation);
    }

    // Marks the whole group read in one statement rather than one message at a time.
    @Override
    public Object markAllMessagesAsRead(final String groupPublicKey, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfMarkAllMessagesAsRead.acquire();
                acquire.bindString(1, groupPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfMarkAllMessagesAsRead.release(acquire);
                }
            }
        }, continuation);
    }

    // Returns the number of deleted rows from executeUpdateDelete, boxed as an Integer. It is 0
    // when nothing is older than the cutoff. The cutoff applies to every group at once.
    @Override
    public Object deleteOldMessages(final long cutoffTimestamp, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfDeleteOldMessages.acquire();
                acquire.bindLong(1, cutoffTimestamp);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        // executeUpdateDelete reports how many rows the DELETE removed. That count
                        // is captured before the commit and then returned.
                        Integer deleted = Integer.valueOf(acquire.executeUpdateDelete());
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return deleted;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfDeleteOldMessages.release(acquire);
                }
            }
        }, continuation);
    }

    // Replaces a message's plaintext and leaves encryptedContent and the other columns as they
    // are.
    @Override
    public Object updateMessagePlaintext(final String messageId, final String plaintext, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfUpdateMessagePlaintext.acquire();
                // A null plaintext binds NULL, so the column becomes empty instead of the call
                // failing in bindString.
                String text = plaintext;
                if (text == null) {
                    acquire.bindNull(1);
                } else {
                    acquire.bindString(1, text);
                }
                acquire.bindString(2, messageId);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfUpdateMessagePlaintext.release(acquire);
                }
            }
        }, continuation);
    }

    // Deletes the pair's entry, after which isMemberIgnored for the same pair returns false.
    @Override
    public Object removeIgnoredMember(final String groupPublicKey, final String memberPublicKey, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfRemoveIgnoredMember.acquire();
                acquire.bindString(1, groupPublicKey);
                acquire.bindString(2, memberPublicKey);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfRemoveIgnoredMember.release(acquire);
                }
            }
        }, continuation);
    }

    // Deletes the entry for this group and short hash, after which isMemberRemoved for the pair
    // returns false and the entry no longer appears in getAllRemovals.
    @Override
    public Object removeMemberRemoval(final String groupPublicKey, final String shortHash, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfRemoveMemberRemoval.acquire();
                acquire.bindString(1, groupPublicKey);
                acquire.bindString(2, shortHash);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        acquire.executeUpdateDelete();
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfRemoveMemberRemoval.release(acquire);
                }
            }
        }, continuation);
    }

    // Returns how many re-additions were deleted. With a cutoff T, a row stamped exactly T is kept
    // here, and getActiveReAdditions with the same T also leaves it out, because that query needs
    // readditionTimestamp greater than T.
    @Override
    public Object cleanupOldReAdditions(final long cutoffTimestamp, Continuation continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                SupportSQLiteStatement acquire = GroupChatDao_Impl.this.__preparedStmtOfCleanupOldReAdditions.acquire();
                acquire.bindLong(1, cutoffTimestamp);
                try {
                    GroupChatDao_Impl.this.__db.beginTransaction();
                    try {
                        Integer deleted = Integer.valueOf(acquire.executeUpdateDelete());
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return deleted;
                    } finally {
                        GroupChatDao_Impl.this.__db.endTransaction();
                    }
                } finally {
                    GroupChatDao_Impl.this.__preparedStmtOfCleanupOldReAdditions.release(acquire);
                }
            }
        }, continuation);
    }

    // Flow that runs the query when collected and again whenever Room reports a write to
    // group_chats. Each emission is a fresh list, newest createdAt first.
    @Override
    public Flow getAllGroupsFlow() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats ORDER BY createdAt DESC", 0);
        // false means the read is not wrapped in a transaction. The string array names the tables
        // whose changes trigger a re-run.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"group_chats"}, new Callable<List<GroupEntity>>() {
            @Override
            public List<GroupEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    // Column positions are resolved by name on every run, so the constructor call
                    // below does not depend on the column order of SELECT *. A missing column
                    // makes getColumnIndexOrThrow throw IllegalArgumentException.
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                    int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                    int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                    int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                    int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                    int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                    int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                    int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                    int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                    int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                    // getCount presizes the list. An empty table gives an empty list, never null.
                    ArrayList<GroupEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Arguments are positional and follow the GroupEntity constructor order,
                        // the same order as the columns in the insert adapter. Integers become
                        // booleans by the rule that any non-zero value means true.
                        list.add(new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0));
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

            // The query is reused for every emission, so it is released only once the callable is collected.
            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // Same rows and order as getAllGroupsFlow, read once. The query is released in the finally
    // block as soon as the cursor closes, because it is not reused.
    @Override
    public Object getAllGroups(Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats ORDER BY createdAt DESC", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<GroupEntity>>() {
            @Override
            public List<GroupEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                    int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                    int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                    int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                    int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                    int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                    int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                    int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                    int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                    int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                    ArrayList<GroupEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0));
                    }
                    return list;
                } finally {
                    cursor.close();
                    // Returns the query object to Room's pool. It must not be touched after this
                    // point, which is why the release comes after the cursor is closed.
                    statement.release();
                }
            }
        }, continuation);
    }

    // Returns the row for the key, or null when none exists. Only the first row is read.
    @Override
    public Object getGroup(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats WHERE groupPublicKey = ?", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<GroupEntity>() {
            @Override
            public GroupEntity call() throws Exception {
                GroupEntity groupEntity;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                    int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                    int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                    int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                    int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                    int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                    int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                    int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                    int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                    int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                    // moveToFirst is false for an empty result, which leads to the null return
                    // instead of an exception.
                    if (cursor.moveToFirst()) {
                        groupEntity = new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0);
                    } else {
                        groupEntity = null;
                    }
                    return groupEntity;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Emits null while the group does not exist and a fresh entity after each write to
    // group_chats. Because invalidation is per table, a change to another group also triggers a
    // re-run and a re-emission.
    @Override
    public Flow getGroupFlow(String groupPublicKey) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats WHERE groupPublicKey = ?", 1);
        statement.bindString(1, groupPublicKey);
        // The key is bound once when the Flow is built. Every re-run reuses that binding, so one
        // Flow always tracks one group.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"group_chats"}, new Callable<GroupEntity>() {
            @Override
            public GroupEntity call() throws Exception {
                GroupEntity groupEntity;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                    int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                    int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                    int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                    int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                    int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                    int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                    int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                    int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                    int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                    if (cursor.moveToFirst()) {
                        groupEntity = new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0);
                    } else {
                        groupEntity = null;
                    }
                    return groupEntity;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // Lists a group's members in the order they were added, oldest addedAt first. The list
    // re-emits on any change to group_memberships.
    @Override
    public Flow getGroupMembersFlow(String groupPublicKey) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_memberships WHERE groupPublicKey = ? ORDER BY addedAt ASC", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"group_memberships"}, new Callable<List<GroupMembershipEntity>>() {
            @Override
            public List<GroupMembershipEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxMemberPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "memberPublicKey");
                    int idxMemberDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "memberDisplayName");
                    int idxAddedAt = CursorUtil.getColumnIndexOrThrow(cursor, "addedAt");
                    int idxIsContact = CursorUtil.getColumnIndexOrThrow(cursor, "isContact");
                    ArrayList<GroupMembershipEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Only memberDisplayName is checked with isNull. The other columns are
                        // read as stored and isContact becomes true for any non-zero value.
                        list.add(new GroupMembershipEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxMemberPublicKey), cursor.isNull(idxMemberDisplayName) ? null : cursor.getString(idxMemberDisplayName), cursor.getLong(idxAddedAt), cursor.getInt(idxIsContact) != 0));
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // One-shot variant of getGroupMembersFlow with the same filter and order. It returns an empty
    // list for an unknown group.
    @Override
    public Object getGroupMembers(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_memberships WHERE groupPublicKey = ? ORDER BY addedAt ASC", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<GroupMembershipEntity>>() {
            @Override
            public List<GroupMembershipEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxMemberPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "memberPublicKey");
                    int idxMemberDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "memberDisplayName");
                    int idxAddedAt = CursorUtil.getColumnIndexOrThrow(cursor, "addedAt");
                    int idxIsContact = CursorUtil.getColumnIndexOrThrow(cursor, "isContact");
                    ArrayList<GroupMembershipEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupMembershipEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxMemberPublicKey), cursor.isNull(idxMemberDisplayName) ? null : cursor.getString(idxMemberDisplayName), cursor.getLong(idxAddedAt), cursor.getInt(idxIsContact) != 0));
                    }
                    return list;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Returns the single membership row for the pair, or null when the member is not in the group.
    @Override
    public Object getMembership(String groupPublicKey, String memberPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_memberships WHERE groupPublicKey = ? AND memberPublicKey = ?", 2);
        statement.bindString(1, groupPublicKey);
        statement.bindString(2, memberPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<GroupMembershipEntity>() {
            @Override
            public GroupMembershipEntity call() throws Exception {
                GroupMembershipEntity membership;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxMemberPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "memberPublicKey");
                    int idxMemberDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "memberDisplayName");
                    int idxAddedAt = CursorUtil.getColumnIndexOrThrow(cursor, "addedAt");
                    int idxIsContact = CursorUtil.getColumnIndexOrThrow(cursor, "isContact");
                    if (cursor.moveToFirst()) {
                        membership = new GroupMembershipEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxMemberPublicKey), cursor.isNull(idxMemberDisplayName) ? null : cursor.getString(idxMemberDisplayName), cursor.getLong(idxAddedAt), cursor.getInt(idxIsContact) != 0);
                    } else {
                        membership = null;
                    }
                    return membership;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Returns the message with this id, or null when none is stored.
    @Override
    public Object getGroupMessage(String messageId, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_messages WHERE messageId = ?", 1);
        statement.bindString(1, messageId);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<GroupMessageEntity>() {
            @Override
            public GroupMessageEntity call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxSenderPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "senderPublicKey");
                    int idxEncryptedContent = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedContent");
                    int idxPlaintextContent = CursorUtil.getColumnIndexOrThrow(cursor, "plaintextContent");
                    int idxTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int idxIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int idxDeliveryType = CursorUtil.getColumnIndexOrThrow(cursor, "deliveryType");
                    int idxMessageType = CursorUtil.getColumnIndexOrThrow(cursor, "messageType");
                    int idxReceivedAt = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    int idxTtlHops = CursorUtil.getColumnIndexOrThrow(cursor, "ttlHops");
                    // Starts as null and stays null when the cursor is empty.
                    GroupMessageEntity message = null;
                    if (cursor.moveToFirst()) {
                        // The deliveryType text goes back through __DeliveryType_stringToEnum,
                        // which throws for any text other than the three enum names and so fails
                        // the whole read. receivedAt and ttlHops come back boxed, and null where
                        // NULL is stored.
                        message = new GroupMessageEntity(cursor.getString(idxMessageId), cursor.getString(idxGroupPublicKey), cursor.getString(idxSenderPublicKey), cursor.getString(idxEncryptedContent), cursor.isNull(idxPlaintextContent) ? null : cursor.getString(idxPlaintextContent), cursor.getLong(idxTimestamp), cursor.getInt(idxIsRead) != 0, GroupChatDao_Impl.this.__DeliveryType_stringToEnum(cursor.getString(idxDeliveryType)), cursor.isNull(idxMessageType) ? null : cursor.getString(idxMessageType), cursor.isNull(idxReceivedAt) ? null : Long.valueOf(cursor.getLong(idxReceivedAt)), cursor.isNull(idxTtlHops) ? null : Integer.valueOf(cursor.getInt(idxTtlHops)));
                    }
                    return message;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Flow of one group's most recent messages, newest first, re-run on any change to
    // group_messages.
    @Override
    public Flow getGroupMessages(String groupPublicKey, int limit) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM group_messages\n        WHERE groupPublicKey = ?\n        ORDER BY timestamp DESC\n        LIMIT ?\n    ", 2);
        statement.bindString(1, groupPublicKey);
        // The limit is bound as a parameter. With limit 50 and 80 stored messages, the 50 latest
        // are returned. SQLite treats a negative LIMIT as no limit, so -1 returns all of the
        // group's messages.
        statement.bindLong(2, (long) limit);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"group_messages"}, new Callable<List<GroupMessageEntity>>() {
            @Override
            public List<GroupMessageEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxSenderPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "senderPublicKey");
                    int idxEncryptedContent = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedContent");
                    int idxPlaintextContent = CursorUtil.getColumnIndexOrThrow(cursor, "plaintextContent");
                    int idxTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int idxIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int idxDeliveryType = CursorUtil.getColumnIndexOrThrow(cursor, "deliveryType");
                    int idxMessageType = CursorUtil.getColumnIndexOrThrow(cursor, "messageType");
                    int idxReceivedAt = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    int idxTtlHops = CursorUtil.getColumnIndexOrThrow(cursor, "ttlHops");
                    ArrayList<GroupMessageEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupMessageEntity(cursor.getString(idxMessageId), cursor.getString(idxGroupPublicKey), cursor.getString(idxSenderPublicKey), cursor.getString(idxEncryptedContent), cursor.isNull(idxPlaintextContent) ? null : cursor.getString(idxPlaintextContent), cursor.getLong(idxTimestamp), cursor.getInt(idxIsRead) != 0, GroupChatDao_Impl.this.__DeliveryType_stringToEnum(cursor.getString(idxDeliveryType)), cursor.isNull(idxMessageType) ? null : cursor.getString(idxMessageType), cursor.isNull(idxReceivedAt) ? null : Long.valueOf(cursor.getLong(idxReceivedAt)), cursor.isNull(idxTtlHops) ? null : Integer.valueOf(cursor.getInt(idxTtlHops))));
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // Returns the newest message of the group whose messageType is 'GROUP-MESSAGE' or NULL. Rows
    // with any other messageType are passed over even when newer. Returns null when no row
    // matches.
    @Override
    public Object getLastGroupMessage(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM group_messages\n        WHERE groupPublicKey = ?\n        AND (messageType = 'GROUP-MESSAGE' OR messageType IS NULL)\n        ORDER BY timestamp DESC\n        LIMIT 1\n    ", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<GroupMessageEntity>() {
            @Override
            public GroupMessageEntity call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxSenderPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "senderPublicKey");
                    int idxEncryptedContent = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedContent");
                    int idxPlaintextContent = CursorUtil.getColumnIndexOrThrow(cursor, "plaintextContent");
                    int idxTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int idxIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int idxDeliveryType = CursorUtil.getColumnIndexOrThrow(cursor, "deliveryType");
                    int idxMessageType = CursorUtil.getColumnIndexOrThrow(cursor, "messageType");
                    int idxReceivedAt = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    int idxTtlHops = CursorUtil.getColumnIndexOrThrow(cursor, "ttlHops");
                    GroupMessageEntity message = null;
                    if (cursor.moveToFirst()) {
                        message = new GroupMessageEntity(cursor.getString(idxMessageId), cursor.getString(idxGroupPublicKey), cursor.getString(idxSenderPublicKey), cursor.getString(idxEncryptedContent), cursor.isNull(idxPlaintextContent) ? null : cursor.getString(idxPlaintextContent), cursor.getLong(idxTimestamp), cursor.getInt(idxIsRead) != 0, GroupChatDao_Impl.this.__DeliveryType_stringToEnum(cursor.getString(idxDeliveryType)), cursor.isNull(idxMessageType) ? null : cursor.getString(idxMessageType), cursor.isNull(idxReceivedAt) ? null : Long.valueOf(cursor.getLong(idxReceivedAt)), cursor.isNull(idxTtlHops) ? null : Integer.valueOf(cursor.getInt(idxTtlHops)));
                    }
                    return message;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Flow version of getLastGroupMessage. It re-runs on every write to group_messages, including
    // writes for other groups, and emits null while nothing matches.
    @Override
    public Flow getLastGroupMessageFlow(String groupPublicKey) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM group_messages\n        WHERE groupPublicKey = ?\n        AND (messageType = 'GROUP-MESSAGE' OR messageType IS NULL)\n        ORDER BY timestamp DESC\n        LIMIT 1\n    ", 1);
        statement.bindString(1, groupPublicKey);
        // Watches only group_messages, because this query reads no other table.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"group_messages"}, new Callable<GroupMessageEntity>() {
            @Override
            public GroupMessageEntity call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxSenderPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "senderPublicKey");
                    int idxEncryptedContent = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedContent");
                    int idxPlaintextContent = CursorUtil.getColumnIndexOrThrow(cursor, "plaintextContent");
                    int idxTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int idxIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int idxDeliveryType = CursorUtil.getColumnIndexOrThrow(cursor, "deliveryType");
                    int idxMessageType = CursorUtil.getColumnIndexOrThrow(cursor, "messageType");
                    int idxReceivedAt = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    int idxTtlHops = CursorUtil.getColumnIndexOrThrow(cursor, "ttlHops");
                    GroupMessageEntity message = null;
                    if (cursor.moveToFirst()) {
                        message = new GroupMessageEntity(cursor.getString(idxMessageId), cursor.getString(idxGroupPublicKey), cursor.getString(idxSenderPublicKey), cursor.getString(idxEncryptedContent), cursor.isNull(idxPlaintextContent) ? null : cursor.getString(idxPlaintextContent), cursor.getLong(idxTimestamp), cursor.getInt(idxIsRead) != 0, GroupChatDao_Impl.this.__DeliveryType_stringToEnum(cursor.getString(idxDeliveryType)), cursor.isNull(idxMessageType) ? null : cursor.getString(idxMessageType), cursor.isNull(idxReceivedAt) ? null : Long.valueOf(cursor.getLong(idxReceivedAt)), cursor.isNull(idxTtlHops) ? null : Integer.valueOf(cursor.getInt(idxTtlHops)));
                    }
                    return message;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // Loads every message of every group into one list, oldest first. Nothing limits the size, so
    // the list grows with the table.
    @Override
    public Object getAllGroupMessagesSync(Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_messages ORDER BY timestamp ASC", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<GroupMessageEntity>>() {
            @Override
            public List<GroupMessageEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxSenderPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "senderPublicKey");
                    int idxEncryptedContent = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedContent");
                    int idxPlaintextContent = CursorUtil.getColumnIndexOrThrow(cursor, "plaintextContent");
                    int idxTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int idxIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int idxDeliveryType = CursorUtil.getColumnIndexOrThrow(cursor, "deliveryType");
                    int idxMessageType = CursorUtil.getColumnIndexOrThrow(cursor, "messageType");
                    int idxReceivedAt = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    int idxTtlHops = CursorUtil.getColumnIndexOrThrow(cursor, "ttlHops");
                    ArrayList<GroupMessageEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupMessageEntity(cursor.getString(idxMessageId), cursor.getString(idxGroupPublicKey), cursor.getString(idxSenderPublicKey), cursor.getString(idxEncryptedContent), cursor.isNull(idxPlaintextContent) ? null : cursor.getString(idxPlaintextContent), cursor.getLong(idxTimestamp), cursor.getInt(idxIsRead) != 0, GroupChatDao_Impl.this.__DeliveryType_stringToEnum(cursor.getString(idxDeliveryType)), cursor.isNull(idxMessageType) ? null : cursor.getString(idxMessageType), cursor.isNull(idxReceivedAt) ? null : Long.valueOf(cursor.getLong(idxReceivedAt)), cursor.isNull(idxTtlHops) ? null : Integer.valueOf(cursor.getInt(idxTtlHops))));
                    }
                    return list;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Counts the group's messages whose isRead is 0.
    @Override
    public Object getUnreadCount(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM group_messages WHERE groupPublicKey = ? AND isRead = 0", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer count;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    // COUNT(*) always yields exactly one row, so the else branch only covers an
                    // empty cursor. With three unread rows the result is 3.
                    if (cursor.moveToFirst()) {
                        count = Integer.valueOf(cursor.getInt(0));
                    } else {
                        count = 0;
                    }
                    return count;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Flow of the unread count for one group. It re-emits after any write to group_messages,
    // including markAllMessagesAsRead.
    @Override
    public Flow getUnreadCountFlow(String groupPublicKey) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM group_messages WHERE groupPublicKey = ? AND isRead = 0", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"group_messages"}, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer count;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    if (cursor.moveToFirst()) {
                        count = Integer.valueOf(cursor.getInt(0));
                    } else {
                        count = 0;
                    }
                    return count;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // Unread count over all groups. Two groups with 2 and 5 unread messages give 7.
    @Override
    public Object getTotalUnreadCount(Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM group_messages WHERE isRead = 0", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer count;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    if (cursor.moveToFirst()) {
                        count = Integer.valueOf(cursor.getInt(0));
                    } else {
                        count = 0;
                    }
                    return count;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Removal entries of one group, newest removalTimestamp first.
    @Override
    public Object getAllRemovals(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_member_removals WHERE groupPublicKey = ? ORDER BY removalTimestamp DESC", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<GroupMemberRemovalEntity>>() {
            @Override
            public List<GroupMemberRemovalEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxRemovedMemberShortHash = CursorUtil.getColumnIndexOrThrow(cursor, "removedMemberShortHash");
                    int idxRemovalTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "removalTimestamp");
                    ArrayList<GroupMemberRemovalEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupMemberRemovalEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxRemovedMemberShortHash), cursor.getLong(idxRemovalTimestamp)));
                    }
                    return list;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getActiveRemovals(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_member_removals WHERE groupPublicKey = ? ORDER BY removalTimestamp DESC", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<GroupMemberRemovalEntity>>() {
            @Override
            public List<GroupMemberRemovalEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxRemovedMemberShortHash = CursorUtil.getColumnIndexOrThrow(cursor, "removedMemberShortHash");
                    int idxRemovalTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "removalTimestamp");
                    ArrayList<GroupMemberRemovalEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupMemberRemovalEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxRemovedMemberShortHash), cursor.getLong(idxRemovalTimestamp)));
                    }
                    return list;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Re-additions of the group stamped strictly after sinceTimestamp, newest first. With
    // sinceTimestamp 500, rows at 501 and later are returned and a row at 500 is not.
    @Override
    public Object getActiveReAdditions(String groupPublicKey, long sinceTimestamp, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_member_readditions WHERE groupPublicKey = ? AND readditionTimestamp > ? ORDER BY readditionTimestamp DESC", 2);
        statement.bindString(1, groupPublicKey);
        statement.bindLong(2, sinceTimestamp);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<GroupMemberReAdditionEntity>>() {
            @Override
            public List<GroupMemberReAdditionEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxReaddedMemberShortHash = CursorUtil.getColumnIndexOrThrow(cursor, "readdedMemberShortHash");
                    int idxReadditionTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "readditionTimestamp");
                    ArrayList<GroupMemberReAdditionEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupMemberReAdditionEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxReaddedMemberShortHash), cursor.getLong(idxReadditionTimestamp)));
                    }
                    return list;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object cleanupOldRemovals(Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT 0", 0);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Integer result;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    if (cursor.moveToFirst()) {
                        result = Integer.valueOf(cursor.getInt(0));
                    } else {
                        result = Integer.valueOf(0);
                    }
                    return result;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Ignored members of one group, most recently ignored first. The result is empty when none are
    // stored.
    @Override
    public Object getIgnoredMembers(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM ignored_group_members WHERE groupPublicKey = ? ORDER BY ignoredAt DESC", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<IgnoredGroupMemberEntity>>() {
            @Override
            public List<IgnoredGroupMemberEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxIgnoredMemberPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "ignoredMemberPublicKey");
                    int idxIgnoredAt = CursorUtil.getColumnIndexOrThrow(cursor, "ignoredAt");
                    ArrayList<IgnoredGroupMemberEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new IgnoredGroupMemberEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxIgnoredMemberPublicKey), cursor.getLong(idxIgnoredAt)));
                    }
                    return list;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Flow version of getIgnoredMembers. It re-emits after any write to ignored_group_members.
    @Override
    public Flow getIgnoredMembersFlow(String groupPublicKey) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM ignored_group_members WHERE groupPublicKey = ? ORDER BY ignoredAt DESC", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"ignored_group_members"}, new Callable<List<IgnoredGroupMemberEntity>>() {
            @Override
            public List<IgnoredGroupMemberEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxIgnoredMemberPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "ignoredMemberPublicKey");
                    int idxIgnoredAt = CursorUtil.getColumnIndexOrThrow(cursor, "ignoredAt");
                    ArrayList<IgnoredGroupMemberEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new IgnoredGroupMemberEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxIgnoredMemberPublicKey), cursor.getLong(idxIgnoredAt)));
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    @Override
    public Object isMemberIgnored(String groupPublicKey, String memberPublicKey, Continuation continuation) {
        // SQLite evaluates COUNT(*) > 0 to 1 or 0, so the single column is read as an int and
        // turned into a Boolean.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) > 0 FROM ignored_group_members WHERE groupPublicKey = ? AND ignoredMemberPublicKey = ?", 2);
        statement.bindString(1, groupPublicKey);
        statement.bindString(2, memberPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean ignored;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    if (cursor.moveToFirst()) {
                        // A result of 1 becomes true and 0 becomes false. The else branch covers
                        // only an empty cursor.
                        ignored = Boolean.valueOf(cursor.getInt(0) != 0);
                    } else {
                        ignored = false;
                    }
                    return ignored;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // True when a membership row exists for the pair, using the same COUNT(*) > 0 check as
    // isMemberIgnored.
    @Override
    public Object isMember(String groupPublicKey, String memberPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) > 0 FROM group_memberships WHERE groupPublicKey = ? AND memberPublicKey = ?", 2);
        statement.bindString(1, groupPublicKey);
        statement.bindString(2, memberPublicKey);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean member;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    if (cursor.moveToFirst()) {
                        member = Boolean.valueOf(cursor.getInt(0) != 0);
                    } else {
                        member = false;
                    }
                    return member;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Checks by short hash, the key the removal table uses, not by the full member key.
    @Override
    public Object isMemberRemoved(String groupPublicKey, String shortHash, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) > 0 FROM group_member_removals WHERE groupPublicKey = ? AND removedMemberShortHash = ?", 2);
        statement.bindString(1, groupPublicKey);
        statement.bindString(2, shortHash);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                Boolean removed;
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    if (cursor.moveToFirst()) {
                        removed = Boolean.valueOf(cursor.getInt(0) != 0);
                    } else {
                        removed = false;
                    }
                    return removed;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Searches stored plaintext across every group and returns matches newest first.
    @Override
    public Object searchGroupMessages(String query, Continuation continuation) {
        // The term is concatenated inside SQL, so the pattern is %term%; for example 'lo' matches
        // 'Hello'. SQLite's LIKE ignores case for ASCII letters by default, and a % or _ in the
        // term acts as a wildcard. Rows with NULL plaintextContent never match, and an empty term
        // matches every row that has non-null plaintext.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT * FROM group_messages\n        WHERE plaintextContent LIKE '%' || ? || '%'\n        ORDER BY timestamp DESC\n    ", 1);
        statement.bindString(1, query);
        return CoroutinesRoom.execute(this.__db, false, new CancellationSignal(), new Callable<List<GroupMessageEntity>>() {
            @Override
            public List<GroupMessageEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxMessageId = CursorUtil.getColumnIndexOrThrow(cursor, "messageId");
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxSenderPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "senderPublicKey");
                    int idxEncryptedContent = CursorUtil.getColumnIndexOrThrow(cursor, "encryptedContent");
                    int idxPlaintextContent = CursorUtil.getColumnIndexOrThrow(cursor, "plaintextContent");
                    int idxTimestamp = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int idxIsRead = CursorUtil.getColumnIndexOrThrow(cursor, "isRead");
                    int idxDeliveryType = CursorUtil.getColumnIndexOrThrow(cursor, "deliveryType");
                    int idxMessageType = CursorUtil.getColumnIndexOrThrow(cursor, "messageType");
                    int idxReceivedAt = CursorUtil.getColumnIndexOrThrow(cursor, "receivedAt");
                    int idxTtlHops = CursorUtil.getColumnIndexOrThrow(cursor, "ttlHops");
                    ArrayList<GroupMessageEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Same row mapping as the other message readers, so an unknown
                        // deliveryType text fails the search as well.
                        list.add(new GroupMessageEntity(cursor.getString(idxMessageId), cursor.getString(idxGroupPublicKey), cursor.getString(idxSenderPublicKey), cursor.getString(idxEncryptedContent), cursor.isNull(idxPlaintextContent) ? null : cursor.getString(idxPlaintextContent), cursor.getLong(idxTimestamp), cursor.getInt(idxIsRead) != 0, GroupChatDao_Impl.this.__DeliveryType_stringToEnum(cursor.getString(idxDeliveryType)), cursor.isNull(idxMessageType) ? null : cursor.getString(idxMessageType), cursor.isNull(idxReceivedAt) ? null : Long.valueOf(cursor.getLong(idxReceivedAt)), cursor.isNull(idxTtlHops) ? null : Integer.valueOf(cursor.getInt(idxTtlHops))));
                    }
                    return list;
                } finally {
                    cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Flow of every group paired with its members, newest group first. It re-runs when either
    // group_chats or group_memberships changes, and each run is wrapped in a transaction.
    @Override
    public Flow getAllGroupsWithMembersFlow() {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats ORDER BY createdAt DESC", 0);
        // true marks the callable as a transaction for Room. Both tables are listed, so a
        // membership change alone also triggers a new emission.
        return CoroutinesRoom.createFlow(this.__db, true, new String[]{"group_memberships", "group_chats"}, new Callable<List<GroupWithMembers>>() {
            @Override
            public List<GroupWithMembers> call() throws Exception {
                // The group query and the member query run inside one transaction, so both see the
                // same state. Without it, a membership write between the two could pair groups
                // with a member list taken from a later state.
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, true);
                    try {
                        int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                        int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                        int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                        int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                        int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                        int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                        int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                        int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                        int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                        int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                        int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                        int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                        // Keys are gathered first, each mapped to an empty list that the member
                        // lookup then fills.
                        ArrayMap<String, ArrayList<GroupMembershipEntity>> membersByGroup = new ArrayMap<>();
                        while (cursor.moveToNext()) {
                            String key = cursor.getString(idxGroupPublicKey);
                            // Adds each key only once, so the IN list built later holds no
                            // repeated keys.
                            if (!membersByGroup.containsKey(key)) {
                                membersByGroup.put(key, new ArrayList<>());
                            }
                        }
                        // Rewinds to before the first row so that the second loop starts again at
                        // row one. Without it, moveToNext would return false at once and the
                        // result would be empty.
                        cursor.moveToPosition(-1);
                        // Fills the lists in membersByGroup in place, with one query for all
                        // groups, or several queries when there are more than 999 groups.
                        GroupChatDao_Impl.this.__fetchRelationshipgroupMembershipsAscomDralatoAppDatabaseGroupMembershipEntity(membersByGroup);
                        ArrayList<GroupWithMembers> list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            GroupEntity groupEntity = new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0);
                            // Every key was put into the map during the first pass, so members is
                            // never null here. A group without memberships gets an empty list.
                            ArrayList<GroupMembershipEntity> members = membersByGroup.getOrDefault(cursor.getString(idxGroupPublicKey), null);
                            list.add(new GroupWithMembers(groupEntity, members));
                        }
                        // The work only reads, but marking success lets endTransaction commit
                        // rather than roll back.
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return list;
                    } finally {
                        cursor.close();
                    }
                } finally {
                    // Ends the transaction even when reading or mapping throws, so the connection
                    // is not left inside an open transaction.
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // One-shot variant of getAllGroupsWithMembersFlow with the same two-query flow inside one
    // transaction.
    @Override
    public Object getAllGroupsWithMembers(Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats ORDER BY createdAt DESC", 0);
        return CoroutinesRoom.execute(this.__db, true, new CancellationSignal(), new Callable<List<GroupWithMembers>>() {
            @Override
            public List<GroupWithMembers> call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, true);
                    try {
                        int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                        int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                        int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                        int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                        int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                        int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                        int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                        int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                        int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                        int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                        int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                        int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                        ArrayMap<String, ArrayList<GroupMembershipEntity>> membersByGroup = new ArrayMap<>();
                        while (cursor.moveToNext()) {
                            String key = cursor.getString(idxGroupPublicKey);
                            if (!membersByGroup.containsKey(key)) {
                                membersByGroup.put(key, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        GroupChatDao_Impl.this.__fetchRelationshipgroupMembershipsAscomDralatoAppDatabaseGroupMembershipEntity(membersByGroup);
                        ArrayList<GroupWithMembers> list = new ArrayList<>(cursor.getCount());
                        while (cursor.moveToNext()) {
                            GroupEntity groupEntity = new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0);
                            ArrayList<GroupMembershipEntity> members = membersByGroup.getOrDefault(cursor.getString(idxGroupPublicKey), null);
                            list.add(new GroupWithMembers(groupEntity, members));
                        }
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return list;
                    } finally {
                        cursor.close();
                        // In this one-shot variant the query is released inside the transaction,
                        // right after the cursor closes.
                        statement.release();
                    }
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    // Flow of one group with its members. It emits null while the group does not exist and re-runs
    // on changes to either table.
    @Override
    public Flow getGroupWithMembersFlow(String groupPublicKey) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats WHERE groupPublicKey = ?", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.createFlow(this.__db, true, new String[]{"group_memberships", "group_chats"}, new Callable<GroupWithMembers>() {
            @Override
            public GroupWithMembers call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, true);
                    try {
                        int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                        int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                        int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                        int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                        int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                        int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                        int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                        int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                        int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                        int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                        int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                        int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                        ArrayMap<String, ArrayList<GroupMembershipEntity>> membersByGroup = new ArrayMap<>();
                        while (cursor.moveToNext()) {
                            String key = cursor.getString(idxGroupPublicKey);
                            if (!membersByGroup.containsKey(key)) {
                                membersByGroup.put(key, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        GroupChatDao_Impl.this.__fetchRelationshipgroupMembershipsAscomDralatoAppDatabaseGroupMembershipEntity(membersByGroup);
                        GroupWithMembers groupWithMembers = null;
                        // Reads only the first row. For a missing group the cursor is empty, the
                        // member lookup had no keys to fetch, and null is returned.
                        if (cursor.moveToFirst()) {
                            GroupEntity groupEntity = new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0);
                            ArrayList<GroupMembershipEntity> members = membersByGroup.getOrDefault(cursor.getString(idxGroupPublicKey), null);
                            groupWithMembers = new GroupWithMembers(groupEntity, members);
                        }
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return groupWithMembers;
                    } finally {
                        cursor.close();
                    }
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // One-shot variant of getGroupWithMembersFlow. It returns null for an unknown key.
    @Override
    public Object getGroupWithMembers(String groupPublicKey, Continuation continuation) {
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("SELECT * FROM group_chats WHERE groupPublicKey = ?", 1);
        statement.bindString(1, groupPublicKey);
        return CoroutinesRoom.execute(this.__db, true, new CancellationSignal(), new Callable<GroupWithMembers>() {
            @Override
            public GroupWithMembers call() throws Exception {
                GroupChatDao_Impl.this.__db.beginTransaction();
                try {
                    Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, true);
                    try {
                        int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                        int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                        int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                        int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                        int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                        int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                        int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                        int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                        int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                        int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                        int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                        int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                        ArrayMap<String, ArrayList<GroupMembershipEntity>> membersByGroup = new ArrayMap<>();
                        while (cursor.moveToNext()) {
                            String key = cursor.getString(idxGroupPublicKey);
                            if (!membersByGroup.containsKey(key)) {
                                membersByGroup.put(key, new ArrayList<>());
                            }
                        }
                        cursor.moveToPosition(-1);
                        GroupChatDao_Impl.this.__fetchRelationshipgroupMembershipsAscomDralatoAppDatabaseGroupMembershipEntity(membersByGroup);
                        GroupWithMembers groupWithMembers = null;
                        if (cursor.moveToFirst()) {
                            GroupEntity groupEntity = new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0);
                            ArrayList<GroupMembershipEntity> members = membersByGroup.getOrDefault(cursor.getString(idxGroupPublicKey), null);
                            groupWithMembers = new GroupWithMembers(groupEntity, members);
                        }
                        GroupChatDao_Impl.this.__db.setTransactionSuccessful();
                        return groupWithMembers;
                    } finally {
                        cursor.close();
                        statement.release();
                    }
                } finally {
                    GroupChatDao_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Flow getGroupsWithMemberFlow(String memberPublicKey) {
        // The INNER JOIN keeps only groups that have a membership row for this member. SELECT gc.*
        // returns only group columns, sorted by name from A to Z.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("\n        SELECT gc.* FROM group_chats gc\n        INNER JOIN group_memberships gm ON gc.groupPublicKey = gm.groupPublicKey\n        WHERE gm.memberPublicKey = ?\n        ORDER BY gc.groupName ASC\n    ", 1);
        statement.bindString(1, memberPublicKey);
        // Both joined tables are watched, because a change to either one can add or remove groups
        // from the result.
        return CoroutinesRoom.createFlow(this.__db, false, new String[]{"group_chats", "group_memberships"}, new Callable<List<GroupEntity>>() {
            @Override
            public List<GroupEntity> call() throws Exception {
                Cursor cursor = DBUtil.query(GroupChatDao_Impl.this.__db, statement, false);
                try {
                    int idxGroupPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPublicKey");
                    int idxGroupName = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
                    int idxGroupPrivateKey = CursorUtil.getColumnIndexOrThrow(cursor, "groupPrivateKey");
                    int idxCreatedAt = CursorUtil.getColumnIndexOrThrow(cursor, "createdAt");
                    int idxIsCreator = CursorUtil.getColumnIndexOrThrow(cursor, "isCreator");
                    int idxCreatorPublicKey = CursorUtil.getColumnIndexOrThrow(cursor, "creatorPublicKey");
                    int idxMuted = CursorUtil.getColumnIndexOrThrow(cursor, "muted");
                    int idxExpectedMemberCount = CursorUtil.getColumnIndexOrThrow(cursor, "expectedMemberCount");
                    int idxLastCreatorMessageAt = CursorUtil.getColumnIndexOrThrow(cursor, "lastCreatorMessageAt");
                    int idxChainSeed = CursorUtil.getColumnIndexOrThrow(cursor, "chainSeed");
                    int idxChainEpoch = CursorUtil.getColumnIndexOrThrow(cursor, "chainEpoch");
                    int idxCreatorHeartbeatEnabled = CursorUtil.getColumnIndexOrThrow(cursor, "creatorHeartbeatEnabled");
                    ArrayList<GroupEntity> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        list.add(new GroupEntity(cursor.getString(idxGroupPublicKey), cursor.getString(idxGroupName), cursor.getString(idxGroupPrivateKey), cursor.getLong(idxCreatedAt), cursor.getInt(idxIsCreator) != 0, cursor.getString(idxCreatorPublicKey), cursor.getInt(idxMuted) != 0, cursor.getInt(idxExpectedMemberCount), cursor.getLong(idxLastCreatorMessageAt), cursor.isNull(idxChainSeed) ? null : cursor.getString(idxChainSeed), cursor.getInt(idxChainEpoch), cursor.getInt(idxCreatorHeartbeatEnabled) != 0));
                    }
                    return list;
                } finally {
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                statement.release();
            }
        });
    }

    // Writes each DeliveryType as exactly its constant name. The texts here must stay in step with
    // __DeliveryType_stringToEnum, or stored messages can no longer be read.
    private String __DeliveryType_enumToString(DeliveryType deliveryType) {
        switch (deliveryType) {
            case UNKNOWN:
                return "UNKNOWN";
            case DIRECT:
                return "DIRECT";
            case MESH:
                return "MESH";
            default:
                // Reached only for a constant not listed above. A null argument fails earlier,
                // because a switch on a null enum throws NullPointerException.
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + deliveryType);
        }
    }

    // Inverse of the writer. A NULL column read as a null string makes this switch throw
    // NullPointerException, and any other unlisted text throws IllegalArgumentException.
    private DeliveryType __DeliveryType_stringToEnum(String deliveryType) {
        switch (deliveryType) {
            case "MESH":
                return DeliveryType.MESH;
            case "UNKNOWN":
                return DeliveryType.UNKNOWN;
            case "DIRECT":
                return DeliveryType.DIRECT;
            default:
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + deliveryType);
        }
    }

    // Fills each list in membersByGroup with the membership rows of its group key. It works in
    // place and returns nothing, so callers pass a map whose lists they read afterwards.
    private void __fetchRelationshipgroupMembershipsAscomDralatoAppDatabaseGroupMembershipEntity(ArrayMap<String, ArrayList<GroupMembershipEntity>> membersByGroup) {
        // The key set is a view of the map. It serves both the emptiness check and the binding of
        // the IN arguments.
        Set<String> keySet = membersByGroup.keySet();
        // With no keys nothing is queried, and the map stays as it was passed in.
        if (!keySet.isEmpty()) {
            // Too many keys for one statement's bind parameters: load the members in chunks of 999 keys.
            if (membersByGroup.size() > 999) {
                // The chunk map's values are the same ArrayList objects as in membersByGroup, so
                // rows loaded for a chunk land in the caller's lists.
                ArrayMap<String, ArrayList<GroupMembershipEntity>> chunk = new ArrayMap<>(0);
                chunk.ensureCapacity(999);
                chunk.clear();
                // Walks the map by index. For example, 2500 keys give chunks of 999, 999 and 502,
                // and each chunk goes to a recursive call that takes the single-query path because
                // its size is not over 999.
                int total = membersByGroup.size();
                int index = 0;
                int chunkCount = 0;
                while (index < total) {
                    chunk.put(membersByGroup.keyAt(index), membersByGroup.valueAt(index));
                    index++;
                    // When 999 keys have been gathered, the chunk is loaded and cleared. Clearing
                    // drops only the chunk's references, not the lists themselves.
                    if (++chunkCount == 999) {
                        loadGroupMembershipsChunk(chunk);
                        chunk.clear();
                        chunkCount = 0;
                    }
                }
                // Loads the last, partly filled chunk. With 2500 keys this holds the final 502.
                if (chunkCount > 0) {
                    loadGroupMembershipsChunk(chunk);
                }
                // Returns here so that the full map is not queried again as one oversized
                // statement.
                return;
            }
            StringBuilder query = new StringBuilder("SELECT `groupPublicKey`,`memberPublicKey`,`memberDisplayName`,`addedAt`,`isContact` FROM `group_memberships` WHERE `groupPublicKey` IN (");
            int keyCount = keySet.size();
            // appendPlaceholders writes keyCount question marks separated by commas, so with 3
            // keys the SQL ends with IN (?,?,?).
            StringUtil.appendPlaceholders(query, keyCount);
            query.append(")");
            RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(query.toString(), keyCount);
            int argIndex = 1;
            // Arguments are bound from 1 upward in key-set order. Only their count must match the
            // placeholders, because IN ignores order.
            for (Object key : keySet) {
                statement.bindString(argIndex, (String) key);
                argIndex++;
            }
            Cursor cursor = DBUtil.query(this.__db, statement, false);
            try {
                // getColumnIndex, unlike the OrThrow form, returns -1 for a missing column. In
                // that case no rows are read and every list stays empty.
                int idxGroupPublicKey = CursorUtil.getColumnIndex(cursor, "groupPublicKey");
                if (idxGroupPublicKey != -1) {
                    while (cursor.moveToNext()) {
                        // Rows whose group key is not in the map are skipped.
                        ArrayList<GroupMembershipEntity> members = membersByGroup.getOrDefault(cursor.getString(idxGroupPublicKey), null);
                        if (members != null) {
                            // Columns are read by position 0 to 4 because the SELECT list above
                            // fixes their order. Changing that list requires changing these
                            // indices.
                            members.add(new GroupMembershipEntity(cursor.getString(0), cursor.getString(1), cursor.isNull(2) ? null : cursor.getString(2), cursor.getLong(3), cursor.getInt(4) != 0));
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    // Helper for the chunked path. It loads one chunk through the same fetch method and returns
    // Unit.
    private Unit loadGroupMembershipsChunk(ArrayMap<String, ArrayList<GroupMembershipEntity>> chunk) {
        __fetchRelationshipgroupMembershipsAscomDralatoAppDatabaseGroupMembershipEntity(chunk);
        return Unit.INSTANCE;
    }

    // Empty list: this class relies on no type converters, and the enum mapping is done by the
    // private helpers above.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
