package com.dralato.app.ui

import androidx.compose.runtime.internal.StabilityInferred
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.cryptography.EncryptedMessage
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.messaging.QueueResult
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.util.AchievementId
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

@StabilityInferred(parameters = 0)
class DralatoViewModel {

    // Repository and Crypto
    private val repository: DralatoRepository
    private val cryptoManager: CryptographyManager

    // Outbox Pattern Services
    private val outboxService: OutboxBatchingService

    val statsManager: StatsManager

    private val viewModelScope: CoroutineScope

    suspend fun sendGroupInvite(groupId: String, recipientPublicKey: String, recipientName: String) {
        try {
            DebugLogger.d("GroupInvite", "=== SENDING GROUP INVITE ===")
            DebugLogger.d("GroupInvite", "Recipient: $recipientName ($recipientPublicKey)")
            DebugLogger.d("GroupInvite", "Group: $groupId")

            // Get group from database
            val group = repository.getGroupChat(groupId)
            if (group == null) {
                DebugLogger.e("GroupInvite", "Group not found: $groupId")
                throw IllegalStateException("Group not found")
            }

            DebugLogger.d("GroupInvite", "Group found: ${group.groupName}")

            // SECURITY: Only creator can send invites
            if (!group.isCreator) {
                DebugLogger.e("GroupInvite", "SECURITY: Only group creator can send invites - DENIED")
                throw SecurityException("Only group creator can invite members")
            }

            // Decrypt group private key from storage
            val parts = group.groupPrivateKey.split(":")
            // The stored key must be exactly two colon-separated fields, which become the two
            // parts of an EncryptedMessage. A value with no colon, or with extra colons, is
            // rejected before any decryption is tried.
            if (parts.size != 2) {
                throw IllegalStateException("Invalid group private key format")
            }
            val encryptedPrivateKey = EncryptedMessage(parts[0], parts[1])
            val decryptedPrivateKey = cryptoManager.decryptGroupPrivateKeyFromStorage(encryptedPrivateKey)

            // Encrypt group private key to recipient's public key
            val eciesEncrypted = cryptoManager.encryptGroupPrivateKey(decryptedPrivateKey, recipientPublicKey)

            // Sign the invite
            val timestamp = System.currentTimeMillis()
            val inviterPublicKey = cryptoManager.getPublicKeyString()
            // Get current member count for invite
            val members = repository.getGroupChatMembers(groupId)
            // The count is read before the invitee is added, so it does not include the recipient.
            val memberCount = members.size
            DebugLogger.d("GroupInvite", "Current group members: $memberCount")
            // The signed text joins the group id, recipient key and timestamp with pipes. This
            // same timestamp is also placed in the invite, so any change to this layout or to the
            // value sent must be matched wherever the signature is checked.
            val inviteData = "INVITE|$groupId|$recipientPublicKey|$timestamp"
            val signature = cryptoManager.signMessage(inviteData)

            // Attach removed member hashes
            val removals = repository.getActiveGroupMemberRemovals(groupId)
            val removedHashes = removals.map { it.removedMemberShortHash }

            // Create invite message with the encrypted group key
            val heartbeatState = if (group.creatorHeartbeatEnabled) "CHBE" else "CHBD"
            // The group key is encrypted to the recipient's public key, so only that recipient can
            // read it. The removed-member hashes, chain seed, chain epoch and heartbeat flag go
            // along with the invite.
            val inviteMessage = GroupInviteMessage(
                groupId = groupId,
                groupName = group.groupName,
                encryptedGroupKeyForSelf = eciesEncrypted.ciphertext,
                encryptedGroupKeyForSelfIv = eciesEncrypted.iv,
                memberCount = memberCount,
                source = emptyList(),
                timestamp = timestamp,
                inviterPublicKey = inviterPublicKey,
                signature = signature,
                removedMembers = removedHashes,
                chainSeedB64 = group.chainSeed,
                chainEpoch = group.chainEpoch,
                creatorHeartbeatState = heartbeatState
            )

            // Serialize the invite
            val inviteJson = Json { classDiscriminator = "messageType" }
                .encodeToString(GroupInviteMessage.serializer(), inviteMessage)

            // Log whether JSON contains messageType field
            DebugLogger.d("GroupInvite", "Invite payload: ${inviteJson.length} chars, contains 'messageType': ${inviteJson.contains("messageType")}")

            // Try direct send first
            val directSendSuccess = trySendGroupInviteDirect(inviteJson, recipientPublicKey, recipientName)

            if (directSendSuccess) {
                // Successfully sent directly, still add to group but no outbox needed
                addGroupMember(groupId, recipientPublicKey, recipientName)
                DebugLogger.i("GroupInvite", "Group invite delivered DIRECTLY to $recipientName (outbox bypassed)")
                // A direct delivery returns here, so the invite never enters the outbox and the
                // recipient is added to the member list without any queue result.
                return
            }

            // If direct send failed, fall back to the outbox
            DebugLogger.d("GroupInvite", "Falling back to outbox for $recipientName")
            // Invites are queued at EMERGENCY priority, while ordinary group messages use NORMAL.
            val result = outboxService.queueMessage(
                recipientPublicKey = recipientPublicKey,
                message = inviteJson,
                priority = MessagePriority.EMERGENCY,
                messageType = "GROUP-INVITE"
            )

            DebugLogger.d("GroupInvite", "Outbox queue result: $result")

            // In the Queued case the recipient is added as a member. Failed, RateLimited and
            // QueueFull throw, so the recipient is not added. CreatorHeartbeatExpired neither adds
            // the recipient nor throws.
            when (result) {
                is QueueResult.Queued -> {
                    // Add to group members
                    addGroupMember(groupId, recipientPublicKey, recipientName)
                    DebugLogger.d("GroupInvite", "Successfully queued group invite to $recipientName via outbox")
                }
                is QueueResult.Failed -> {
                    DebugLogger.e("GroupInvite", "Failed to queue invite: ${result.reason}")
                    throw IllegalStateException("Failed to queue invite: ${result.reason}")
                }
                is QueueResult.RateLimited -> {
                    DebugLogger.e("GroupInvite", "Rate limited: ${result.message}")
                    throw IllegalStateException("Rate limited: ${result.message}")
                }
                is QueueResult.QueueFull -> {
                    DebugLogger.e("GroupInvite", "Outbox queue full")
                    throw IllegalStateException("Outbox queue limit reached")
                }
                is QueueResult.CreatorHeartbeatExpired -> {
                }
            }
        } catch (e: Exception) {
            DebugLogger.e("GroupInvite", "Failed to send group invite", e)
            // The exception is logged and then thrown again, so callers still see
            // SecurityException or IllegalStateException unchanged.
            throw e
        }
    }

