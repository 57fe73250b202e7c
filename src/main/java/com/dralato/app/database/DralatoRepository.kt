/*
 * A repository that gives the rest of the app one object for reading and writing contacts, direct
 * messages, the outbox, group chats, rate-limit records, the relay queue, peer violations and game
 * sessions. Most methods pass their arguments straight to one DAO taken from DralatoDatabase.
 * Methods that return Flow hand back the DAO's stream, and suspend methods do a single read or
 * write. A few methods combine several DAO calls: expired-message cleanup, the relay quota trim,
 * and the group member removal and re-addition bookkeeping. Where a time is needed, it is taken
 * from System.currentTimeMillis at the moment of the call.
 */
package com.dralato.app.database

import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import kotlinx.coroutines.flow.Flow

/**
 * Takes one database object and pulls every DAO it needs from it while the instance is being
 * built, so constructing the repository already touches the database object.
 */
class DralatoRepository(private val database: DralatoDatabase) {

    /**
     * Each DAO is fetched once into a field, and every method below uses these fields rather than
     * asking the database again.
     */
    private val contactDao = database.contactDao()
    private val messageDao = database.messageDao()
    private val relayQueueDao = database.relayQueueDao()

    /**
     * Streaming form of the active relay count. The one-shot getActiveRelayCount reads the same
     * DAO and is what enforceRelayStorageQuota uses. This method depends only on relayQueueDao,
     * which is declared above it.
     */
    fun getActiveRelayCountFlow(): Flow<Int> = relayQueueDao.getActiveRelayCountFlow()
    private val outboxDao = database.outboxDao()
    private val groupChatDao = database.groupChatDao()
    private val rateLimitDao = database.rateLimitDao()
    private val relayRateLimitDao = database.relayRateLimitDao()
    private val peerViolationDao = database.peerViolationDao()
    /**
     * Used only by the game-session methods at the end of the class.
     */
    private val gameDao = database.gameDao()

    // ==================== Contacts ====================

    fun getAllContacts(): Flow<List<ContactEntity>> =
        contactDao.getAllContacts()

    /**
     * One-shot counterpart of getAllContacts, for callers that need a list now rather than a
     * stream.
     */
    suspend fun getAllContactsSync(): List<ContactEntity> =
        contactDao.getAllContactsSync()

    /**
     * Counted by the DAO, not by loading the contact list.
     */
    suspend fun getContactCount(): Int =
        contactDao.getContactCount()
        
    /**
     * One-shot list of the same ICE contacts that getICEContacts streams.
     */
    suspend fun getICEContactsSync(): List<ContactEntity> =
        contactDao.getICEContactsSync()
        
    /**
     * Callers that add up cleanup counts always get 0 from this method. Removal rows leave their
     * table only through undoGroupMemberRemoval and the two re-add methods below.
     */
    suspend fun cleanupOldGroupMemberRemovals(): Int {
        // No-op: removals never expire
        return 0
    }

    /**
     * Can emit null while no contact with this key is stored.
     */
    fun getContactFlow(publicKey: String): Flow<ContactEntity?> =
        contactDao.getContactFlow(publicKey)

    /**
     * Returns null when no contact matches the key.
     */
    suspend fun getContact(publicKey: String): ContactEntity? =
        contactDao.getContact(publicKey)

    /**
     * Conflict handling for an existing key is decided by the DAO insert.
     */
    suspend fun saveContact(contact: ContactEntity) =
        contactDao.insertContact(contact)

    /**
     * The DAO delete takes an entity, so the row is read first. An unknown key makes the let block
     * skip, and nothing is deleted and no error is raised.
     */
    suspend fun deleteContact(publicKey: String) {
        contactDao.getContact(publicKey)?.let {
            // Deletes the row exactly as it was read, so a concurrent update between the read and
            // this call is not reflected in the entity passed.
            contactDao.deleteContact(it)
        }
    }

    /**
     * Stamps the current wall-clock time in milliseconds.
     */
    suspend fun updateLastSeen(publicKey: String) =
        contactDao.updateLastSeen(publicKey, System.currentTimeMillis())

    /**
     * Changes only the muted flag. getMutedContactCount reads the result back as a count.
     */
    suspend fun updateContactMuted(publicKey: String, isMuted: Boolean) =
        contactDao.updateMuted(publicKey, isMuted)

    /**
     * Get count of muted contacts
     */
    suspend fun getMutedContactCount(): Int =
        contactDao.getMutedContactCount()

    /**
     * A null nickname is passed through unchanged to the DAO.
     */
    suspend fun updateContactNickname(publicKey: String, nickname: String?) =
        contactDao.updateNickname(publicKey, nickname)

    /**
     * A null value is passed through, as with nickname.
     */
    suspend fun updateContactNotes(publicKey: String, notes: String?) =
        contactDao.updateNotes(publicKey, notes)

    // ==================== Blocked Contacts ====================

    /**
     * Get list of blocked contact public keys
     */
    fun getBlockedContactKeysFlow(): Flow<List<String>> =
        contactDao.getBlockedContactKeysFlow()

    /**
     * A null showcase is passed to the DAO as is.
     */
    suspend fun updateContactShowcase(publicKey: String, showcase: String?) =
        contactDao.updateContactShowcase(publicKey, showcase)

    // ==================== ICE (Emergency Contacts) ====================

    fun getICEContacts(): Flow<List<ContactEntity>> =
        contactDao.getICEContacts()

    /**
     * Streams the count that getICEContacts would list.
     */
    fun getICEContactCount(): Flow<Int> =
        contactDao.getICEContactCount()

