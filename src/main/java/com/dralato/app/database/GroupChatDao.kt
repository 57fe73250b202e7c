/*
 * Declares the Room queries for group chats: groups, their messages, memberships, timed member
 * removals, re-additions and per-group ignored members. Flow-returning methods re-emit whenever a
 * table they read changes, while suspend methods read or write once. Removal queries compare
 * expiresAt with the database's own clock in milliseconds, whereas message cleanup and re-addition
 * reads and cleanup take their cutoff from the caller. Relation reads marked @Transaction load a
 * group together with its related rows inside one transaction.
 */
package com.dralato.app.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupChatDao {

    // Group operations
    @Query("SELECT * FROM groups ORDER BY lastMessageAt DESC")
    suspend fun getAllGroups(): List<GroupEntity>

    /**
     * Same ordering as getAllGroups, but a fresh list is emitted each time the groups table
     * changes.
     */
    @Query("SELECT * FROM groups ORDER BY lastMessageAt DESC")
    fun getAllGroupsFlow(): Flow<List<GroupEntity>>

    /**
     * Returns null when no group has this id.
     */
    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    suspend fun getGroup(groupId: String): GroupEntity?

    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    fun getGroupFlow(groupId: String): Flow<GroupEntity?>

    /**
     * REPLACE means inserting a groupId that already exists overwrites the whole row rather than
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroup(group: GroupEntity)

    /**
     * Matches on the primary key of the passed entity; if no row matches, nothing is written.
     */
    @Update
    suspend fun updateGroup(group: GroupEntity)

    @Delete
    suspend fun deleteGroup(group: GroupEntity)

    /**
     * Key and epoch are written in one statement, so no reader sees the new key paired with the
     * old epoch.
     */
    @Query("UPDATE groups SET groupChainKey = :chainKey, groupChainEpoch = :epoch WHERE groupId = :groupId")
    suspend fun updateGroupChainKey(groupId: String, chainKey: String, epoch: Int)

    @Query("UPDATE groups SET lastCreatorMessageAt = :timestamp WHERE groupId = :groupId")
    suspend fun updateLastCreatorMessageAt(groupId: String, timestamp: Long)

    /**
     * The increment happens in SQL rather than as a read-modify-write in Kotlin, so two concurrent
     * calls both count. The stored chain key is left unchanged.
     */
    @Query("UPDATE groups SET groupChainEpoch = groupChainEpoch + 1 WHERE groupId = :groupId")
    suspend fun incrementGroupChainEpoch(groupId: String)

    @Query("UPDATE groups SET isMuted = :muted WHERE groupId = :groupId")
    suspend fun updateGroupMuted(groupId: String, muted: Boolean)

    @Query("UPDATE groups SET heartbeatEnabled = :enabled WHERE groupId = :groupId")
    suspend fun updateGroupHeartbeatEnabled(groupId: String, enabled: Boolean)

    @Query("UPDATE groups SET expectedMemberCount = :count WHERE groupId = :groupId")
    suspend fun updateExpectedMemberCount(groupId: String, count: Int)

    /**
     * Clears the groups table; group_messages has its own deleteAllGroupMessages.
     */
    @Query("DELETE FROM groups")
    suspend fun deleteAllGroups()

    // Group message operations
    @Query("""
        SELECT * FROM group_messages
        WHERE groupId = :groupId
        ORDER BY timestamp DESC
        LIMIT :limit
    """)
    /**
     * Rows come newest first, capped at limit (100 by default), so a view that shows the oldest
     * message on top must reverse the list.
     */
    fun getGroupMessages(groupId: String, limit: Int = 100): Flow<List<GroupMessageEntity>>

    /**
     * Loads every message of every group in one list, oldest first, with no limit.
     */
    @Query("SELECT * FROM group_messages ORDER BY timestamp ASC")
    suspend fun getAllGroupMessagesSync(): List<GroupMessageEntity>

    @Query("""
        SELECT * FROM group_messages
        WHERE groupId = :groupId
        ORDER BY timestamp DESC
        LIMIT 1
    """)
    /**
     * Emits the group's newest message, or null when the group has none, and re-emits on any
     * change to group_messages.
     */
    fun getLastGroupMessageFlow(groupId: String): Flow<GroupMessageEntity?>

    @Query("""
        SELECT * FROM group_messages
        WHERE groupId = :groupId
        ORDER BY timestamp DESC
        LIMIT 1
    """)
    /**
     * One-shot form of getLastGroupMessageFlow, using the same query.
     */
    suspend fun getLastGroupMessage(groupId: String): GroupMessageEntity?

    @Query("SELECT COUNT(*) FROM group_messages WHERE groupId = :groupId AND isRead = 0")
    suspend fun getUnreadCount(groupId: String): Int

    /**
     * Flow form of getUnreadCount; isRead is stored as 0 or 1.
     */
    @Query("SELECT COUNT(*) FROM group_messages WHERE groupId = :groupId AND isRead = 0")
    fun getUnreadCountFlow(groupId: String): Flow<Int>

    /**
     * Returns null when no message has this id.
     */
    @Query("SELECT * FROM group_messages WHERE messageId = :messageId")
    suspend fun getGroupMessage(messageId: String): GroupMessageEntity?

    @Query("SELECT SUM(CASE WHEN isRead = 0 THEN 1 ELSE 0 END) FROM group_messages")
    suspend fun getTotalUnreadCount(): Int

    /**
     * REPLACE overwrites a message that has the same primary key, and the returned Long is the
     * SQLite rowid of the written row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroupMessage(message: GroupMessageEntity): Long

    @Update
    suspend fun updateGroupMessage(message: GroupMessageEntity)

    @Query("DELETE FROM group_messages WHERE messageId = :messageId")
    suspend fun deleteGroupMessage(messageId: String)

    @Query("UPDATE group_messages SET isRead = 1 WHERE messageId = :messageId")
    suspend fun markMessageAsRead(messageId: String)

    /**
     * Marks every message in the group read, whoever sent it.
     */
    @Query("UPDATE group_messages SET isRead = 1 WHERE groupId = :groupId")
    suspend fun markAllMessagesAsRead(groupId: String)

    /**
     * Deletes from all groups at once and returns the number of rows removed. The cutoff must use
     * the same unit as timestamp. Example: with olderThan 5000, a message at 4999 is deleted and
     * one at 5000 is kept.
     */
    @Query("DELETE FROM group_messages WHERE timestamp < :olderThan")
    suspend fun deleteOldMessages(olderThan: Long): Int

    @Query("DELETE FROM group_messages")
    suspend fun deleteAllGroupMessages()

    /**
     * The query is wrapped in % wildcards, so any % or _ inside it also acts as a wildcard. SQLite
     * LIKE ignores case for ASCII letters by default.
     */
    @Query("""
        SELECT * FROM group_messages
        WHERE messageText LIKE '%' || :query || '%'
        ORDER BY timestamp DESC
    """)
    suspend fun searchGroupMessages(query: String): List<GroupMessageEntity>

    @Query("UPDATE group_messages SET deliveryType = :deliveryType WHERE messageId = :messageId")
    suspend fun updateDeliveryType(messageId: String, deliveryType: DeliveryType)

    /**
     * Overwrites messageText, the same column that searchGroupMessages matches against.
     */
    @Query("UPDATE group_messages SET messageText = :plaintext WHERE messageId = :messageId")
    suspend fun updateMessagePlaintext(messageId: String, plaintext: String)

    // Membership operations
    @Query("SELECT * FROM group_membership WHERE groupId = :groupId AND memberPublicKey = :memberPublicKey")
    suspend fun getMembership(groupId: String, memberPublicKey: String): GroupMembershipEntity?

    @Query("SELECT * FROM group_membership WHERE groupId = :groupId")
    suspend fun getGroupMembers(groupId: String): List<GroupMembershipEntity>

    @Query("SELECT * FROM group_membership WHERE groupId = :groupId")
    fun getGroupMembersFlow(groupId: String): Flow<List<GroupMembershipEntity>>

    /**
     * EXISTS yields 0 or 1, which Room maps to Boolean.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM group_membership WHERE groupId = :groupId AND memberPublicKey = :memberPublicKey)")
    suspend fun isMember(groupId: String, memberPublicKey: String): Boolean

    /**
     * REPLACE overwrites an existing row that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMembership(membership: GroupMembershipEntity)

    /**
     * Deletes by the entity's primary key; removeMember below does the same job from groupId and
     * key without needing the entity.
     */
    @Delete
    suspend fun deleteMembership(membership: GroupMembershipEntity)

    @Query("DELETE FROM group_membership WHERE groupId = :groupId AND memberPublicKey = :memberPublicKey")
    suspend fun removeMember(groupId: String, memberPublicKey: String)

    // Removal tracking operations
    @Query("SELECT * FROM group_member_removals WHERE groupId = :groupId AND expiresAt > (strftime('%s', 'now') * 1000)")
    suspend fun getActiveRemovals(groupId: String): List<GroupMemberRemovalEntity>

    /**
     * Unlike getActiveRemovals, this also returns rows whose expiresAt has already passed.
     */
    @Query("SELECT * FROM group_member_removals WHERE groupId = :groupId")
    suspend fun getAllRemovals(groupId: String): List<GroupMemberRemovalEntity>

    /**
     * strftime('%s','now') gives whole UTC seconds, and multiplying by 1000 compares them with
     * expiresAt in milliseconds. Example: at 999 seconds, 999000 < 1000000, so a row with
     * expiresAt 1000000 still counts as removed.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM group_member_removals WHERE groupId = :groupId AND memberPublicKey = :memberPublicKey AND expiresAt > (strftime('%s', 'now') * 1000))")
    suspend fun isMemberRemoved(groupId: String, memberPublicKey: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMemberRemoval(removal: GroupMemberRemovalEntity)

    /**
     * Deleting the row lifts the removal at once, before its expiresAt is reached.
     */
    @Query("DELETE FROM group_member_removals WHERE groupId = :groupId AND memberPublicKey = :memberPublicKey")
    suspend fun removeMemberRemoval(groupId: String, memberPublicKey: String)

    // Removals past their expiry, judged by the database's current time
    @Query("DELETE FROM group_member_removals WHERE expiresAt < (strftime('%s', 'now') * 1000)")
    suspend fun cleanupOldRemovals()

    // Re-addition tracking operations
    @Query("SELECT * FROM group_member_re_additions WHERE groupId = :groupId AND addedAt > :since ORDER BY votedAt ASC")
    suspend fun getActiveReAdditions(groupId: String, since: Long): List<GroupMemberReAdditionEntity>

    /**
     * REPLACE overwrites an existing row that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMemberReAddition(reAddition: GroupMemberReAdditionEntity)

    /**
     * The cutoff is compared with addedAt and comes from the caller's clock, not the database
     * clock used by the removal queries.
     */
    @Query("DELETE FROM group_member_re_additions WHERE addedAt < :olderThan")
    suspend fun cleanupOldReAdditions(olderThan: Long)

    // Ignored members operations
    @Query("SELECT EXISTS(SELECT 1 FROM ignored_group_members WHERE groupId = :groupId AND memberPublicKey = :memberPublicKey)")
    suspend fun isMemberIgnored(groupId: String, memberPublicKey: String): Boolean

    /**
     * One-shot form of getIgnoredMembersFlow, using the same query.
     */
    @Query("SELECT * FROM ignored_group_members WHERE groupId = :groupId")
    suspend fun getIgnoredMembers(groupId: String): List<IgnoredGroupMemberEntity>

    @Query("SELECT * FROM ignored_group_members WHERE groupId = :groupId")
    fun getIgnoredMembersFlow(groupId: String): Flow<List<IgnoredGroupMemberEntity>>

    /**
     * REPLACE makes ignoring a member who is already ignored overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIgnoredMember(member: IgnoredGroupMemberEntity)

    /**
     * After this delete, isMemberIgnored returns false for the pair.
     */
    @Query("DELETE FROM ignored_group_members WHERE groupId = :groupId AND memberPublicKey = :memberPublicKey")
    suspend fun removeIgnoredMember(groupId: String, memberPublicKey: String)

    // Member contact status operations
    @Query("UPDATE group_membership SET isContactLinked = :isContact WHERE memberPublicKey = :memberPublicKey")
    suspend fun updateMemberContactStatus(memberPublicKey: String, isContact: Boolean)

    // Group with members
    @Transaction
    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    suspend fun getGroupWithMembers(groupId: String): GroupWithMembers?

    @Transaction
    @Query("SELECT * FROM groups ORDER BY lastMessageAt DESC")
    suspend fun getAllGroupsWithMembers(): List<GroupWithMembers>

    @Transaction
    @Query("SELECT * FROM groups WHERE groupId = :groupId")
    fun getGroupWithMembersFlow(groupId: String): Flow<GroupWithMembers?>

    /**
     * List form of getGroupWithMembersFlow, covering all groups in lastMessageAt order.
     */
    @Transaction
    @Query("SELECT * FROM groups ORDER BY lastMessageAt DESC")
    fun getAllGroupsWithMembersFlow(): Flow<List<GroupWithMembers>>

    /**
     * The inner join leaves out every group in which this key has no membership row.
     */
    @Transaction
    @Query("""
        SELECT g.* FROM groups g
        INNER JOIN group_membership gm ON g.groupId = gm.groupId
        WHERE gm.memberPublicKey = :memberPublicKey
        ORDER BY g.lastMessageAt DESC
    """)
    fun getGroupsWithMemberFlow(memberPublicKey: String): Flow<List<GroupEntity>>
}