    suspend fun sendGroupMessage(groupPublicKey: String, messageText: String, isBurnMessage: Boolean) {
        // The work runs in a coroutine launched on the IO dispatcher, so this function returns
        // before queueing finishes. Errors are logged inside that coroutine and never reach the
        // caller.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Generate unique messageId for tracking
                val senderPublicKey = cryptoManager.getPublicKeyString()
                val timestamp = System.currentTimeMillis()
                // The id comes from the text, the timestamp and the sender key. The same id is
                // used for the outbox entry and the local record, so delivery tracking can match
                // them.
                val messageId = cryptoManager.generateMessageId(messageText, timestamp, senderPublicKey)

                // Queue group message with unique messageId for delivery tracking
                val messageType = if (isBurnMessage) "BM" else "GROUP-MESSAGE"
                val result = outboxService.queueGroupMessage(
                    groupPublicKey = groupPublicKey,
                    message = messageText,
                    priority = MessagePriority.NORMAL,
                    messageId = messageId,
                    messageType = messageType
                )

                when (result) {
                    is QueueResult.Queued -> {
                        DebugLogger.d("GroupChat", "Group message queued: seq ${result.sequenceNumber}")

                        // Achievement tracking: Increment message count
                        // Track first message timestamp
                        if (statsManager.get(StatKey.FIRST_MESSAGE_TIMESTAMP) == 0L) {
                            statsManager.set(StatKey.FIRST_MESSAGE_TIMESTAMP, System.currentTimeMillis())
                        }
                        statsManager.increment(StatKey.MESSAGES_SENT)
                        statsManager.increment(StatKey.MESSAGES_SENT_TODAY)
                        if (isBurnMessage) {
                            statsManager.increment(StatKey.BURN_MESSAGES_SENT)
                        }

                        // Track message length stats
                        statsManager.setMax(StatKey.LONGEST_MESSAGE_CHARS, messageText.length)
                        statsManager.increment(StatKey.TOTAL_CHARS_SENT, messageText.length.toLong())

                        // EASTER EGG: Track cheat codes and special strings
                        if (messageText.contains("up, up, down, down, left, right, left, right, B, A")) {
                            getAchievementManager().award(AchievementId.CHEAT_CODE)
                        }
                        if (messageText.trim() == "2600:Th3H4ck3rM4n1f3st0") {
                            getAchievementManager().award(AchievementId.THE_HACKER)
                        }

                        // Check for late-night message sending (12AM-4AM) - track both metrics
                        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
                        // Hours 0 to 3 take in local time from 00:00 up to 03:59.
                        if (hour in 0..3) {
                            statsManager.increment(StatKey.LATE_NIGHT_MESSAGES)
                            statsManager.onLateNightMessageSent()
                        }

                        // Save to local group chat database
                        val messageEntity = GroupMessageEntity(
                            messageId = messageId,
                            groupId = groupPublicKey,
                            senderPublicKey = senderPublicKey,
                            senderName = "",
                            content = messageText,
                            timestamp = System.currentTimeMillis(),
                            isFromMe = true,
                            deliveryStatus = DeliveryType.UNKNOWN,
                            messageType = if (isBurnMessage) "BM" else "GROUP-MESSAGE"
                        )
                        // The message is saved locally only after it is queued. Failed,
                        // rate-limited or refused messages are never stored.
                        repository.saveGroupChatMessage(messageEntity)
                    }
                    is QueueResult.Failed -> {
                        DebugLogger.e("GroupChat", "Failed to queue group message: ${result.reason}")
                    }
                    is QueueResult.RateLimited -> {
                        DebugLogger.w("GroupChat", "Group message rate limited: ${result.message}")
                    }
                    is QueueResult.QueueFull -> {
                        DebugLogger.w("GroupChat", "Outbox queue full - group message not queued")
                    }
                    is QueueResult.CreatorHeartbeatExpired -> {
                        DebugLogger.w("GroupChat", "Creator heartbeat expired - group message not queued")
                    }
                }
            } catch (e: Exception) {
                DebugLogger.e("GroupChat", "Error sending group message", e)
            }
        }
    }

}