    /**
     * Sets or clears the flag that getICEContacts, getICEContactsSync and getICEContactCount
     * filter on.
     */
    suspend fun updateContactIsICE(publicKey: String, isICE: Boolean) =
        contactDao.updateIsICE(publicKey, isICE)

    // ==================== Messages ====================

    fun getConversation(contactPublicKey: String, limit: Int = 100): Flow<List<MessageEntity>> =
        messageDao.getConversation(contactPublicKey, limit)

    /**
     * Emits null while the conversation has no messages.
     */
    fun getLastMessageFlow(contactPublicKey: String): Flow<MessageEntity?> =
        messageDao.getLastMessageFlow(contactPublicKey)

    /**
     * One-shot form of getLastMessageFlow. Returns null for an empty conversation.
     */
    suspend fun getLastMessage(contactPublicKey: String): MessageEntity? =
        messageDao.getLastMessage(contactPublicKey)

    /**
     * Same lookup restricted to incoming messages, so it can return null even when outgoing
     * messages exist.
     */
    suspend fun getLastIncomingMessage(contactPublicKey: String): MessageEntity? =
        messageDao.getLastIncomingMessage(contactPublicKey)

    /**
     * Per-contact stream. getTotalUnreadCount covers all contacts.
     */
    fun getUnreadCount(contactPublicKey: String): Flow<Int> =
        messageDao.getUnreadCount(contactPublicKey)

    /**
     * Streams the direct-message total only. getTotalCombinedUnreadCount adds group unread
     * messages.
     */
    fun getTotalUnreadCount(): Flow<Int> =
        messageDao.getTotalUnreadCount()

    /**
     * Insert behaviour for a duplicate messageId is up to the DAO.
     */
    suspend fun saveMessage(message: MessageEntity) =
        messageDao.insertMessage(message)

    /**
     * Touches only the status. To change the delivery type in the same DAO call, use
     * updateMessageStatusAndDeliveryType.
     */
    suspend fun updateMessageStatus(messageId: String, status: MessageStatus) =
        messageDao.updateStatus(messageId, status)
    
    /**
     * Update message status and delivery type in one call.
     */
    suspend fun updateMessageStatusAndDeliveryType(messageId: String, status: MessageStatus, deliveryType: DeliveryType) =
        messageDao.updateStatusAndDeliveryType(messageId, status, deliveryType)
    
    /**
     * Upgrade all UNKNOWN delivery type messages of a contact to direct delivery.
     * @return Number of messages upgraded
     */
    suspend fun upgradeUnknownToDirectDelivery(contactPublicKey: String, proofReceivedAt: Long): Int =
        messageDao.upgradeUnknownToDirectDelivery(contactPublicKey, proofReceivedAt)

    /**
     * Acts on every message of the contact, not on one message.
     */
    suspend fun markMessagesAsRead(contactPublicKey: String) =
        messageDao.markAllAsRead(contactPublicKey)

    /**
     * The query string goes to the DAO unchanged, and any matching or escaping rules live there.
     */
    suspend fun searchMessages(query: String): List<MessageEntity> =
        messageDao.searchMessages(query)

    /**
     * Loads every direct message into memory at once.
     */
    suspend fun getAllMessagesSync(): List<MessageEntity> =
        messageDao.getAllMessagesSync()

    /**
     * Returns null for an unknown ID.
     */
    suspend fun getMessage(messageId: String): MessageEntity? =
        messageDao.getMessage(messageId)

    /**
     * Wraps the single ID in a list to reuse the same batch delete that cleanupExpiredMessages
     * calls.
     */
    suspend fun deleteMessage(messageId: String) =
        messageDao.deleteMessages(listOf(messageId))

    /**
     * Passes the current ID, a replacement ID and the chunk string together in one DAO call.
     */
    suspend fun updateMessageContent(messageId: String, newMessageId: String, chunks: String) =
        messageDao.updateMessageIdAndContent(messageId, newMessageId, chunks)

    /**
     * The cutoff is an absolute time in epoch milliseconds. The result is the DAO's count of
     * deleted rows.
     */
    suspend fun deleteMessagesOlderThan(cutoffTime: Long): Int =
        messageDao.deleteMessagesOlderThan(cutoffTime)

    /**
     * Clears direct messages only. Group messages are removed by deleteAllGroups or
     * deleteOldGroupMessages.
     */
    suspend fun deleteAllMessages() =
        messageDao.deleteAllMessages()

    /**
     * Delete expired messages
     * @return Number of expired messages found
     */
    suspend fun cleanupExpiredMessages(): Int {
        // Expired rows are read first so that both their count and their IDs are available for the
        // delete below.
        val expired = messageDao.getExpiredMessages()
        // Skips the DAO call entirely when nothing has expired.
        if (expired.isNotEmpty()) {
            // One batch delete for all expired IDs, for example three expired rows produce a
            // single call with a three-element list.
            messageDao.deleteMessages(expired.map { it.messageId })
        }
        // Returns how many rows the read found, not what the delete reports. A row removed by
        // something else in between is still counted.
        return expired.size
    }

    // ==================== Batch Messaging ====================

    suspend fun getNextBatchSequence(contactPublicKey: String): Int =
        (messageDao.getLastBatchSequence(contactPublicKey) ?: 0) + 1

    // ==================== Outbox (Held Messages) ====================

    fun getQueuedMessages(): Flow<List<OutboxEntity>> =
        outboxDao.getAllQueuedMessages()

