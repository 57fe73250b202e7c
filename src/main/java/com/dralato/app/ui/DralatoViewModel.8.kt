package com.dralato.app.ui

import android.app.Application

import com.dralato.app.backup.BackupManager
import com.dralato.app.backup.EncryptedBackup
import com.dralato.app.backup.RestoreResult
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.AppDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.NetworkMonitor
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.protocol.MessageConstants
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.DebugLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DralatoViewModel(
    application: Application,
    networkMonitor: NetworkMonitor
) {

    /**
     * This scope is never cancelled in the code shown, so jobs launched here outlive any one
     * caller.
     */
    private val viewModelScope = CoroutineScope(Job() + Dispatchers.Main)

    private val database = AppDatabase.getDatabase(application)
    private val repository = DralatoRepository(
        database.contactDao(),
        database.messageDao(),
        database.backupContactDao(),
        database.groupChatDao()
    )
    private val cryptoManager = CryptographyManager(application, repository)
    private val wifiAwareManager = WiFiAwareManager(application, repository, cryptoManager)

    private val outboxService = OutboxBatchingService(
        messageDao = database.messageDao(),
        wifiAwareManager = wifiAwareManager,
        cryptographyManager = cryptoManager,
        networkMonitor = networkMonitor,
        wifiAwareTransport = wifiAwareManager
    )

    private val achievementManager = AchievementManager(
        context = application,
        achievementDao = database.achievementDao(),
        contactDao = database.contactDao(),
        scope = viewModelScope
    )

    private val backupManager = BackupManager(application, repository)

    private val _selectedContact = MutableStateFlow<ContactEntity?>(null)
    private val _nearbyDevices = MutableStateFlow<List<Any>>(emptyList())
    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Discovering)
    private val _pendingGroupInvite = MutableStateFlow<PendingGroupInvite?>(null)

    fun receiveGroupInvite(invite: GroupInviteMessage, inviterName: String? = null) {
        viewModelScope.launch {
            val contact = repository.getContact(invite.inviterPublicKey)
            // Invites are only accepted from stored contacts; otherwise there is no known key to
            // check the signature against, and nothing is logged to the repository.
            if (contact == null) {
                DebugLogger.w("GroupInvite", "Received invite from non-contact - ignoring")
                return@launch
            }

            // The inviter signs the group key, our public key and the timestamp
            val dataToVerify = "INVITE|${invite.groupPublicKey}|${cryptoManager.getPublicKeyString()}|${invite.timestamp}"
            // Binding our own public key into the signed string means an invite signed for another
            // recipient fails here, so it cannot be forwarded to us.
            val isValid = cryptoManager.verifySignature(dataToVerify, invite.signature, invite.inviterPublicKey)

            if (!isValid) {
                DebugLogger.e("GroupInvite", "SECURITY: Invalid invite signature - REJECTED")
                return@launch
            }

            // Size limits are checked only after the signature passes, so rejections logged to the
            // repository come from a verified contact.
            if (invite.groupName.length > 30) {
                DebugLogger.w("GroupInvite", "SECURITY: Group name too long (${invite.groupName.length} > 30) - REJECTED")
                // The rejection log write runs as its own IO job, while this coroutine returns at
                // once without waiting for it.
                viewModelScope.launch(Dispatchers.IO) {
                    repository.logMessageRejected(invite.inviterPublicKey, MessageConstants.TYPE_GROUP_INVITE,
                        "groupName", invite.groupName, "MAX_LENGTH_30", "Group name exceeds limit")
                }
                return@launch
            }

            if (invite.groupPublicKey.length > 500) {
                DebugLogger.w("GroupInvite", "SECURITY: Group public key too long (${invite.groupPublicKey.length} > 500) - REJECTED")
                // Only the first 50 characters of an oversized field are logged, so a hostile
                // payload cannot bloat the rejection log.
                viewModelScope.launch(Dispatchers.IO) {
                    repository.logMessageRejected(invite.inviterPublicKey, MessageConstants.TYPE_GROUP_INVITE,
                        "groupPublicKey", invite.groupPublicKey.take(50), "MAX_LENGTH_500", "Group public key exceeds limit")
                }
                return@launch
            }

            if (invite.encryptedGroupPrivateKey.length > 1000) {
                DebugLogger.w("GroupInvite", "SECURITY: Encrypted group key too long (${invite.encryptedGroupPrivateKey.length} > 1000) - REJECTED")
                viewModelScope.launch(Dispatchers.IO) {
                    repository.logMessageRejected(invite.inviterPublicKey, MessageConstants.TYPE_GROUP_INVITE,
                        "encryptedGroupPrivateKey", invite.encryptedGroupPrivateKey.take(50), "MAX_LENGTH_1000", "Encrypted group key exceeds limit")
                }
                return@launch
            }

            if (invite.encryptedGroupPrivateKeyIV.length > 100) {
                DebugLogger.w("GroupInvite", "SECURITY: Encrypted group key IV too long (${invite.encryptedGroupPrivateKeyIV.length} > 100) - REJECTED")
                viewModelScope.launch(Dispatchers.IO) {
                    repository.logMessageRejected(invite.inviterPublicKey, MessageConstants.TYPE_GROUP_INVITE,
                        "encryptedGroupPrivateKeyIV", invite.encryptedGroupPrivateKeyIV.take(50), "MAX_LENGTH_100", "Encrypted group key IV exceeds limit")
                }
                return@launch
            }

            if (invite.signature.length > 500) {
                DebugLogger.w("GroupInvite", "SECURITY: Signature too long (${invite.signature.length} > 500) - REJECTED")
                viewModelScope.launch(Dispatchers.IO) {
                    repository.logMessageRejected(invite.inviterPublicKey, MessageConstants.TYPE_GROUP_INVITE,
                        "signature", invite.signature.take(50), "MAX_LENGTH_500", "Signature exceeds limit")
                }
                return@launch
            }

            // Fall back to the stored contact name when no inviter name was given
            val pendingInvite = PendingGroupInvite(invite, inviterName ?: contact.name)

            // A new valid invite replaces any invite still pending, so only the latest one is
            // kept.
            _pendingGroupInvite.value = pendingInvite

            DebugLogger.d("GroupInvite", "Received valid group invite from ${inviterName ?: contact.name}")
        }
    }

    fun refreshDiscovery() {
        // State is reset before discovery restarts so devices from the last scan are not shown
        // under the new one.
        _pairingState.value = PairingState.Discovering
        _nearbyDevices.value = emptyList()

        wifiAwareManager.refreshDiscovery()
    }

    fun removeContact(publicKey: String) {
        viewModelScope.launch {
            repository.deleteContact(publicKey)
            // The selection is cleared only after the delete finishes, and only if it points at
            // the removed contact.
            if (_selectedContact.value?.publicKey == publicKey) {
                _selectedContact.value = null
            }
        }
    }

    suspend fun removeGroupMember(groupPublicKey: String, memberPublicKey: String) {
        repository.removeGroupMember(groupPublicKey, memberPublicKey)
        DebugLogger.d("GroupChat", "Removed member from group")
    }

    suspend fun removeGroupMemberByCreator(groupPublicKey: String, memberPublicKey: String) {
        // Both the creator-side removal and the plain member removal are applied for the same
        // member.
        repository.removeGroupMemberByCreator(groupPublicKey, memberPublicKey)
        repository.removeGroupMember(groupPublicKey, memberPublicKey)

        val group = repository.getGroupChat(groupPublicKey)
        // A missing group is treated as an expected count of 1, and the count is never lowered
        // below 1; for example 4 becomes 3, but 1 stays 1.
        val currentExpected = group?.expectedMemberCount ?: 1
        if (currentExpected > 1) {
            repository.updateGroupExpectedMemberCount(groupPublicKey, currentExpected - 1)
        }
        achievementManager.award(AchievementId.POWER_TRIP)

        // The chain seed is rotated and the epoch reset to 0 so the removed member cannot derive
        // keys for later group messages.
        val newChainSeed = cryptoManager.generateChainSeed()
        repository.updateGroupChainKey(groupPublicKey, newChainSeed, 0)

        val myPublicKey = cryptoManager.getPublicKeyString()
        // Our own key is left out so the seed update is not queued to ourselves; the removed
        // member is already gone from the list.
        val remainingMembers = repository.getGroupChatMembers(groupPublicKey)
            .filter { it.memberPublicKey != myPublicKey }

        // Chain seed update sent to every remaining member
        val csuPayload = Json.encodeToString(JsonObject.serializer(), buildJsonObject {
            // These fields must stay in step with the receiver's CSU handler, which reads the same
            // keys.
            put("messageType", "CSU")
            put("groupPublicKey", groupPublicKey)
            put("chainSeed", newChainSeed)
            // Epoch 0 matches the value stored by updateGroupChainKey above.
            put("chainEpoch", 0)
        })

        // Each member gets a separate EMERGENCY-priority copy, so the rotation is sent ahead of
        // normal traffic.
        for (member in remainingMembers) {
            outboxService.queueMessage(
                recipientPublicKey = member.memberPublicKey,
                payload = csuPayload,
                priority = MessagePriority.EMERGENCY
            )
        }
        DebugLogger.d("GroupChat", "Removed member by creator - rotated chain seed, sent CSU to ${remainingMembers.size} members")
    }

    suspend fun restoreBackup(
        encryptedBackupData: String,
        password: String,
        selectedContacts: String
    ): RestoreResult {
        // Any parse failure becomes a Failed result carrying the exception message, so the caller
        // never sees an exception from a bad file.
        val encryptedBackup: EncryptedBackup = try {
            backupManager.importFromJson(encryptedBackupData)
        } catch (e: Exception) {
            return RestoreResult.Failed("Invalid backup file: ${e.message}")
        }
        return backupManager.restoreBackup(encryptedBackup, password, selectedContacts)
    }

    fun retryExpiredMessage(messageId: Long) {
        viewModelScope.launch {
            repository.retryExpiredMessage(messageId)
        }
    }

    fun saveShowcaseSlot(slot: Int, id: AchievementId) {
        achievementManager.saveShowcaseSlot(slot, id)
    }

}
