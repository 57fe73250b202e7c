package com.dralato.app.ui

import android.content.Context
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.cryptography.EncryptedMessage
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.coroutines.flow.MutableStateFlow

class DralatoViewModel(
    context: Context,
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager
) {
    // Managers
    private val achievementManager = AchievementManager(context)
    private val statsManager = StatsManager(context)

    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)

    // Pending group chat invite
    private val _pendingGroupInvite = MutableStateFlow<PendingGroupInvite?>(null)

    /**
     * Accept a group chat invite - decrypts key and creates GroupEntity.
     */
    suspend fun acceptGroupInvite() {
        // Does nothing when no invite is pending.
        val pending = _pendingGroupInvite.value ?: return
        try {
            val invite = pending.invite

            // Decrypt group private key
            val encryptedGroupKey = EncryptedMessage(
                ciphertext = invite.encryptedGroupPrivateKey,
                iv = invite.encryptedGroupPrivateKeyIV
            )
            // Any failure here skips every later step, so nothing is saved and the pending invite
            // stays set; the exception is logged and rethrown by the catch below.
            val groupPrivateKey = cryptoManager.decryptGroupPrivateKey(
                encryptedMessage = encryptedGroupKey,
                senderPublicKey = invite.inviterPublicKey
            )

            // Re-encrypt for storage with local key
            val reEncrypted = cryptoManager.encryptGroupPrivateKeyForStorage(groupPrivateKey)
            // Stored as "ciphertext:iv" in one string; whatever reads it back has to split on the
            // colon in this same order.
            val encryptedGroupPrivateKeyForStorage = "${reEncrypted.ciphertext}:${reEncrypted.iv}"

            // Create GroupEntity from invite metadata
            val currentTimestamp = System.currentTimeMillis()
            val group = GroupEntity(
                groupPublicKey = invite.groupPublicKey,
                groupName = invite.groupName,
                encryptedGroupPrivateKey = encryptedGroupPrivateKeyForStorage,
                createdAt = invite.timestamp,
                isCreator = false,  // We're a joiner
                creatorPublicKey = invite.inviterPublicKey,
                expectedMemberCount = invite.memberCount + 1, // +1 to include ourselves
                lastUpdatedAt = currentTimestamp,
                foundingChainSeed = invite.chainSeed,
                currentChainEpoch = invite.chainEpoch ?: 0,
                historicalDecryptionOnly = invite.HB == "CHBE"
            )

            // Save group chat
            repository.saveGroupChat(group)

            // Counts every stored group chat where this user is not the creator, including the one
            // just saved, so setMax only ever raises the recorded maximum to this total.
            val joined = repository.getAllGroupChatsSync().count { !it.isCreator() }
            statsManager.setMax(StatKey.MOST_EVER_GROUPS_JOINED, joined.toLong())

            // Add ourselves as member
            val currentUserPublicKey = cryptoManager.getPublicKeyString()
            repository.addGroupMember(
                GroupMembershipEntity(
                    groupPublicKey = invite.groupPublicKey,
                    memberPublicKey = currentUserPublicKey,
                    displayName = "You",
                    joinedAt = System.currentTimeMillis(),
                    isContact = true
                )
            )

            // Add every member listed in the invite
            invite.memberList.forEach { member ->
                val existingContact = repository.getContact(member.publicKey)

                // Fall back to the contact's name when the invite carries no display name
                val effectiveDisplayName = member.displayName ?: existingContact?.name

                repository.addGroupMember(
                    GroupMembershipEntity(
                        groupPublicKey = invite.groupPublicKey,
                        memberPublicKey = member.publicKey,
                        displayName = effectiveDisplayName,
                        joinedAt = member.addedAt,
                        isContact = existingContact != null
                    )
                )
            }

            // BACKWARD COMPATIBILITY: Fallback if creator not in memberList
            val creatorInList = invite.memberList.any { it.publicKey == invite.inviterPublicKey }
            // Runs only when the member list lacks the inviter's key. A stored contact name is
            // used before the name kept with the pending invite, and joinedAt falls back to the
            // invite timestamp.
            if (!creatorInList) {
                DebugLogger.d("GroupInvite", "Creator not in memberList - adding explicitly (backward compatibility)")
                val creatorContact = repository.getContact(invite.inviterPublicKey)

                // Use contact name if available, fallback to stored invite name
                val creatorDisplayName = creatorContact?.name ?: pending.inviterName

                repository.addGroupMember(
                    GroupMembershipEntity(
                        groupPublicKey = invite.groupPublicKey,
                        memberPublicKey = invite.inviterPublicKey,
                        displayName = creatorDisplayName,
                        joinedAt = invite.timestamp,
                        isContact = creatorContact != null
                    )
                )
                DebugLogger.d("GroupInvite", "Added creator ...${DralatoProtocol.getShortHash(invite.inviterPublicKey)} to member list")
            }

            // Mirror any member removals the inviter already knows about.
            if (invite.RM.isNotEmpty()) {
                // Each entry is a short hash rather than a full key. This runs after all members
                // are added, so the removals are applied to rows that already exist.
                invite.RM.forEach { hash ->
                    repository.markGroupMemberRemovedByShortHash(invite.groupPublicKey, hash)
                }
                DebugLogger.d("GroupInvite", "Inherited ${invite.RM.size} member removal(s) from invite")
            }

            // Clear pending invite and stop waiting for it
            _pendingGroupInvite.value = null
            stopWaitingForGroupInvite()

            DebugLogger.d("GroupInvite", "Accepted group invite: ${invite.groupName}")

        } catch (e: Exception) {
            DebugLogger.e("GroupInvite", "Failed to accept group invite", e)
            throw e
        }
    }

    suspend fun addGroupMember(
        groupPublicKey: String,
        memberPublicKey: String,
        displayName: String
    ) {
        val currentMembers = repository.getGroupChatMembers(groupPublicKey)
        // The limit counts the roster as it is before the new member is added, so adding to a
        // group of 49 is allowed and brings it to 50. The size is read once, so calls running at
        // the same time can each pass this check.
        if (currentMembers.size >= 50) {
            throw IllegalStateException("Group is full (maximum 50 members)")
        }

        val member = GroupMembershipEntity(
            groupPublicKey = groupPublicKey,
            memberPublicKey = memberPublicKey,
            displayName = displayName,
            joinedAt = System.currentTimeMillis(),
            isContact = true
        )

        repository.addGroupMember(member)
        DebugLogger.d("GroupChat", "Added member $displayName to group")

        // Update expectedMemberCount for creators only
        val group = repository.getGroupChat(groupPublicKey)
        // A null group, for example one that is not stored, counts as not created here, so neither
        // the count update nor the stats run.
        if (group?.isCreator() == true) {
            // currentMembers.size is N (roster before adding P), so new total is N+1
            repository.updateGroupExpectedMemberCount(groupPublicKey, currentMembers.size + 1)
            // Check if this is the first 3+ member group
            if (currentMembers.size + 1 == 3) {
                statsManager.increment(StatKey.GROUPS_CREATED)
            }
            // Check if group now has 5+ members
            if (currentMembers.size + 1 >= 5) {
                achievementManager.award(AchievementId.THE_NEGOTIATOR)
            }
        }
    }

    /**
     * Only resets the pairing state to Idle; it does nothing else.
     */
    fun cancelPairing() {
        _pairingState.value = PairingState.Idle
    }

}