    /**
     * Per-recipient form of getQueuedMessages.
     */
    fun getQueuedMessagesForRecipient(recipientKey: String): Flow<List<OutboxEntity>> =
        outboxDao.getQueuedMessagesForRecipient(recipientKey)

    /**
     * One-shot read, unlike the Flow-based queue queries above.
     */
    suspend fun getMessagesToSend(): List<OutboxEntity> =
        outboxDao.getMessagesToSend()

    /**
     * The return type is inferred from the DAO, so it follows whatever that method returns.
     */
    suspend fun getNextBatchTime() =
        outboxDao.getNextScheduledSendTime()

    /**
     * Streaming count. getQueuedCountOnce gives a single value from the same DAO.
     */
    fun getQueuedCount(): Flow<Int> =
        outboxDao.getQueuedCount()

    /**
     * One-shot form of getQueuedCount.
     */
    suspend fun getQueuedCountOnce() =
        outboxDao.getQueuedCountOnce()

    /**
     * Streaming form of getTotalQueuedCountOnce. It is a different DAO query from getQueuedCount.
     */
    fun getTotalQueuedCount(): Flow<Int> =
        outboxDao.getTotalQueuedCount()

    /**
     * One-shot form of getTotalQueuedCount.
     */
    suspend fun getTotalQueuedCountOnce() =
        outboxDao.getTotalQueuedCountOnce()

    /**
     * Unlike the neighbouring lookups this is not a suspend function. Its result type is whatever
     * the DAO method returns.
     */
    fun getOutboxMessageByMessageId(messageId: String) =
        outboxDao.getOutboxMessageByMessageId(messageId)
    
    // ==================== Outbox Retry Queue ====================
    
    /**
     * Add a message to the outbox retry queue
     */
    suspend fun addToOutbox(
        recipientPublicKey: String,
        encryptedCiphertext: String,
        hopCount: Int,
        messageType: String = "NORMAL",
        messageId: String? = null,
        groupId: String? = null
    ) {
        // One timestamp is used for both createdAt and scheduledSendAt, so a new entry is due
        // immediately. It starts with an empty sentToPeerHandles string and an expiresAt of 0L.
        val now = System.currentTimeMillis()
        // Priority is fixed to NORMAL and sequenceNumber to 0 whatever messageType is given.
        // messageId is stored as pendingMessageId, so it stays null when omitted. The row ID
        // returned by the DAO is dropped here, so callers that need it should use
        // insertOutboxMessage.
        outboxDao.insertOutboxMessage(
            OutboxEntity(
                recipientPublicKey = recipientPublicKey,
                content = encryptedCiphertext,
                sequenceNumber = 0,
                priority = "NORMAL",
                messageType = messageType,
                createdAt = now,
                scheduledSendAt = now, // Send immediately
                pendingMessageId = messageId,
                sentToPeerHandles = "",
                expiresAt = 0L
            )
        )
    }
    
    /**
     * Delete a message from the outbox queue
     */
    suspend fun deleteFromOutbox(id: Long) {
        // Deletes by row ID, the Long that insertOutboxMessage returns.
        outboxDao.deleteOutboxMessage(id)
    }
    
    /**
     * Returns null when the row ID is unknown.
     */
    suspend fun getOutboxMessage(id: Long): OutboxEntity? =
        outboxDao.getOutboxMessage(id)

    /**
     * Returns the row ID that the other outbox methods taking id: Long expect.
     */
    suspend fun insertOutboxMessage(outbox: OutboxEntity): Long =
        outboxDao.insertOutboxMessage(outbox)

    /**
     * Writes the whole entity, so every field of the passed object replaces the stored one.
     */
    suspend fun updateOutboxMessage(outbox: OutboxEntity) =
        outboxDao.updateOutboxMessage(outbox)
    
    /**
     * Delete all outbox entries for a specific recipient
     */
    suspend fun deleteOutboxMessagesForRecipient(recipientPublicKey: String) =
        outboxDao.deleteOutboxMessagesForRecipient(recipientPublicKey)

    // ==================== Outbox Management ====================

    suspend fun updateOutboxStatus(id: Long, status: String) {
        // The status is a free-form string, and nothing here checks it against a fixed set.
        outboxDao.updateStatus(id, status)
    }

    /**
     * Replaces the stored peer string with the one given. It does not merge with the old value.
     */
    suspend fun updateOutboxSentToPeers(id: Long, sentToPeers: String) {
        outboxDao.updateSentToPeers(id, sentToPeers)
    }
    
    /**
     * Update both sentToPeers and expiresAt in one call.
     */
    suspend fun updateOutboxSentToPeersAndExpiry(id: Long, sentToPeers: String, expiresAt: Long) =
        outboxDao.updateSentToPeersAndExpiry(id, sentToPeers, expiresAt)

    /**
     * Changes only the expiry. updateOutboxSentToPeersAndExpiry sets both in one call.
     */
    suspend fun updateOutboxExpiry(id: Long, expiresAt: Long) {
        outboxDao.updateExpiry(id, expiresAt)
    }

    /**
     * Takes an absolute time, not a delay added to the old schedule.
     */
    suspend fun rescheduleOutbox(id: Long, newTime: Long) {
        outboxDao.rescheduleOutbox(id, newTime)
    }

    // ==================== Expiry Feature ====================

    /**
     * Get all expired queued messages
     */
    fun getExpiredMessages(): Flow<List<OutboxEntity>> =
        outboxDao.getExpiredMessages()

