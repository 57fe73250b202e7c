package com.dralato.app.ui

import android.content.Context
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.messaging.BatchResult
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.messaging.QueueResult
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger

class DralatoViewModel(
    private val context: Context
) {

    private val repository = DralatoRepository.getInstance(context)
    private val cryptoManager = CryptographyManager.getInstance(context)
    private val outboxService = OutboxBatchingService.getInstance(context)

    /**
     * Internal function to delete a group immediately
     */
    private suspend fun deleteGroupInternal(groupPublicKey: String) {
        // Get group info before deleting
        val group = repository.getGroupChat(groupPublicKey)
        // Only the creator may delete, and a missing group is treated the same way: nothing is
        // changed.
        if (group == null || !group.isCreator) {
            DebugLogger.e("GroupChat", "Cannot delete group - not creator or group not found")
            return
        }

        val myPublicKey = cryptoManager.getPublicKeyString()
        var canDeleteSafely = false
        var hasOtherMembers = true

        // Step 1: Check if there are other members to notify
        val members = repository.getGroupChatMembers(groupPublicKey)
        // The caller's own key is excluded, so a group whose only member is the caller counts as
        // having no one to notify.
        val otherMembers = members.filter { it.memberPublicKey != myPublicKey }

        if (otherMembers.isEmpty()) {
            // Single-member group: skip sending deletion message
            DebugLogger.d("GroupChat", "Group has no other members - skipping deletion message")
            DebugLogger.i("GroupChat", "Single-member group - deleting without broadcast")
            hasOtherMembers = false
            canDeleteSafely = true // No one to notify, safe to delete
        }

        // Step 2: Send GROUP_DELETED system message (only if there are other members)
        if (hasOtherMembers) {
            DebugLogger.d("GroupChat", "Sending GROUP_DELETED message to ${otherMembers.size} other member(s)")
            DebugLogger.i("GroupChat", "Notifying ${otherMembers.size} member(s) of group deletion")
            try {
                // Create system formatted message
                val systemMessage = DralatoProtocol.formatGroupDeletedMessage()

                // Queue as group broadcast with EMERGENCY priority
                val timestamp = System.currentTimeMillis()
                // The ID is built from the message text, the current time and the sender key.
                val messageID = cryptoManager.generateMessageId(systemMessage, timestamp, myPublicKey)

                val queueResult = outboxService.queueGroupMessage(
                    groupPublicKey,
                    systemMessage,
                    MessagePriority.EMERGENCY,
                    messageID,
                    "GROUP-DELETED"
                )

                // Every outcome other than Queued leaves canDeleteSafely false, so the group stays
                // in place and deletion can be retried later.
                when (queueResult) {
                    is QueueResult.Queued -> {
                        DebugLogger.d("GroupChat", "Delete system message queued: seq=${queueResult.sequenceNumber}")

                        // Encrypt the message now, before deleting the group
                        val result = outboxService.processBatch()
                        DebugLogger.d("GroupChat", "Delete message encrypted and sent: $result")

                        // Verify encryption succeeded
                        when (result) {
                            is BatchResult.Success -> {
                                // A Success result can still report failures; deletion goes ahead
                                // only when failed is zero.
                                if (result.failed > 0) {
                                    DebugLogger.e("GroupChat", "Delete message encryption failed (${result.failed} failures) - NOT deleting group")
                                } else {
                                    DebugLogger.d("GroupChat", "Delete message encryption succeeded - safe to delete group")
                                    canDeleteSafely = true
                                }
                            }
                            is BatchResult.Failed -> {
                                DebugLogger.e("GroupChat", "Delete message batch processing failed: ${result.reason} - NOT deleting group")
                            }
                            else -> {}
                        }
                    }
                    is QueueResult.Failed -> {
                        DebugLogger.e("GroupChat", "Failed to queue delete message: ${queueResult.reason} - NOT deleting group")
                    }
                    is QueueResult.RateLimited -> {
                        DebugLogger.w("GroupChat", "Rate limited delete message: ${queueResult.message} - NOT deleting group")
                    }
                    is QueueResult.QueueFull -> {
                        DebugLogger.w("GroupChat", "Outbox queue full - delete message not queued - NOT deleting group")
                    }
                    is QueueResult.CreatorHeartbeatExpired -> {
                        DebugLogger.w("GroupChat", "Creator heartbeat expired - delete message not queued - NOT deleting group")
                    }
                }
            } catch (e: Exception) {
                // Any exception while queueing or processing also blocks deletion.
                DebugLogger.e("GroupChat", "Error sending delete message: ${e.message} - NOT deleting group")
            }
        }

        // The local delete only happens after a broadcast that encrypted with no failures, or when
        // there is no one else to notify.
        if (!canDeleteSafely) {
            DebugLogger.e("GroupChat", "Cannot delete group - failed to send deletion message to members")
            return // Abort deletion
        }

        // Step 2b: Now safe to delete locally
        repository.deleteGroupChat(group)
        DebugLogger.d("GroupChat", "Deleted group: $groupPublicKey")

        // Step 2c: Clean up any remaining outbox messages for this group
        repository.deleteOutboxMessagesForRecipient(groupPublicKey)
        DebugLogger.d("GroupChat", "Cleaned up outbox messages for deleted group")
    }

    /**
     * Check if a name would be a duplicate contact and generate a suggestion
     * Returns the suggested name if duplicate, null otherwise
     */
    private suspend fun generateNicknameSuggestionIfDuplicate(name: String): String? {
        // Check if contact with this name already exists
        val allContacts = repository.getAllContactsSync()
        // Names are compared exactly, so case or spacing differences do not count as duplicates.
        val duplicateCount = allContacts.count { it.name == name }

        // If no duplicate, return null (no suggestion needed)
        if (duplicateCount == 0) {
            return null
        }

        // Generate suggestion by adding next number: "Name 2", "Name 3", etc.
        val index = duplicateCount + 1
        return "$name $index"
    }

}
