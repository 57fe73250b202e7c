package com.dralato.app.relay

import android.content.Context
import android.net.wifi.aware.PeerHandle
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.cryptography.EncryptedMessage
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.messaging.BatchMessagePayload
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Handles delivery of incoming group messages,
 * covering validation, membership and removal bookkeeping, decryption,
 * batch processing and notifications.
 */
class RelayService(private val context: Context) {
    private var onGroupRemoval: ((String) -> Unit)? = null
    private var statsManager: StatsManager? = null
    private val repository = DralatoRepository.getInstance(context)
    private val cryptoManager = CryptographyManager.getInstance(context)
    private val wifiAwareManager = WiFiAwareManager.getInstance(context)
    private val scope = CoroutineScope(Dispatchers.IO)
    private val notificationManager = MessageNotificationManager(context)
    private val seenMessages = mutableSetOf<String>()

    companion object

    internal suspend fun deliverGroupMessage(
        message: DralatoMessage,
        group: GroupEntity,
        senderPeerHandle: android.net.wifi.aware.PeerHandle,
    ) {
        try {
            // A repeat is still ACKed so the sending peer stops retrying. Without the ACK it would
            // keep resending a message this device has already handled.
            if (seenMessages.contains(message.messageId)) {
                DebugLogger.d("RelayService", "Duplicate group message - ignoring (but still sending ACK)")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // SECURITY: Validate TTL
            if (message.ttlHops > 500) {
                DebugLogger.w("RelayService", "SECURITY: Group message with invalid TTL (${message.ttlHops} > 500) from ...${DralatoProtocol.getShortHash(message.senderPublicKey)}")
                DebugLogger.w("Relay", "Rejected group message with invalid TTL: ${message.ttlHops}")
                val isKnownContact = repository.getContact(message.senderPublicKey) != null
                // Recording the rejection runs on the IO scope without waiting. Delivery returns
                // at once and does not depend on the stats write.
                scope.launch {
                    recordSecurityRejection(message, isKnownContact)
                }
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // Verify sender is in the group membership (lazy discovery: add if missing)
            val membership = repository.getGroupMembership(group.groupPublicKey, message.senderPublicKey)
            // An unknown sender is added to the membership before decryption and signature checks.
            // A message that later fails those checks still leaves this membership row in place.
            if (membership == null) {
                // Lazy discovery: Add sender to group membership
                DebugLogger.d("RelayService", "Group message from unknown sender - adding to member list (lazy discovery)")
                val senderContact = repository.getContact(message.senderPublicKey)
                repository.addGroupMember(
                    GroupMembershipEntity(
                        groupPublicKey = group.groupPublicKey,
                        memberPublicKey = message.senderPublicKey,
                        memberPeerName = senderContact?.name,
                        joinedAt = System.currentTimeMillis(),
                        isContact = senderContact != null,
                    ),
                )
                DebugLogger.d("RelayService", "Lazy discovery: Added ...${DralatoProtocol.getShortHash(message.senderPublicKey)} to group ${group.groupName}")
            }

            // Peer that handed this message to us (for TTL-full inference below)
            val senderPeer = wifiAwareManager.getPeerByHandle(senderPeerHandle)
            val batchingPeerPublicKey = senderPeer?.devicePublicKey

            // Compute hops at delivery time
            val hopsUsed = 500 - message.ttlHops

            if (hopsUsed > 0) {
                statsManager?.setMax(StatKey.LONGEST_RELAY_CHAIN_HOPS, hopsUsed)
            }

            statsManager?.checkSixDegrees(hopsUsed)

            // Determine delivery type based on hopsUsed
            // DIRECT (0 hops) = relayer was sender, message came over direct connection
            // MESH (1+ hops) = message was relayed
            val deliveryType: DeliveryType
            // When the TTL is still full, the handing peer's key separates the cases. A match with
            // the sender means DIRECT; no known key means UNKNOWN; a different key means MESH.
            if (hopsUsed > 0) {
                DebugLogger.d("RelayService", "Group message received via MESH ($hopsUsed hop(s))")
                deliveryType = DeliveryType.MESH
            } else if (batchingPeerPublicKey != null && batchingPeerPublicKey == message.senderPublicKey) {
                DebugLogger.d("RelayService", "Group message received DIRECT from sender")
                deliveryType = DeliveryType.DIRECT
            } else if (batchingPeerPublicKey == null) {
                DebugLogger.d("RelayService", "Group message from peer with unknown key, TTL full - UNKNOWN")
                deliveryType = DeliveryType.UNKNOWN
            } else {
                DebugLogger.d("RelayService", "Group message received via MESH (peer key mismatch, TTL full)")
                deliveryType = DeliveryType.MESH
            }

            // Decrypt the message using group encryption
            val encryptedMessage = EncryptedMessage(
                encryptedContent = message.content,
                iv = message.iv,
            )

            // Parse the encrypted private key from group.groupPrivateKey format: "encryptedContent:iv"
            val privateKeyParts = group.groupPrivateKey.split(":")
            if (privateKeyParts.size != 2) {
                DebugLogger.e("RelayService", "Invalid group private key format")
                return
            }
            val encryptedGroupPrivateKey = EncryptedMessage(privateKeyParts[0], privateKeyParts[1])
            val groupPrivateKey = cryptoManager.decryptGroupPrivateKeyFromStorage(encryptedGroupPrivateKey)

            val isCreatorMessage = message.senderPublicKey == group.creatorPublicKey
            // The ratchet path is used only for the creator, and only when a chainSeed exists.
            // Every other sender is decrypted with the plain group key alone.
            val decrypted = if (isCreatorMessage && group.chainSeed != null) {
                // Creator sends with ratcheted key — try base key first, then the current and next 10 counters
                try {
                    cryptoManager.decryptGroupMessage(encryptedMessage, groupPrivateKey, message.senderPublicKey)
                } catch (e: Exception) {
                    val startEpoch = group.chainEpoch
                    var result: String? = null
                    // For a message that the base key cannot decrypt, this tries the stored epoch
                    // and the next ten. With chainEpoch 7, that is counters 7 through 17
                    // inclusive, which is 11 attempts. If none works, the base-key exception is
                    // rethrown and the outer catch logs it.
                    for (c in startEpoch..(startEpoch + 10)) {
                        try {
                            val chainKey = cryptoManager.deriveChainKey(group.chainSeed, c)
                            result = cryptoManager.decryptGroupMessageWithChain(encryptedMessage, groupPrivateKey, message.senderPublicKey, chainKey)
                            // The stored epoch only moves forward, and only when a later counter
                            // succeeds. A message that decrypts at the current epoch leaves the
                            // row untouched. The loop never tries counters below chainEpoch.
                            if (c > startEpoch) {
                                repository.updateGroupChainKey(group.groupPublicKey, group.chainSeed, c)
                            }
                            break
                        } catch (ignored: Exception) {
                            // try next counter
                        }
                    }
                    result ?: throw e
                }
            } else {
                cryptoManager.decryptGroupMessage(encryptedMessage, groupPrivateKey, message.senderPublicKey)
            }

            // Verify sender's signature
            val signedContent = listOf(
                message.protocolVersion,
                message.messageId,
                message.senderPublicKey,
                message.recipientPublicKey,
                message.content,
                message.iv,
                message.timestamp.toString(),
                "500",  // Use canonical TTL for signature
            ).joinToString("|")
            // The signature covers the message with the TTL fixed at "500" rather than the live
            // ttlHops. Relays decrement the TTL without re-signing, so a changed hop count must
            // not break verification. For example, a message at ttlHops 497 is checked as if it
            // were still 500.
            val signatureValid = cryptoManager.verifySignature(
                data = signedContent,
                signatureBase64 = message.signature,
                senderPublicKey = message.senderPublicKey,
            )

            if (!signatureValid) {
                DebugLogger.w("RelayService", "Invalid signature on group message - rejecting")
                DebugLogger.w("Relay", "Group message: invalid signature")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // The id is marked as seen only after the signature checks out, so a forged copy
            // cannot block the genuine message; from here on, a retry of the same id just gets an
            // ACK at the top of the method.
            seenMessages.add(message.messageId)

            val contact = repository.getContact(message.senderPublicKey)
            val isContact = contact != null

            // Decode as BatchMessagePayload (includes RM/RA lists and heartbeat flag)
            val batchPayload = try {
                // ignoreUnknownKeys lets payloads carrying extra fields still parse. A parse
                // failure is ACKed so the peer does not resend a payload that can never be read.
                Json { ignoreUnknownKeys = true }.decodeFromString(BatchMessagePayload.serializer(), decrypted)
            } catch (e: Exception) {
                DebugLogger.e("RelayService", "Failed to parse group message batch: ${e.message}")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // SECURITY: Validate batch message count
            if (batchPayload.messages.size > 50) {
                DebugLogger.w("RelayService", "SECURITY: Batch message count too high (${batchPayload.messages.size} > 50) - rejecting batch")
                DebugLogger.w("Relay", "Rejected group message with excessive batch size: ${batchPayload.messages.size}")
                val isKnownContact = repository.getContact(message.senderPublicKey) != null
                scope.launch {
                    recordSecurityRejection(message, isKnownContact)
                }
                return
            }

            DebugLogger.d("RelayService", "Received group batch ${batchPayload.batchSeq} with ${batchPayload.messages.size} messages")

            // Process member removals (RM list)
            batchPayload.RM?.let { removals ->
                if (removals.isEmpty()) return@let

                // SECURITY: Validate RM list size
                if (removals.size > 200) {
                    DebugLogger.w("RelayService", "SECURITY: RM list too large (${removals.size} > 200) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with excessive RM list: ${removals.size}")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        recordSecurityRejection(message, isKnownContact)
                    }
                    return
                }

                // SECURITY: Every entry must be an 8-char short hash
                if (removals.any { it.length != 8 }) {
                    DebugLogger.w("RelayService", "SECURITY: RM contains invalid short hashes (not 8 chars) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with invalid RM hashes")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        recordSecurityRejection(message, isKnownContact)
                    }
                    return
                }

                // Only the creator's RM list deletes membership rows. An echo from a member can
                // only add removal marks not yet known, and it never marks this device itself.
                if (message.senderPublicKey != group.creatorPublicKey) {
                    // Non-creator echo: only learn removals not yet known
                    val ownShortHash = DralatoProtocol.getShortHash(cryptoManager.getPublicKeyString())
                    var learnedCount = 0
                    for (shortHash in removals) {
                        if (shortHash != ownShortHash) {
                            if (!repository.isGroupMemberRemovedByCreator(group.groupPublicKey, shortHash)) {
                                repository.markGroupMemberRemovedByShortHash(group.groupPublicKey, shortHash)
                                learnedCount++
                            }
                        }
                    }
                    if (learnedCount > 0) {
                        DebugLogger.d("RelayService", "RM echo from non-creator: $learnedCount new removal(s) learned")
                        DebugLogger.i("Relay", "Group: $learnedCount removal(s) echoed by member")
                    }
                } else {
                    DebugLogger.d("RelayService", "Processing ${removals.size} member removals from group creator: $removals")
                    val ownShortHash = DralatoProtocol.getShortHash(cryptoManager.getPublicKeyString())
                    // Self-removal deletes the whole group and returns after the ACK. Nothing
                    // later in the batch is processed for a group that no longer exists.
                    if (removals.contains(ownShortHash)) {
                        DebugLogger.w("RelayService", "SELF-REMOVAL: We ($ownShortHash) have been removed from group ${group.groupName} by creator")
                        DebugLogger.w("Relay", "You were removed from group ${group.groupName}")
                        onGroupRemoval?.invoke(group.groupName)
                        repository.deleteGroupChat(group)
                        DebugLogger.d("RelayService", "Group ${group.groupName} deleted from device")
                        wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                        return
                    }
                    // Rows are matched by hashing each member key to a short hash. Only the first
                    // match per hash is removed; the removal mark is written whether or not a row
                    // matched.
                    for (shortHash in removals) {
                        if (shortHash != ownShortHash) {
                            repository.markGroupMemberRemovedByShortHash(group.groupPublicKey, shortHash)
                            val member = repository.getGroupChatMembers(group.groupPublicKey)
                                .firstOrNull { DralatoProtocol.getShortHash(it.memberPublicKey) == shortHash }
                            if (member != null) {
                                repository.removeGroupMember(group.groupPublicKey, member.memberPublicKey)
                                DebugLogger.d("RelayService", "  - Removed $shortHash from membership table")
                            }
                            DebugLogger.d("RelayService", "  - Marked member $shortHash as removed from group ${group.groupName}")
                        }
                    }
                    DebugLogger.i("Relay", "Group: ${removals.size} member(s) removed by creator")
                }
            }

            // Process member re-additions (RA list)
            batchPayload.RA?.let { readditions ->
                if (readditions.isEmpty()) return@let

                // SECURITY: Validate RA list size
                if (readditions.size > 200) {
                    DebugLogger.w("RelayService", "SECURITY: RA list too large (${readditions.size} > 200) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with excessive RA list: ${readditions.size}")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        recordSecurityRejection(message, isKnownContact)
                    }
                    return
                }

                // SECURITY: Every entry must be an 8-char short hash
                if (readditions.any { it.length != 8 }) {
                    DebugLogger.w("RelayService", "SECURITY: RA contains invalid short hashes (not 8 chars) - rejecting message")
                    DebugLogger.w("Relay", "Rejected group message with invalid RA hashes")
                    val isKnownContact = repository.getContact(message.senderPublicKey) != null
                    scope.launch {
                        recordSecurityRejection(message, isKnownContact)
                    }
                    return
                }

                // A member echo can only clear a mark that is still recorded. The creator's list
                // clears marks unconditionally.
                if (message.senderPublicKey != group.creatorPublicKey) {
                    // Non-creator echo: only clear removals we still have recorded
                    var learnedCount = 0
                    for (shortHash in readditions) {
                        if (repository.isGroupMemberRemovedByCreator(group.groupPublicKey, shortHash)) {
                            repository.markGroupMemberReAddedByShortHash(group.groupPublicKey, shortHash)
                            learnedCount++
                        }
                    }
                    if (learnedCount > 0) {
                        DebugLogger.d("RelayService", "RA echo from non-creator: $learnedCount re-addition(s) learned")
                        DebugLogger.i("Relay", "Group: $learnedCount re-addition(s) echoed by member")
                    }
                } else {
                    DebugLogger.d("RelayService", "Processing ${readditions.size} member re-additions from group creator: $readditions")
                    for (shortHash in readditions) {
                        repository.markGroupMemberReAddedByShortHash(group.groupPublicKey, shortHash)
                        DebugLogger.d("RelayService", "  - Cleared removal for member $shortHash (re-added to group ${group.groupName})")
                    }
                    DebugLogger.i("Relay", "Group: ${readditions.size} member(s) re-added by creator")
                }
            }

            // Process heartbeat toggle — creator-only trust
            batchPayload.HB?.let { hb ->
                if (message.senderPublicKey == group.creatorPublicKey && (hb == "CHBE" || hb == "CHBD")) {
                    val enabled = hb == "CHBE"
                    if (group.creatorHeartbeatEnabled != enabled) {
                        repository.updateGroupHeartbeatEnabled(group.groupPublicKey, enabled)
                        DebugLogger.d("RelayService", "HB: Creator set heartbeat to ${if (enabled) "enabled" else "disabled"}")
                    }
                }
            }

            // This check runs after the RM and RA lists are applied. A removal or re-addition
            // carried in this same message therefore already decides whether the sender's batch is
            // kept. A rejected sender's message is ACKed so it is not resent.
            val senderShortHash = DralatoProtocol.getShortHash(message.senderPublicKey)
            val isRemovedMember = repository.isGroupMemberRemovedByCreator(
                group.groupPublicKey, senderShortHash
            )
            if (isRemovedMember) {
                DebugLogger.w("RelayService", "SILENT REJECTION: Message from removed member $senderShortHash - ACKed but ditched")
                DebugLogger.w("Relay", "Rejected message from removed member")
                wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
                return
            }

            // Process each message in the batch
            var anySaved = false
            var hasBurnMessage = false
            val userPrefs = UserPreferences(context)
            val breakLinksEnabled = userPrefs.isBreakLinksEnabled()

            // Store each message with its unique messageId
            batchPayload.messages.forEach { batchedMsg ->
                if (batchedMsg.messageType == "BM") {
                    hasBurnMessage = true
                }

                var text = DralatoProtocol.sanitizeIncomingContent(batchedMsg.text)
                if (breakLinksEnabled) {
                    text = DralatoProtocol.sanitizeLinks(text)
                }

                // Each batch entry is stored under "<messageId>_<seq>". A result of 0 or less is
                // treated as an already stored duplicate and skipped. This is why a redelivered
                // batch adds nothing and triggers no notification.
                val result = repository.saveGroupChatMessage(
                    GroupMessageEntity(
                        messageId = "${message.messageId}_${batchedMsg.seq}",  // Unique per message
                        groupPublicKey = group.groupPublicKey,
                        senderPublicKey = message.senderPublicKey,
                        encryptedPayload = "${message.content}:${message.iv}",
                        senderName = if (isContact) text else null,
                        timestamp = message.timestamp,
                        isFromSelf = false,
                        deliveryType = deliveryType,
                        messageType = batchedMsg.messageType,
                        receivedAt = System.currentTimeMillis(),
                        hopCount = message.ttlHops,
                    ),
                )

                if (result <= 0) {
                    DebugLogger.d("RelayService", "  - Message ${batchedMsg.seq}: duplicate, ignored")
                    return@forEach
                }

                anySaved = true
                if (batchedMsg.messageType == "BM") {
                    statsManager?.increment(StatKey.BURN_MESSAGES_RECEIVED)
                }

                DebugLogger.d("RelayService", "  - Message ${batchedMsg.seq}: saved${if (batchedMsg.isEmergency) " [SOS]" else ""}")

                // Group continuity: Handle GROUP-MEMBER-LEFT system messages
                if (batchedMsg.messageType == "GROUP-MEMBER-LEFT") {
                    // Remove the sender from group membership
                    repository.removeGroupMember(group.groupPublicKey, message.senderPublicKey)
                    DebugLogger.d("RelayService", "  - Auto-removed ${message.senderPublicKey.take(8)} from group (member left voluntarily)")
                    // The leaver's row is removed on every device. Only the creator also records
                    // the leaver in its removal list, so later RM lists carry it.
                    if (group.isCreator) {
                        // Creator makes sure the leaver is recorded in the removal list
                        val leaverShortHash = DralatoProtocol.getShortHash(message.senderPublicKey)
                        if (!repository.isGroupMemberRemovedByCreator(group.groupPublicKey, leaverShortHash)) {
                            repository.removeGroupMemberByCreator(group.groupPublicKey, message.senderPublicKey)
                            DebugLogger.w("RelayService", "SECURITY: Creator verified and added leaver to RM (was missing)")
                        } else {
                            DebugLogger.d("RelayService", "  - Creator verified: Leaver already in RM")
                        }
                    }
                }

                // Keep the expected member count in step with membership system messages
                val expectedMemberCount = repository.getGroupChat(group.groupPublicKey)?.expectedMemberCount ?: 0
                when (batchedMsg.messageType) {
                    "GROUP-MEMBER-REMOVED", "GROUP-MEMBER-LEFT" -> if (expectedMemberCount > 1) {
                        repository.updateGroupExpectedMemberCount(group.groupPublicKey, expectedMemberCount - 1)
                        DebugLogger.d("RelayService", "  - expectedMemberCount \u2192 ${expectedMemberCount - 1} (member removed/left)")
                    }
                    "GROUP-MEMBER-ADDED", "GROUP-MEMBER-READDED" -> if (message.senderPublicKey == group.creatorPublicKey) {
                        repository.updateGroupExpectedMemberCount(group.groupPublicKey, expectedMemberCount + 1)
                        DebugLogger.d("RelayService", "  - expectedMemberCount \u2192 ${expectedMemberCount + 1} (member added/readded by creator)")
                    }
                }

                if (batchedMsg.messageType == "GROUP-DELETED") {
                    // Deletion takes effect only when the creator sends it. The loop continues
                    // over the remaining batch entries afterwards.
                    if (message.senderPublicKey == group.creatorPublicKey) {
                        DebugLogger.w("RelayService", "GROUP DELETED: Creator deleted group ${group.groupName}")
                        DebugLogger.w("Relay", "Group ${group.groupName} was deleted by creator")
                        onGroupRemoval?.invoke(group.groupName)
                        repository.deleteGroupChat(group)
                        DebugLogger.d("RelayService", "  - Group ${group.groupName} deleted from device")
                    } else {
                        DebugLogger.w("RelayService", "SECURITY: Rejected GROUP_DELETED from non-creator")
                        DebugLogger.w("Relay", "Ignored group deletion from non-creator")
                    }
                }
            }

            if (anySaved) {
                val senderName = if (isContact) contact?.name else DralatoProtocol.formatGroupIdentifier(message.senderPublicKey)
                DebugLogger.d("RelayService", "Group message delivered to ${group.groupName} from $senderName")
                DebugLogger.d("Relay", "Group msg delivered: ${group.groupName}")

                // The creator's last-message time is updated only when something new was stored.
                // Repeats do not refresh it.
                if (isCreatorMessage) {
                    repository.updateGroupLastCreatorMessageAt(group.groupPublicKey, System.currentTimeMillis())
                    DebugLogger.d("RelayService", "  - Creator heartbeat updated for group ${group.groupName}")
                }

                if (contact != null) {
                    repository.updateGroupMemberContactStatus(message.senderPublicKey, true)
                    repository.updateLastSeen(message.senderPublicKey)
                }

                // Messages are still stored for an ignored member; only the notification is
                // suppressed.
                if (!repository.isGroupMemberIgnored(group.groupPublicKey, message.senderPublicKey)) {
                    val totalUnread = repository.getTotalCombinedUnreadCount()
                    notificationManager.showGroupMessageNotification(group, contact, 1, totalUnread, hasBurnMessage)
                }
            }

            // Send ACK immediately
            DebugLogger.d("RelayService", "Sending ACK for group message ${message.messageId.take(20)}")
            // The ACK goes out whether or not any entry was new, so a resend of a fully stored
            // batch still stops the peer's retries.
            wifiAwareManager.sendAck(message.messageId, senderPeerHandle)
            updateStats { it.copy(messagesReceived = it.messagesReceived + 1) }
            statsManager?.increment(StatKey.MESSAGES_RECEIVED)
            statsManager?.set(StatKey.GHOST_RECEIVED_TODAY, 1L) // Mark feature usage

            statsManager?.let { manager ->
                val totalUnread = repository.getTotalCombinedUnreadCount()
                manager.onUnreadCountUpdated(totalUnread)
            }

            // Drop the message from the relay queue
            repository.deleteRelayMessage(message.messageId)
        } catch (e: Exception) {
            // Any failure is logged and swallowed; no ACK is sent, so the peer may retry.
            DebugLogger.e("RelayService", "Error delivering group message: ${e.message}", e)
            DebugLogger.e("Relay", "Group message delivery error: ${e.javaClass.simpleName}")
        }
    }

}