    /**
     * Get count of expired messages
     */
    fun getExpiredCount(): Flow<Int> =
        outboxDao.getExpiredCount()

    /**
     * Retry an expired message
     */
    suspend fun retryExpiredMessage(id: Long) {
        // Acts on one outbox row by ID.
        outboxDao.retryExpiredMessage(id)
    }

    /**
     * Delete all expired messages from outbox
     */
    suspend fun deleteExpiredOutboxMessages() {
        // Works on the outbox table. cleanupExpiredMessages removes expired rows from the direct
        // message table instead.
        outboxDao.deleteExpiredMessages()
    }

    /**
     * Get the first QUEUED message for a recipient
     */
    suspend fun getFirstQueuedMessageForRecipient(recipientKey: String): OutboxEntity? =
        outboxDao.getFirstQueuedMessageForRecipient(recipientKey)

    /**
     * Get messages with UNSENT peers for a recipient
     */
    fun getUnsentMessagesForRecipient(recipientKey: String): Flow<List<OutboxEntity>> =
        outboxDao.getUnsentMessagesForRecipient(recipientKey)

    // ==================== Deletion Workflow ====================

    suspend fun deleteAllContacts() {
        // Removes contacts only. Messages, outbox rows, groups and games each have their own
        // delete-all method.
        contactDao.deleteAllContacts()
    }

    suspend fun deleteAllPeerViolations() {
        // Clears every peer violation record at once.
        peerViolationDao.deleteAllViolations()
    }

    // ==================== Chat Management ====================

    suspend fun deleteAllOutboxMessages() =
        outboxDao.clearAllOutboxMessages()

    // ==================== Group Chat ====================

    fun getAllGroupChats(): Flow<List<GroupEntity>> =
        groupChatDao.getAllGroupsFlow()

    /**
     * One-shot form of getAllGroupChats.
     */
    suspend fun getAllGroupChatsSync(): List<GroupEntity> =
        groupChatDao.getAllGroups()

    /**
     * Streams groups together with their membership rows in one relation.
     */
    fun getAllGroupChatsWithMembers(): Flow<List<GroupWithMembers>> =
        groupChatDao.getAllGroupsWithMembersFlow()

    fun getGroupChatFlow(groupPublicKey: String): Flow<GroupEntity?> =
        groupChatDao.getGroupFlow(groupPublicKey)

    /**
     * Returns null for an unknown group key.
     */
    suspend fun getGroupChat(groupPublicKey: String): GroupEntity? =
        groupChatDao.getGroup(groupPublicKey)

    /**
     * Returns null when the group is missing.
     */
    suspend fun getGroupChatWithMembers(groupPublicKey: String): GroupWithMembers? =
        groupChatDao.getGroupWithMembers(groupPublicKey)

    /**
     * Can emit null while the group does not exist.
     */
    fun getGroupChatWithMembersFlow(groupPublicKey: String): Flow<GroupWithMembers?> =
        groupChatDao.getGroupWithMembersFlow(groupPublicKey)

    /**
     * saveGroupChat inserts, while updateGroupChat below writes over an existing row.
     */
    suspend fun saveGroupChat(group: GroupEntity) =
        groupChatDao.insertGroup(group)

    /**
     * Writes every field of the passed entity.
     */
    suspend fun updateGroupChat(group: GroupEntity) =
        groupChatDao.updateGroup(group)

    /**
     * Takes the entity, not the key, so callers usually load it first with getGroupChat.
     */
    suspend fun deleteGroupChat(group: GroupEntity) =
        groupChatDao.deleteGroup(group)

    /**
     * Adds one membership row. Duplicate handling is in the DAO.
     */
    suspend fun addGroupMember(membership: GroupMembershipEntity) =
        groupChatDao.insertMembership(membership)

    /**
     * Deletes the membership row only. It records no creator removal, unlike
     * removeGroupMemberByCreator.
     */
    suspend fun removeGroupMember(groupPublicKey: String, memberPublicKey: String) =
        groupChatDao.removeMember(groupPublicKey, memberPublicKey)

    /**
     * Streaming form of getGroupChatMembers.
     */
    fun getGroupChatMembersFlow(groupPublicKey: String): Flow<List<GroupMembershipEntity>> =
        groupChatDao.getGroupMembersFlow(groupPublicKey)

    /**
     * One-shot form of getGroupChatMembersFlow.
     */
    suspend fun getGroupChatMembers(groupPublicKey: String): List<GroupMembershipEntity> =
        groupChatDao.getGroupMembers(groupPublicKey)

    /**
     * Checks membership rows, not the creator removal records.
     */
    suspend fun isGroupMember(groupPublicKey: String, memberPublicKey: String): Boolean =
        groupChatDao.isMember(groupPublicKey, memberPublicKey)

    /**
     * Streams every group that lists this member key.
     */
    fun getGroupsWithMember(memberPublicKey: String): Flow<List<GroupEntity>> =
        groupChatDao.getGroupsWithMemberFlow(memberPublicKey)

    /**
     * Returns null when the key is not a member of that group.
     */
    suspend fun getGroupMembership(groupPublicKey: String, memberPublicKey: String): GroupMembershipEntity? =
        groupChatDao.getMembership(groupPublicKey, memberPublicKey)

    /**
     * Defaults to the 100 messages the DAO selects, as the direct-message getConversation does.
     */
    fun getGroupChatMessages(groupPublicKey: String, limit: Int = 100): Flow<List<GroupMessageEntity>> =
        groupChatDao.getGroupMessages(groupPublicKey, limit)

