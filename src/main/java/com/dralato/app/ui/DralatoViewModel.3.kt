/*
 * Handles three messaging flows over the injected repository, crypto manager and outbox service.
 * Leaving a group sends a MEMBER_LEFT notice through the outbox and runs a batch at once, and
 * local data is deleted only once that batch step resolves. An emergency message first saves a
 * PENDING placeholder and then hands the same text and id to the outbox at EMERGENCY priority.
 * When a contact gains a session, that sender's pending-key group messages are marked delivered in
 * a background coroutine.
 */
package com.dralato.app.ui

import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupDeliveryStatus
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.messaging.BatchResult
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.messaging.QueueResult
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * All collaborators come from the constructor; coroutines started by this class run in the
 * supplied viewModelScope, so their lifetime follows whoever owns that scope.
 */
class DralatoViewModel(
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val outboxService: OutboxBatchingService,
    private val viewModelScope: CoroutineScope
) {

    /** Leave a group and clean up local data */
    private suspend fun leaveGroupInternal(groupId: String) {
        // A missing group ends the call before any member lookup or outbox work, so nothing is
        // sent and nothing is deleted.
        val group = repository.getGroupChat(groupId)

        if (group == null) {
            DebugLogger.e("GroupChat", "Cannot leave group - group not found")
            return
        }

        // The group is only deleted once the leave message was queued and encrypted;
        // otherwise the group stays on the device.

        val myPublicKey = cryptoManager.getPublicKeyString()
        // Members are compared by public key; removing our own key decides whether anyone still
        // needs the leave notice.
        val groupMembers = repository.getGroupChatMembers(groupId)

        // Send leave notification to other group members before deleting locally
        val otherMembers = groupMembers.filter { it.memberPublicKey != myPublicKey }

        // This flag is the only gate for deletion. It becomes true in three cases: no other
        // members, a batch success with zero failures, or an expired creator heartbeat.
        var leaveEncryptionSucceeded = false

        if (otherMembers.isEmpty()) {
            // No one needs the leave message, safe to delete
            DebugLogger.d("GroupChat", "Group has no other members - skipping leave message")
            leaveEncryptionSucceeded = true
        } else {
            DebugLogger.d("GroupChat", "Sending MEMBER_LEFT message to ${otherMembers.size} other member(s)")

            try {
                // The contact flow is read once with first(); if there is no contact row for our
                // own key, the notice is signed with the fallback name "Member".
                val myParticipant = repository.getContactFlow(myPublicKey).first()
                val myName = myParticipant?.name ?: "Member"

                val leaveMessage = DralatoProtocol.formatMemberLeftMessage(myName)

                // Queue leave message (one broadcast reaches all members)
                val messageId = cryptoManager.generateMessageId(leaveMessage, System.currentTimeMillis(), myPublicKey)
                // One group payload is queued for the whole group rather than one per member. The
                // message id is derived from the text, the current time and our key, while
                // localMessageId is a fixed label.
                val queueResult = outboxService.queueGroupMessage(
                    groupId = groupId,
                    payload = leaveMessage,
                    priority = MessagePriority.EMERGENCY,
                    messageId = messageId,
                    localMessageId = "GROUP-MEMBER-LEFT"
                )

                when (queueResult) {
                    is QueueResult.Queued -> {
                        DebugLogger.d("GroupChat", "Leave system message queued: seq=${queueResult.sequenceNumber}")

                        // Process batch to encrypt and send
                        val result = outboxService.processBatch()

                        // processBatch runs right after queuing, so the encryption outcome is
                        // known before the deletion decision below.
                        DebugLogger.d("GroupChat", "Leave message encrypted and sent: $result")

                        // BatchResult.Success with failed==0 means all messages encrypted successfully
                        when (result) {
                            is BatchResult.Success -> {
                                // Any nonzero failure count keeps the group. For example, Success
                                // with failed = 1 logs an error and leaves the flag false, and
                                // only failed = 0 allows deletion.
                                if (result.failed > 0) {
                                    DebugLogger.e("GroupChat",
                                        "Leave message encryption failed (${result.failed} failures) - " +
                                        "NOT deleting group")
                                } else {
                                    DebugLogger.d("GroupChat", "Leave message encryption succeeded - safe to delete group")
                                    leaveEncryptionSucceeded = true
                                }
                            }
                            is BatchResult.Failed -> {
                                // A failed batch, like any BatchResult variant other than Success,
                                // leaves the flag false.
                                DebugLogger.e("GroupChat",
                                    "Leave message batch processing failed: ${result.reason} - " +
                                    "NOT deleting group")
                            }
                            else -> {}
                        }
                    }

                    is QueueResult.Failed -> {
                        // Queue rejections (failure, rate limit, full queue) all leave the group
                        // on the device, so the user can try leaving again later.
                        DebugLogger.e("GroupChat",
                            "Failed to queue leave message: ${queueResult.reason} - " +
                            "NOT deleting group")
                    }

                    is QueueResult.RateLimited -> {
                        DebugLogger.w("GroupChat",
                            "Rate limited leave message: ${queueResult.message} - " +
                            "NOT deleting group")
                    }

                    is QueueResult.QueueFull -> {
                        DebugLogger.w("GroupChat",
                            "Outbox queue full - leave message not queued - " +
                            "NOT deleting group")
                    }

                    is QueueResult.CreatorHeartbeatExpired -> {
                        // The group is deleted locally without a leave message
                        DebugLogger.w("GroupChat",
                            "Creator heartbeat expired - leave message not queued, deleting group locally")
                        // This is the one queue outcome where the group is deleted even though no
                        // notice was queued.
                        leaveEncryptionSucceeded = true
                    }
                }

            } catch (e: Exception) {
                // Exceptions from the contact lookup, id generation, queuing or batch processing
                // all land here, before the flag could be set.
                DebugLogger.e("GroupChat", "Error sending leave message: ${e.message} - " +
                    "NOT deleting group")
                // leaveEncryptionSucceeded remains false - will not delete
            }
        }

        // Delete group locally only if the leave message was handled successfully
        if (leaveEncryptionSucceeded) {
            // Deletion uses the entity fetched at the start of the call, not a fresh read.
            repository.deleteGroupChat(group)
            DebugLogger.d("GroupChat", "Left group and deleted from device: $groupId")
        } else {
            // Group remains on device with all members and data intact
            DebugLogger.e("GroupChat", "Cannot delete group - leave message was not sent successfully")
        }
    }

    /**
     * Send an emergency priority message
     */
    private suspend fun sendEmergencyMessage(contactPublicKey: String, text: String) {

        // An unknown contact returns silently, before any placeholder is saved or anything is
        // queued.
        val contact = repository.getContact(contactPublicKey) ?: return

        // Get next sequence number
        val lastMessage = repository.getLastMessage(contactPublicKey)
        // The sequence number continues from the last stored message for this contact. If the last
        // message has sequence 41, this one gets 42; with no messages it gets 1. The local id
        // "pending_<millis>_42" is stored on the placeholder and passed as messageUUID, so the
        // saved row and the outbox entry share one id. The placeholder is saved before queuing,
        // with empty encryptedContent and PENDING status, so the text exists locally even before
        // the outbox encrypts it.
        val nextSeq = (lastMessage?.sequenceNumber ?: 0) + 1

        // Generate unique local ID
        val localId = "pending_${System.currentTimeMillis()}_$nextSeq"

        // Create placeholder message
        val placeholderMessage = MessageEntity(
            id = localId,
            senderPublicKey = contactPublicKey,
            direction = MessageDirection.SENT,
            encryptedContent = "", // Empty placeholder
            plaintextContent = text,
            timestamp = System.currentTimeMillis(),
            sequenceNumber = nextSeq,
            status = MessageStatus.PENDING,
            isEmergency = true, // Mark as emergency in database
            isRead = true
        )

        // Save placeholder
        repository.saveMessage(placeholderMessage)

        // Queue with emergency priority
        outboxService.queueMessage(
            recipientPublicKey = contactPublicKey,
            plaintextContent = text,
            priority = MessagePriority.EMERGENCY,
            messageUUID = localId
        )
    }

    /**
     * Switches to Dispatchers.IO and only writes a debug log; the log text attributes queuing of
     * the invite to createGroup().
     */
    private suspend fun trySendGroupInviteDirect(contactPublicKey: String, groupId: String, encryptedInviteToken: String) =
        withContext(Dispatchers.IO) {
            DebugLogger.d("Security", "Group invite already queued by createGroup() - no additional action needed")
        }

    /**
     * Unlock (deliver) group messages from a contact who just established a session
     */
    private fun unlockGroupMessagesFromContact(contactPublicKey: String) {
        // The call returns at once and the caller cannot await the work; all outcomes are reported
        // only through the logger.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Find all group messages in PENDING_KEY status from this sender
                val allGroups = repository.allGroupChats.first()
                // The group list is a one-time snapshot taken with first(), so groups added while
                // this loop runs are not visited.
                allGroups.forEach { group ->
                    val pendingMessages = repository.getPendingKeyMessagesFromSender(group.groupId, contactPublicKey)
                    // The counter restarts for each group, so each log line reports only that
                    // group's count.
                    var deliveredCount = 0

                    pendingMessages.forEach { msg ->
                        // Key is now established - mark as delivered
                        repository.updateGroupMessageStatus(group.groupId, msg.id, GroupDeliveryStatus.DELIVERED)
                        // Each message is updated with its own repository call; if one update
                        // throws, earlier updates in the same group stay applied.
                        deliveredCount++
                    }

                    // Groups with nothing pending log nothing. Three pending messages log
                    // "Unlocked 3 ...".
                    if (deliveredCount > 0) {
                        DebugLogger.i("GroupChat", "Unlocked $deliveredCount pending group messages from newly-added member")
                    }
                }
            } catch (e: Exception) {
                // The try wraps the whole loop, so an exception in one group stops processing of
                // every group after it.
                DebugLogger.e("GroupChat", "Failed to unlock group messages: ${e.message}")
            }
        }
    }

}
