/*
 * Exposes messaging, pairing and group state to the UI as StateFlows and passes user actions on to
 * the repository, crypto, Wi-Fi Aware and backup managers. The read-side flows come from
 * repository flows through stateIn on a private Main-dispatched scope. The conversation list is
 * derived from the message flow. Write-side methods either suspend for the caller or launch
 * fire-and-forget work on that same scope, which onCleared cancels. Group deletion pairs a
 * lock-guarded in-progress set with a published set of pending keys, so the UI can mark groups
 * that are being deleted.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.dralato.app.backup.BackupManager
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.OutgoingMessageEntity
import com.dralato.app.mesh.MeshManager
import com.dralato.app.network.KeyExchangeResult
import com.dralato.app.network.NearbyDevice
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Central ViewModel for Dralato application
 *
 * Manages app state including:
 * - Contact management and pairing
 * - Message and group chat management
 * - Backups
 * - UI state (conversations, pending operations)
 *
 * Threading model:
 * - Launches its work in its own coroutine scope
 * - All database operations are suspend functions
 * - UI state updates via StateFlow for reactivity
 */

class DralatoViewModel(
    private val context: Context,
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val wifiAwareManager: WiFiAwareManager,
    private val meshManager: MeshManager,
    private val userPreferences: UserPreferences,
    private val peerReputationManager: PeerReputationManager,
    private val backupManager: BackupManager
) : ViewModel() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; the scope is
     * created here, so onCleared must cancel it.
     */
    private val viewModelScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    
    /**
     * WhileSubscribed(5000) keeps the repository collection alive for five seconds after the last
     * collector leaves, so a brief UI recreation does not restart it; until the first emission,
     * collectors see an empty list.
     */
    val messages: StateFlow<List<MessageEntity>> = repository.allMessages
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    val outgoingMessages: StateFlow<List<OutgoingMessageEntity>> = repository.allOutgoingMessages
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    /**
     * Groups messages by contact key and counts unread messages received from that contact; for
     * example A(t=5, incoming, unread), A(t=9, sent) and B(t=7) give A with unreadCount 1 and time
     * 9, then B at 7, because the list is sorted newest first. lastMessage takes the first message
     * of each group in the order the repository emits them.
     */
    val conversations: StateFlow<List<ConversationSummary>> = messages
        .map { msgList ->
            msgList.groupBy { it.contactPublicKey }
                .map { (publicKey, contactMessages) ->
                    ConversationSummary(
                        contactPublicKey = publicKey,
                        lastMessage = contactMessages.first().encryptedText,
                        lastTimestamp = contactMessages.maxOf { it.timestamp },
                        unreadCount = contactMessages.count { !it.isFromMe && !it.isRead },
                        lastMessageTime = contactMessages.maxOf { it.timestamp }
                    )
                }
                .sortedByDescending { it.lastMessageTime }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    /**
     * Null means no conversation is open; closeConversation reads it before setting it back to
     * null.
     */
    private val _selectedContact = MutableStateFlow<ContactEntity?>(null)
    val selectedContact: StateFlow<ContactEntity?> = _selectedContact.asStateFlow()
    
    /**
     * Draft texts keyed by contact public key.
     */
    private val _draftMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    
    private val _targetMessageId = MutableStateFlow<String?>(null)

    
    /**
     * Holds the keys of groups whose deletion is running; deleteGroup checks and updates it inside
     * synchronized(groupProcessingLock), so the check and the add happen as one step.
     */
    private val groupsBeingProcessed = mutableSetOf<String>()
    private val groupProcessingLock = Any()
    
    /**
     * With replay 0, a value emitted while nothing collects is dropped rather than kept for later
     * collectors; the two event flows below behave the same way.
     */
    private val _connectionRequests = MutableSharedFlow<com.dralato.app.mesh.ConnectionRequest>(replay = 0)

    
    private val _discoveryError = MutableSharedFlow<String>(replay = 0)

    
    private val _notificationEvent = MutableSharedFlow<NotificationEvent>(replay = 0)
    
    /**
     * Pairing steps published to the UI; confirmKeyExchange acts only in VerificationRequired and
     * moves to Verified or Failed depending on the exchange result.
     */
    sealed class PairingState {
        object Idle : PairingState()
        object Discovering : PairingState()
        object AwaitingAccept : PairingState()
        data class VerificationRequired(
            val otherUsername: String,
            val otherPublicKey: String,
            val otherPublicKeyHash: String,
            val verificationCode: String
        ) : PairingState()
        object Verified : PairingState()
        data class Failed(val reason: String) : PairingState()
    }
    
    /**
     * Starts Idle before any pairing is attempted.
     */
    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    val pairingState: StateFlow<PairingState> = _pairingState.asStateFlow()
    
    /**
     * Keys of groups whose deletion deleteGroup has started but not yet finished, so the UI can
     * show them as pending.
     */
    private val _pendingDeleteGroupKeys = MutableStateFlow<Set<String>>(emptySet())
    val pendingDeleteGroupKeys: StateFlow<Set<String>> = _pendingDeleteGroupKeys.asStateFlow()
    
    /**
     * Null means no invite is pending; declineGroupInvite resets it to null.
     */
    private val _pendingGroupInvite = MutableStateFlow<NearbyDevice?>(null)

    suspend fun clearAllViolations() {
        peerReputationManager.clearAllViolations()
    }
    
    /**
     * A copied map is assigned because StateFlow emits only when the new value differs by equals;
     * removing an absent key yields an equal map and no emission.
     */
    fun clearDraftMessage(contactPublicKey: String) {
        _draftMessages.value = _draftMessages.value.toMutableMap().apply {
            remove(contactPublicKey)
        }
    }
    
    fun clearTargetMessageId() {
        _targetMessageId.value = null
    }
    
    /**
     * The contact is captured before the field is cleared, so the launched markMessagesAsRead
     * still gets its key; it runs asynchronously after this method returns.
     */
    fun closeConversation() {
        _selectedContact.value?.let { contact ->
            viewModelScope.launch {
                repository.markMessagesAsRead(contact.publicKey)
            }
        }
        _selectedContact.value = null
    }

    /**
     * Returns at once in any other state; the exchange result arrives through the callback passed
     * to wifiAwareManager.
     */
    suspend fun confirmKeyExchange(device: NearbyDevice) {
        // Only valid while the user is being asked to verify the pairing
        if (_pairingState.value !is PairingState.VerificationRequired) {
            return
        }
        wifiAwareManager.confirmKeyExchange(device) { result ->
            if (result is KeyExchangeResult.Success) {
                // The Verified update is posted through the Main-dispatched scope.
                viewModelScope.launch {
                    _pairingState.value = PairingState.Verified
                }
            } else if (result is KeyExchangeResult.Failed) {
                _pairingState.value = PairingState.Failed(result.reason)
            }
        }
    }

    /**
     * Passes the arguments straight to backupManager and returns its result unchanged.
     */
    suspend fun createBackup(password: String, includeMessages: Boolean, includeMedia: Boolean) =
        backupManager.createBackup(password, includeMessages, includeMedia)

    suspend fun createGroup(name: String): Result<GroupEntity> {
        return try {
            // The early return inside try yields the failure without logging; for example, a blank
            // name or one of 31 characters is rejected, while 30 characters is accepted.
            if (name.isBlank() || name.length > 30) {
                return Result.failure(IllegalArgumentException("Invalid group name"))
            }
            val (groupPublicKey, groupPrivateKey) = cryptoManager.generateGroupKeyPair()
            val encrypted = cryptoManager.encryptGroupPrivateKeyForStorage(groupPrivateKey)
            // Ciphertext and IV are stored together as one string joined by a colon.
            val encryptedPrivateKey = encrypted.ciphertext + ":" + encrypted.iv
            val creatorPublicKey = cryptoManager.getPublicKeyString()
            val chainSeed = cryptoManager.generateChainSeed()
            // memberCount starts at 1 to match the creator membership added below, and chainIndex
            // starts at 0 with a freshly generated chainSeed.
            val group = GroupEntity(
                groupPublicKey,
                name,
                encryptedPrivateKey,
                System.currentTimeMillis(),
                true,
                creatorPublicKey,
                memberCount = 1,
                chainSeed = chainSeed,
                chainIndex = 0
            )
            repository.saveGroupChat(group)
            // The creator is the first member of the group
            repository.addGroupMember(
                GroupMembershipEntity(
                    groupPublicKey,
                    creatorPublicKey,
                    userPreferences.getUsername(),
                    System.currentTimeMillis(),
                    true
                )
            )
            DebugLogger.d("GroupChat", "Created group: $name")
            Result.success(group)
        } catch (e: Exception) {
            DebugLogger.e("GroupChat", "Failed to create group", e)
            Result.failure(e)
        }
    }

    /**
     * Clears the pending invite first, then calls stopWaitingForGroupInvite.
     */
    fun declineGroupInvite() {
        _pendingGroupInvite.value = null
        stopWaitingForGroupInvite()
        DebugLogger.d("GroupInvite", "Declined group invite")
    }

    /**
     * Deletes by the outbox row id, a Long, unlike the String ids used by deleteMessage and
     * deleteGroupMessage.
     */
    fun deleteExpiredMessage(messageId: Long) {
        viewModelScope.launch {
            repository.deleteFromOutbox(messageId)
        }
    }

    /**
     * Returns immediately; the deletion runs in a launched coroutine while the key sits in
     * pendingDeleteGroupKeys.
     */
    fun deleteGroup(groupPublicKey: String) {
        _pendingDeleteGroupKeys.value = _pendingDeleteGroupKeys.value + groupPublicKey
        viewModelScope.launch {
            // Guard against deleting the same group twice concurrently
            val shouldProcess = synchronized(groupProcessingLock) {
                if (groupsBeingProcessed.contains(groupPublicKey)) {
                    DebugLogger.w(
                        "GroupChat",
                        "Group $groupPublicKey is already being processed - ignoring duplicate request"
                    )
                    false
                } else {
                    groupsBeingProcessed.add(groupPublicKey)
                    true
                }
            }
            // A duplicate request removes its key from the pending set and stops without calling
            // deleteGroupInternal.
            if (!shouldProcess) {
                _pendingDeleteGroupKeys.value = _pendingDeleteGroupKeys.value - groupPublicKey
                return@launch
            }
            try {
                deleteGroupInternal(groupPublicKey)
            } finally {
                synchronized(groupProcessingLock) {
                    groupsBeingProcessed.remove(groupPublicKey)
                }
                _pendingDeleteGroupKeys.value = _pendingDeleteGroupKeys.value - groupPublicKey
            }
        }
    }

    fun deleteGroupMessage(messageId: String) {
        viewModelScope.launch {
            repository.deleteGroupMessage(messageId)
        }
    }

    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            repository.deleteMessage(messageId)
        }
    }

    /**
     * Cancelling the scope stops the stateIn collections and any launched repository work that is
     * still running.
     */
    override fun onCleared() {
        viewModelScope.cancel()
        super.onCleared()
    }
}

/**
 * One row of the conversation list; conversations fills lastTimestamp and lastMessageTime with the
 * same newest timestamp and leaves hasOutgoingMessages at its default of false.
 */
data class ConversationSummary(
    val contactPublicKey: String,
    val lastMessage: String,
    val lastTimestamp: Long,
    val unreadCount: Int,
    val lastMessageTime: Long,
    val hasOutgoingMessages: Boolean = false
)