    /**
     * Emits null for a group without messages.
     */
    fun getLastGroupChatMessageFlow(groupPublicKey: String): Flow<GroupMessageEntity?> =
        groupChatDao.getLastGroupMessageFlow(groupPublicKey)

    /**
     * One-shot form of getLastGroupChatMessageFlow.
     */
    suspend fun getLastGroupChatMessage(groupPublicKey: String): GroupMessageEntity? =
        groupChatDao.getLastGroupMessage(groupPublicKey)

    /**
     * Streaming form of getGroupUnreadCount.
     */
    fun getGroupUnreadCountFlow(groupPublicKey: String): Flow<Int> =
        groupChatDao.getUnreadCountFlow(groupPublicKey)

    /**
     * One-shot form of getGroupUnreadCountFlow.
     */
    suspend fun getGroupUnreadCount(groupPublicKey: String): Int =
        groupChatDao.getUnreadCount(groupPublicKey)

    /**
     * Group messages only. getTotalCombinedUnreadCount adds direct messages.
     */
    suspend fun getTotalGroupUnreadCount(): Int =
        groupChatDao.getTotalUnreadCount()

    /**
     * Two separate queries are added together. For example, 3 unread direct messages and 4 unread
     * group messages return 7. A write landing between the two reads can make the sum mix old and
     * new counts.
     */
    suspend fun getTotalCombinedUnreadCount(): Int =
        messageDao.getTotalUnreadCountOnce() + groupChatDao.getTotalUnreadCount()

    /**
     * Marks every message of one group. markGroupMessageAsRead handles a single message.
     */
    suspend fun markAllGroupMessagesAsRead(groupPublicKey: String) =
        groupChatDao.markAllMessagesAsRead(groupPublicKey)

    /**
     * Marks a single message by ID.
     */
    suspend fun markGroupMessageAsRead(messageId: String) =
        groupChatDao.markMessageAsRead(messageId)

    /**
     * Loads every group message of every group into memory.
     */
    suspend fun getAllGroupMessagesSync(): List<GroupMessageEntity> =
        groupChatDao.getAllGroupMessagesSync()

    /**
     * Returns null for an unknown message ID.
     */
    suspend fun getGroupChatMessage(messageId: String): GroupMessageEntity? =
        groupChatDao.getGroupMessage(messageId)

    /**
     * Insert behaviour for a duplicate ID is in the DAO.
     */
    suspend fun saveGroupChatMessage(message: GroupMessageEntity) =
        groupChatDao.insertGroupMessage(message)

    /**
     * Writes the whole entity back, replacing every field.
     */
    suspend fun updateGroupChatMessage(message: GroupMessageEntity) =
        groupChatDao.updateGroupMessage(message)

    /**
     * Changes only the plaintext of the message.
     */
    suspend fun updateGroupMessagePlaintext(messageId: String, plaintext: String) =
        groupChatDao.updateMessagePlaintext(messageId, plaintext)

    /**
     * Changes only the delivery type of one group message.
     */
    suspend fun updateGroupMessageDeliveryType(messageId: String, deliveryType: DeliveryType) =
        groupChatDao.updateDeliveryType(messageId, deliveryType)

    /**
     * Deletes a single group message by ID.
     */
    suspend fun deleteGroupMessage(messageId: String) =
        groupChatDao.deleteGroupMessage(messageId)

    /**
     * Returns the DAO's count of deleted rows. The cutoff is in epoch milliseconds.
     */
    suspend fun deleteOldGroupMessages(cutoffTime: Long): Int =
        groupChatDao.deleteOldMessages(cutoffTime)

    /**
     * The query is passed to the DAO unchanged.
     */
    suspend fun searchGroupMessages(query: String): List<GroupMessageEntity> =
        groupChatDao.searchGroupMessages(query)

    /**
     * Sets or clears the group's muted flag.
     */
    suspend fun updateGroupMuted(groupPublicKey: String, muted: Boolean) =
        groupChatDao.updateGroupMuted(groupPublicKey, muted)

    /**
     * Sets or clears the group's heartbeat flag.
     */
    suspend fun updateGroupHeartbeatEnabled(groupPublicKey: String, enabled: Boolean) =
        groupChatDao.updateGroupHeartbeatEnabled(groupPublicKey, enabled)
    
    /**
     * Stores the count as given, with no check against the current membership.
     */
    suspend fun updateGroupExpectedMemberCount(groupPublicKey: String, count: Int) =
        groupChatDao.updateExpectedMemberCount(groupPublicKey, count)
    
    /**
     * Takes no group key, so the DAO call is keyed by the member alone.
     */
    suspend fun updateGroupMemberContactStatus(memberPublicKey: String, isContact: Boolean) =
        groupChatDao.updateMemberContactStatus(memberPublicKey, isContact)

    /**
     * Only these two DAO calls run. Membership, ignored-member, removal and re-addition rows are
     * not cleared by this method.
     */
    suspend fun deleteAllGroups() {
        groupChatDao.deleteAllGroups()
        // Messages are deleted after groups. If this second call throws, the groups are already
        // gone and their messages remain.
        groupChatDao.deleteAllGroupMessages()
    }

    suspend fun ignoreGroupMember(groupId: String, memberPublicKey: String) {
        // The groupId parameter is stored as groupPublicKey, and the current time becomes
        // ignoredAt.
        groupChatDao.insertIgnoredMember(
            IgnoredGroupMemberEntity(
                groupPublicKey = groupId,
                ignoredMemberPublicKey = memberPublicKey,
                ignoredAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun unignoreGroupMember(groupId: String, memberPublicKey: String) {
        // Removes the ignore entry for that member of that group.
        groupChatDao.removeIgnoredMember(groupId, memberPublicKey)
    }

    /**
     * Streaming form of getIgnoredGroupMembers.
     */
    fun getIgnoredGroupMembersFlow(groupPublicKey: String): Flow<List<IgnoredGroupMemberEntity>> =
        groupChatDao.getIgnoredMembersFlow(groupPublicKey)

    /**
     * One-shot form of getIgnoredGroupMembersFlow.
     */
    suspend fun getIgnoredGroupMembers(groupId: String): List<IgnoredGroupMemberEntity> =
        groupChatDao.getIgnoredMembers(groupId)

    /**
     * Reads the entries that ignoreGroupMember writes.
     */
    suspend fun isGroupMemberIgnored(groupId: String, memberPublicKey: String): Boolean =
        groupChatDao.isMemberIgnored(groupId, memberPublicKey)

    // ==================== Peer Violations ====================

    suspend fun upsertPeerViolation(entity: PeerViolationEntity) =
        peerViolationDao.upsertViolation(entity)

    /**
     * Returns null when the peer has no violation record.
     */
    suspend fun getPeerViolation(peerPublicKey: String): PeerViolationEntity? =
        peerViolationDao.getViolation(peerPublicKey)

    /**
     * Removes the record for one peer.
     */
    suspend fun deletePeerViolation(peerPublicKey: String) =
        peerViolationDao.deleteViolation(peerPublicKey)

    /**
     * Loads every violation record at once.
     */
    suspend fun getAllPeerViolations() : List<PeerViolationEntity> =
        peerViolationDao.getAllViolations()

    /**
     * The default maxBytes is 10 * 1024 * 1024 = 10,485,760 bytes. Expired rows are removed first
     * so they do not count toward either limit, then the count trim runs, then the byte trim. Each
     * trim runs at most once per call.
     */
    suspend fun enforceRelayStorageQuota(maxBytes: Long = 10L * 1024 * 1024, maxCount: Int = 100) {
        // First, clean up expired messages
        relayQueueDao.deleteExpiredMessages()
        
        // Check count quota and delete oldest if over limit
        val messageCount = relayQueueDao.getActiveRelayCount()
        // Uses >=, so a queue at exactly maxCount is trimmed. For example, 100 rows with maxCount
        // 100 gives 100 * 0.1 = 10 rows deleted, while 5 rows with maxCount 5 gives 0.5, which
        // truncates to 0 and is then raised to 1.
        if (messageCount >= maxCount) {
            val toDelete = maxOf(1, (messageCount * 0.1).toInt()) // Remove 10% of oldest
            // The DAO picks which rows count as oldest.
            relayQueueDao.deleteOldestMessages(toDelete)
            // Logs the count as it was before this trim.
            DebugLogger.d("DralatoRepo", "Relay queue at limit ($messageCount/$maxCount), removed $toDelete oldest")
        }
        
        // Check storage quota
        val storageUsed = getRelayStorageUsed()
        // Storage is measured after the count trim, so bytes freed there are already excluded. The
        // check is strict, so exactly maxBytes is not trimmed.
        if (storageUsed > maxBytes) {
            // Count is read again because the count trim may have removed rows. This local
            // variable shadows the earlier one.
            val messageCount = relayQueueDao.getActiveRelayCount()
            // At least one row is always removed here too, as in the count trim. With fewer than 5
            // rows, 20% truncates to 0, so maxOf raises it to 1.
            // Example: 4 rows gives 4 * 0.2 = 0.8, which becomes 0 and then 1, while 12 rows gives 2.
            val toDelete = maxOf(1, (messageCount * 0.2).toInt()) // Remove 20% of oldest
            // Only one pass runs. If the queue is still over maxBytes afterwards, it stays over
            // until the next call.
            relayQueueDao.deleteOldestMessages(toDelete)
            // Reports the byte total measured before this trim, not after it.
            DebugLogger.d("DralatoRepo", "Relay storage over quota ($storageUsed/$maxBytes bytes), removed $toDelete oldest")
        }
    }
    
    /**
     * Raises the stored epoch by the DAO's own rule. updateGroupChainKey sets a given epoch
     * instead.
     */
    suspend fun incrementGroupChainEpoch(groupPublicKey: String) =
        groupChatDao.incrementGroupChainEpoch(groupPublicKey)
    
    /**
     * Writes the key and the epoch together in one DAO call.
     */
    suspend fun updateGroupChainKey(groupPublicKey: String, chainKey: String, epoch: Int) =
        groupChatDao.updateGroupChainKey(groupPublicKey, chainKey, epoch)

// ==================== Resilience & Escalation Tracking ====================

    /**
     * Update the last creator message timestamp for a group
     */
    suspend fun updateGroupLastCreatorMessageAt(groupPublicKey: String, timestamp: Long) =
        groupChatDao.updateLastCreatorMessageAt(groupPublicKey, timestamp)
    
    // ==================== Rate Limiting ====================
    
    /**
     * Get count of messages sent to a specific recipient (for rate limiting)
     */
    suspend fun getRateLimitCount(senderPublicKey: String, recipientKey: String) = 
        rateLimitDao.getMessageCountToRecipient(senderPublicKey, recipientKey)
    
    /**
     * Get oldest message timestamp to calculate rate limit expiry
     */
    suspend fun getRateLimitOldestTimestamp(senderPublicKey: String, recipientKey: String) = 
        rateLimitDao.getOldestMessageTimestamp(senderPublicKey, recipientKey)
    
    /**
     * Get rate limit records for a sender
     */
    suspend fun getRateLimitRecords(senderPublicKey: String) =
        rateLimitDao.getRecordsForSender(senderPublicKey)

    /**
     * Record a message for rate limiting
     */
    suspend fun recordRateLimitMessage(senderPublicKey: String, recipientKey: String, messageId: String) =
        rateLimitDao.recordMessage(
            RateLimitEntity(
                senderPublicKey = senderPublicKey,
                recipientPublicKey = recipientKey,
                messageId = messageId,
                timestamp = System.currentTimeMillis()
            )
        )
    
    /**
     * Cleanup old rate limit records
     */
    suspend fun cleanupRateLimitRecords() = rateLimitDao.cleanupOldEntries()
    
    // ==================== Relay Queue ====================
    
    /**
     * Get all active relay messages waiting to be delivered
     */
    suspend fun getActiveRelayMessages() = relayQueueDao.getActiveRelayMessages()

    /**
     * Confirms delivery for the pair of message ID and recipient key, not by message ID alone.
     */
    suspend fun markRelayDeliveryConfirmed(messageId: String, recipientKey: String) =
        relayQueueDao.markDeliveryConfirmed(messageId, recipientKey)

    /**
     * One-shot form of getActiveRelayCountFlow.
     */
    suspend fun getActiveRelayCount() = relayQueueDao.getActiveRelayCount()

    // ==================== Relay Queue Enforcement ====================

    /**
     * Get count of active relay messages from a sender
     */
    suspend fun getRelayCountForSender(senderPublicKey: String) = 
        relayQueueDao.getRelayCountForSender(senderPublicKey)
    
    /**
     * Get total bytes used by relay queue
     */
    suspend fun getRelayStorageUsed(): Long = 
        relayQueueDao.getTotalRelayStorageBytes() ?: 0L
    
    /**
     * Counts relay rate-limit records for one sender. getRelayRateLimitGlobalCount counts across
     * all senders.
     */
    suspend fun getRelayRateLimitCountForSender(senderPublicKey: String) =
        relayRateLimitDao.getCountForSender(senderPublicKey)
    
    /**
     * Get global rate limit count
     */
    suspend fun getRelayRateLimitGlobalCount() = 
        relayRateLimitDao.getGlobalCount()
    
    /**
     * Record a message from unknown sender for rate limiting
     */
    suspend fun recordRelayFromUnknownSender(senderPublicKey: String) =
        relayRateLimitDao.recordRelay(
            RelayRateLimitEntity(senderPublicKey = senderPublicKey, timestamp = System.currentTimeMillis())
        )
    
    /**
     * Cleanup old relay rate limit records
     */
    suspend fun cleanupRelayRateLimitRecords() = relayRateLimitDao.cleanupOldEntries()
    
    /**
     * Save a message to the relay queue for forwarding
     */
    suspend fun saveRelayMessage(entity: RelayQueueEntity) =
        relayQueueDao.insertRelayMessage(entity)
    
    /**
     * Update an existing relay message
     */
    suspend fun updateRelayMessage(entity: RelayQueueEntity) =
        relayQueueDao.updateRelayMessage(entity)
    
    /**
     * Update sentToPeers for a specific message in the relay queue.
     */
    suspend fun updateRelaySentToPeers(messageId: String, sentToPeers: String) =
        relayQueueDao.updateSentToPeers(messageId, sentToPeers)
    
    /**
     * Get a relay message by ID.
     */
    suspend fun getRelayMessage(messageId: String) =
        relayQueueDao.getRelayMessage(messageId)

    /**
     * Check if a relay message already exists (by ID)
     */
    suspend fun relayMessageExists(messageId: String): Boolean =
        relayQueueDao.messageExists(messageId)

    /**
     * Delete a relay message
     */
    suspend fun deleteRelayMessage(messageId: String) =
        relayQueueDao.deleteRelayMessage(messageId)
    
    /**
     * Cleanup expired relay messages
     */
    suspend fun cleanupExpiredRelayMessages() = relayQueueDao.deleteExpiredMessages()

    // ==================== Message Deduplication ====================

    /**
     * Check if we've seen this message ID before
     */
    suspend fun hasSeenMessage(messageId: String) = rateLimitDao.hasSeenMessage(messageId)

    /**
     * Removes every relay row, including ones not yet expired.
     */
    suspend fun deleteAllRelayMessages() =
        relayQueueDao.deleteAllRelayMessages()

    // ==================== Group Member Removal ====================

    /**
     * Mark a member as removed by the group creator
     */
    suspend fun removeGroupMemberByCreator(groupPublicKey: String, memberPublicKey: String) {
        // The removal is stored by short hash rather than full key, so
        // isGroupMemberRemovedByCreator and undoGroupMemberRemoval must be given the hash.
        val shortHash = DralatoProtocol.getShortHash(memberPublicKey)
        // The current time becomes the removal timestamp. cleanupOldGroupMemberRemovals never
        // deletes these rows.
        groupChatDao.insertMemberRemoval(GroupMemberRemovalEntity(
            groupPublicKey = groupPublicKey,
            removedMemberShortHash = shortHash,
            removalTimestamp = System.currentTimeMillis()
        ))
    }

    // ==================== Group Member Management ====================

    suspend fun markGroupMemberRemovedByShortHash(groupPublicKey: String, shortHash: String) {
        // Writes the same kind of removal row as removeGroupMemberByCreator, for callers that
        // already hold only the short hash.
        groupChatDao.insertMemberRemoval(GroupMemberRemovalEntity(
            groupPublicKey = groupPublicKey,
            removedMemberShortHash = shortHash,
            removalTimestamp = System.currentTimeMillis()
        ))
    }

    /**
     * Deletes the removal row for the hash and records no re-addition. The re-add methods do both.
     */
    suspend fun undoGroupMemberRemoval(groupPublicKey: String, shortHash: String) =
        groupChatDao.removeMemberRemoval(groupPublicKey, shortHash)

    /**
     * Passes no time cutoff, unlike getActiveGroupMemberReAdditions, so which removals count as
     * active is decided by the DAO.
     */
    suspend fun getActiveGroupMemberRemovals(groupPublicKey: String) =
        groupChatDao.getActiveRemovals(groupPublicKey)

    /**
     * Includes every removal row for the group.
     */
    suspend fun getAllGroupMemberRemovals(groupPublicKey: String) =
        groupChatDao.getAllRemovals(groupPublicKey)

    /**
     * Re-add a member after creator removal
     */
    suspend fun reAddGroupMemberByCreator(groupPublicKey: String, memberPublicKey: String) {
        // Hashes the full key the same way removeGroupMemberByCreator does, so the removal row
        // written there is matched here.
        val shortHash = DralatoProtocol.getShortHash(memberPublicKey)
        // The re-addition is recorded before the removal row is deleted. If the delete throws,
        // both a removal and a re-addition exist for that hash.
        groupChatDao.insertMemberReAddition(GroupMemberReAdditionEntity(
            groupPublicKey = groupPublicKey,
            readdedMemberShortHash = shortHash,
            readditionTimestamp = System.currentTimeMillis()
        ))
        // Also remove from removed members
        groupChatDao.removeMemberRemoval(groupPublicKey, shortHash)
    }

    /**
     * Same two steps as reAddGroupMemberByCreator, for callers that already hold the short hash.
     */
    suspend fun markGroupMemberReAddedByShortHash(groupPublicKey: String, shortHash: String) {
        groupChatDao.insertMemberReAddition(GroupMemberReAdditionEntity(
            groupPublicKey = groupPublicKey,
            readdedMemberShortHash = shortHash,
            readditionTimestamp = System.currentTimeMillis()
        ))
        // Also remove from removed members
        groupChatDao.removeMemberRemoval(groupPublicKey, shortHash)
    }

    // ==================== Group Member Re-Addition ====================

    /**
     * Check if a short hash was removed by the creator
     */
    suspend fun isGroupMemberRemovedByCreator(groupPublicKey: String, shortHash: String) =
        groupChatDao.isMemberRemoved(groupPublicKey, shortHash)

    /**
     * Get re-additions of the last 7 days for a group
     */
    suspend fun getActiveGroupMemberReAdditions(groupPublicKey: String) =
        groupChatDao.getActiveReAdditions(groupPublicKey, System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L))

    /**
     * Delete re-additions older than 7 days
     */
    suspend fun cleanupOldGroupMemberReAdditions() =
        groupChatDao.cleanupOldReAdditions(System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L))

    // ==================== Game Sessions ====================

    fun getAllGames(): Flow<List<GameSessionEntity>> =
        gameDao.getAllGames()

    /**
     * Streams active games only. getAllGames streams all of them.
     */
    fun getActiveGames(): Flow<List<GameSessionEntity>> =
        gameDao.getActiveGames()

    /**
     * Streams the DAO's pending-move count.
     */
    fun getPendingGameMoveCount(): Flow<Int> =
        gameDao.getPendingMoveCount()

    /**
     * Returns null for an unknown session ID.
     */
    suspend fun getGame(sessionId: String): GameSessionEntity? =
        gameDao.getGame(sessionId)

    /**
     * Can emit null while the session does not exist.
     */
    fun getGameFlow(sessionId: String): Flow<GameSessionEntity?> =
        gameDao.getGameFlow(sessionId)

    /**
     * One-shot list, filtered by opponent key and active state.
     */
    suspend fun getActiveGamesWithOpponent(opponentKey: String): List<GameSessionEntity> =
        gameDao.getActiveGamesWithOpponent(opponentKey)

    /**
     * saveGame inserts, while updateGame writes over an existing session.
     */
    suspend fun saveGame(game: GameSessionEntity) =
        gameDao.insertGame(game)

    /**
     * Writes the whole entity back.
     */
    suspend fun updateGame(game: GameSessionEntity) =
        gameDao.updateGame(game)

    /**
     * Deletes by session ID. No entity is needed.
     */
    suspend fun deleteGame(sessionId: String) =
        gameDao.deleteGame(sessionId)

    /**
     * Clears every game session, active or not.
     */
    suspend fun deleteAllGames() {
        gameDao.deleteAllGames()
    }

    /**
     * Takes no time argument, so the timeout rule is entirely in the DAO.
     */
    suspend fun expireTimedOutGames() =
        gameDao.expireTimedOutGames()

    /** Cleanup old game records */
    suspend fun cleanupOldGames() {
        // Delete games older than 30 days
        val thirtyDaysAgo = System.currentTimeMillis() - (30 * 24 * 60 * 60 * 1000L)
        // 30 * 24 * 60 * 60 is 2,592,000 and fits in an Int. Multiplying by 1000L makes the
        // product a Long of 2,592,000,000 milliseconds, which would overflow an Int.
        gameDao.cleanupOldGames(thirtyDaysAgo)
    }
}
