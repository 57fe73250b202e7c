/*
 * Connects the UI to the repository, cryptography, Wi-Fi Aware transport, outbox, relay, stats,
 * achievements, backups and games. Service flows are re-exposed as StateFlows, while private
 * MutableStateFlows hold UI state such as the open contact or group, drafts, pairing progress and
 * the single pending group invite. User actions either write those flows directly or launch
 * coroutines in viewModelScope that update the repository and queue payloads in the outbox, then
 * feed stats and achievements. Group delete and leave share a lock-guarded key set, so only one
 * such job runs per group, and each removes the local group only after its notice was queued and,
 * when other members exist, run through a batch with no failures. Property initializers and init
 * blocks run in declaration order, so the stats manager exists before it is handed to the
 * services, backups and games.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dralato.app.DralatoApplication
import com.dralato.app.backup.EncryptedBackup
import com.dralato.app.backup.RestoreResult
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.cryptography.EncryptedMessage
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.GameSessionEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.messaging.BatchResult
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.messaging.QueueResult
import com.dralato.app.network.KeyExchangeResult
import com.dralato.app.network.NearbyDevice
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.TransmissionStats
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.notifications.MessageNotificationManager
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.relay.RelayService
import com.dralato.app.relay.RelayStats
import com.dralato.app.util.AchievementId
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A group invite that passed the signature and size checks, waiting for the user to accept or
 * decline it. inviterName is the name to show for the inviter.
 */
data class PendingGroupInvite(val invite: GroupInviteMessage, val inviterName: String)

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
 * - Launches its work in viewModelScope, cancelled when the owner clears the view model
 * - All database operations are suspend functions
 * - UI state updates via StateFlow for reactivity
 */
class DralatoViewModel(
    private val context: Context,
    internal val repository: DralatoRepository,
    internal val cryptoManager: CryptographyManager,
    internal val wifiAwareManager: WiFiAwareManager,
    private val outboxService: OutboxBatchingService,
    private val relayService: RelayService,
    private val userPreferences: UserPreferences,
    private val notificationManager: MessageNotificationManager,
    internal val peerReputationManager: PeerReputationManager
) : ViewModel() {

    /**
     * Cautious achievement: after [stopQueue], wait 5 minutes and award Cautious.
     * If [startQueue] is called first, this job is cancelled.
     */
    private var cautiousJob: Job? = null

    /**
     * apply runs checkEarlyAdopter on the new manager before the property is assigned, so the
     * check happens every time a view model is built. statsManager and backupManager below take
     * this same instance, so it has to be declared before them.
     */
    val achievementManager = com.dralato.app.util.AchievementManager(context).apply {
        checkEarlyAdopter()
    }
    
    /**
     * The three achievement flows are the manager's own objects re-exposed, so the UI reads the
     * same state that award and saveShowcaseSlot calls change.
     */
    val achievementState = achievementManager.state
    val newlyAwardedBadges = achievementManager.newlyAwarded
    val showcaseSlotIds = achievementManager.showcaseSlotIds

    /**
     * The stats manager is built with the achievement manager. The same instance goes to the four
     * services in the next init block and to backupManager and gameManager, so every counter lives
     * in one place.
     */
    val statsManager = com.dralato.app.util.StatsManager(context, achievementManager)
    
    /**
     * Runs after statsManager is assigned, because Kotlin runs initializers and init blocks top to
     * bottom. From here on the relay, Wi-Fi Aware, outbox and reputation services record into the
     * one stats manager.
     */
    init {
        relayService.setStatsManager(statsManager)
        wifiAwareManager.setStatsManager(statsManager)
        outboxService.setStatsManager(statsManager)
        peerReputationManager.setStatsManager(statsManager)

    }
    
    /**
     * Backups use the same repository and crypto manager as the rest of the view model, plus the
     * stats and achievement managers. createBackup and restoreBackup below only forward to this
     * instance.
     */
    val backupManager = com.dralato.app.backup.BackupManager(
        context, 
        repository, 
        cryptoManager,
        statsManager,
        achievementManager
    )

    // ── Game Manager ─────────────────────────────────────────────────────────
    val gameManager = com.dralato.app.game.GameManager(repository, statsManager)

    /**
     * Game traffic that the relay service handles goes to the same game manager whose activeGames
     * and pendingGameMoveCount flows are exposed below.
     */
    init {
        relayService.setGameManager(gameManager)
    }
    /** Active games. */
    val activeGames: Flow<List<GameSessionEntity>> = gameManager.getActiveGames()

    /** Count of pending game moves. */
    val pendingGameMoveCount: Flow<Int> = gameManager.getPendingMoveCount()

    // ── Conversation state ────────────────────────────────────────────────────
    val contacts: Flow<List<ContactEntity>> = repository.getAllContacts()
    
    /**
     * Contact whose one-to-one chat is open. selectContact, openConversation, closeConversation
     * and removeContact write it. The relay's conversation-open checker in init reads it each time
     * it is called.
     */
    private val _selectedContact = MutableStateFlow<ContactEntity?>(null)
    val selectedContact: StateFlow<ContactEntity?> = _selectedContact
    
    /**
     * Drafts keyed by contact public key. Each change builds a new map and assigns it, so the
     * StateFlow sees a new value. setDraftMessage removes the key for empty text instead of
     * storing an empty string.
     */
    private val _draftMessages = MutableStateFlow<Map<String, String>>(mutableMapOf())
    
    /**
     * Ticker that emits the wall clock about once a second. With WhileSubscribed(5000) the loop
     * runs only while collected and stops 5 seconds after the last collector leaves. A returning
     * collector first gets the last stored value, so it can be older than a second until the next
     * tick.
     */
    val currentTimeFlow: StateFlow<Long> = run {
        kotlinx.coroutines.flow.flow {
            while (true) {
                emit(System.currentTimeMillis())
                kotlinx.coroutines.delay(1000)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), System.currentTimeMillis())
    }
    
    // Deep Linking & Scrolling
    private val _targetMessageId = MutableStateFlow<String?>(null)
    /**
     * Message to scroll to in the opened chat. openConversation and selectGroup set it from their
     * argument, selectContact and openGroupConversation reset it to null, and clearTargetMessageId
     * clears it once the UI has used it.
     */
    val targetMessageId: StateFlow<String?> = _targetMessageId
    

    
    // ── Nearby Peers ──────────────────────────────────────────────────────────
    internal val _nearbyDevices = MutableStateFlow<List<NearbyDevice>>(emptyList())
    /**
     * Local copy of the manager's device list, filled by the collector launched in init.
     * refreshDiscovery and stopDiscovery empty it directly. getContactsForGroupInvite reads its
     * current value, not a stream.
     */
    val nearbyDevices: StateFlow<List<NearbyDevice>> = _nearbyDevices

    /**
     * startDiscovery and refreshDiscovery set Discovering. initiateKeyExchange moves to
     * VerificationRequired or Failed. confirmKeyExchange acts only while in VerificationRequired.
     * cancelPairing and stopDiscovery return to Idle. The internal mutable field is also written
     * from outside this class.
     */
    internal val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    val pairingState: StateFlow<PairingState> = _pairingState

    // WiFi transport active indicator
    val isWiFiAwareActive: StateFlow<Boolean> = ConnectionActiveFlow(wifiAwareManager.connectionState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Ranging-supported signal from WiFiAwareManager
    val isRangingSupported: StateFlow<Boolean> = wifiAwareManager.rangingSupported
    
    // WiFi Aware discoverable name
    val currentDiscoverableName: StateFlow<String?> = wifiAwareManager.currentDiscoverableName

    // Duplicate identity detection from WiFiAwareManager
    val duplicateIdentityDetected: StateFlow<Boolean> = wifiAwareManager.duplicateIdentityDetected
    
    /**
     * Both lists come straight from the repository. deleteQueuedMessage, deleteExpiredMessage and
     * retryExpiredMessage act on the rows they show, using outbox ids of type Long.
     */
    val queuedMessages = repository.getQueuedMessages()
    val expiredMessages = repository.getExpiredMessages()

    /**
     * Mirrors the outbox service's own running flag. stopQueue and startQueue change it only
     * through the service's stop and resume calls.
     */
    val isQueueRunning: StateFlow<Boolean> = outboxService.isQueueRunning

    /**
     * Throughput figure owned by the outbox service, passed through unchanged.
     */
    val meshThroughput: StateFlow<Long> = outboxService.meshThroughput

    /**
     * True once the outbox holds DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE (1000) messages in total,
     * the point where queueing answers QueueFull.
     */
    val isOutboxFull: StateFlow<Boolean> = ValueAtLeastThousandFlow(repository.getTotalQueuedCount())
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Relay counters owned by the relay service. The view model only exposes them.
     */
    val relayStats: StateFlow<RelayStats> = relayService.relayStats

    // ── MESH Dashboard Stats ──────────────────────────────────────────────────
    /** Number of active relay entries. */
    val relayQueueCount: Flow<Int> = repository.getActiveRelayCountFlow()
    /** Timestamp of the most recent peer discovery event. */
    val lastPeerDiscoveryTime: StateFlow<Long?> = wifiAwareManager.lastPeerDiscoveryTime
    
    // ── Banning status ────────────────────────────────────────────────────────
    val hasActiveViolations: StateFlow<Boolean> = peerReputationManager.hasActiveViolations

    /**
     * This init block runs after every property declared above it and before iceContacts,
     * groupChats, _selectedGroup and the rest declared below. The lambdas it registers read
     * _selectedGroup and call receiveGroupInvite only when the relay invokes them, not during
     * init.
     */
    init {
        // The returned nonce is discarded. The call comes before the Wi-Fi Aware manager is
        // initialized, so any nonce it creates exists before discovery starts.
        userPreferences.getOrCreateDeviceNonce()
        // The two objects passed here are the callbacks for the manager's initialization outcome.
        wifiAwareManager.initialize(WifiAwareInitSuccess, WifiAwareInitFailure)

        // Mirror the manager's nearby devices into local state
        viewModelScope.launch {
            // collect keeps running while the manager's flow is active, so this coroutine lives
            // until viewModelScope is cancelled. The collector is handed this view model so it can
            // update local device state.
            wifiAwareManager.nearbyDevices.collect(NearbyDevicesCollector(this@DralatoViewModel))
        }
        // Seed the unique-peers stat from the stored contacts when it is still zero
        viewModelScope.launch(Dispatchers.IO) {
            // Seeding happens only when the stat still reads 0, so a count already recorded is
            // never overwritten. The read runs on Dispatchers.IO with the contact query.
            if (statsManager.get(StatKey.UNIQUE_PEERS_EVER) != 0L) return@launch
            val count = repository.getAllContactsSync().size.toLong()
            // A device with no contacts leaves the stat at 0. The seed is then tried again the
            // next time a view model is created.
            if (count > 0L) {
                statsManager.set(StatKey.UNIQUE_PEERS_EVER, count)
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Timed-out games are expired before old games are cleaned up. Both calls share one IO
            // coroutine, so they always run in that order.
            gameManager.expireTimedOutGames()
            repository.cleanupOldGames()
        }
        // A conversation is open when its key matches the selected contact or group
        relayService.setConversationOpenChecker { publicKey: String ->
            _selectedContact.value?.publicKey == publicKey ||
                _selectedGroup.value?.groupPublicKey == publicKey
        }
        // Invites reported by the relay go through receiveGroupInvite, which checks the contact,
        // signature and sizes before anything is shown to the user.
        relayService.setGroupInviteCallback { invite: GroupInviteMessage, inviterName: String ->
            receiveGroupInvite(invite, inviterName)
        }
        // Removal notices from the relay become groupRemovalEvent emissions, carrying the group's
        // name.
        relayService.setGroupRemovalCallback { groupName: String ->
            notifyGroupRemoval(groupName)
        }
    }

    // ── ICE Mode ──────────────────────────────────────────────────────────────
    val iceContacts  = repository.getICEContacts()
    /**
     * ICE contacts and their count come from the repository. sendSOSToAllICEContacts reads the
     * same set through the sync query.
     */
    val iceContactCount = repository.getICEContactCount()
    
    // ── Group chats ───────────────────────────────────────────────────────────
    private val _pendingDeleteGroupKeys = MutableStateFlow<Set<String>>(emptySet())
    /**
     * Keys of groups with a deletion job in flight. deleteGroup adds the key before launching and
     * removes it when the job ends. groupChats combines with this set, so it re-emits whenever the
     * set changes.
     */
    val pendingDeleteGroupKeys: StateFlow<Set<String>> = _pendingDeleteGroupKeys.asStateFlow()

    /**
     * Holds null, not an empty list, until both the database flow and the pending set have
     * emitted, so the UI can tell loading apart from having no groups. searchMessages waits past
     * this null before reading it.
     */
    val groupChats: StateFlow<List<GroupEntity>?> = combine(
        repository.getAllGroupChats(),
        _pendingDeleteGroupKeys
    ) { dbGroups, pending ->
        filterGroupChats(dbGroups, pending)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Open group chat. selectGroup and openGroupConversation set it, and updateGroupName replaces
     * it with the renamed copy when it is the group being renamed.
     */
    private val _selectedGroup = MutableStateFlow<GroupEntity?>(null)
    val selectedGroup: StateFlow<GroupEntity?> = _selectedGroup

    // Pending group chat invite
    private val _pendingGroupInvite = MutableStateFlow<PendingGroupInvite?>(null)
    /**
     * At most one invite is held at a time. A newer valid invite replaces the earlier one, and
     * acceptGroupInvite or declineGroupInvite clear it.
     */
    val pendingGroupInvite: StateFlow<PendingGroupInvite?> = _pendingGroupInvite

    // ── Group Removal Notification ───────────────────────────────────────────────

    // Event bus for when user is removed from group via mesh
    private val _groupRemovalEvent = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    /**
     * With replay 0, an event emitted while nobody collects is dropped. The one-slot buffer lets
     * emit return without suspending while a collector is still handling the previous event.
     */
    val groupRemovalEvent: SharedFlow<String> = _groupRemovalEvent

    /**
     * Group keys that currently have a delete or leave job running. It is a plain mutable set, and
     * every access shown here holds groupProcessingLock.
     */
    private val groupsBeingProcessed = mutableSetOf<String>()
    /**
     * Lock object guarding only groupsBeingProcessed. The critical sections are short and do no
     * suspending work.
     */
    private val groupProcessingLock = Any()

    /**
     * True while waiting for a response to a group invite request.
     */
    private val _waitingForGroupInvite = MutableStateFlow(false)
    /**
     * startWaitingForGroupInvite and stopWaitingForGroupInvite set this flag and pass the same
     * value to the Wi-Fi Aware manager. Accept and decline both end the wait.
     */
    val waitingForGroupInvite: StateFlow<Boolean> = _waitingForGroupInvite

    companion object {
        /**
         * Builds the view model on the services DralatoApplication holds, as the app's start does.
         * Throws IllegalStateException before onboarding, when the services cannot be built.
         */
        fun create(context: Context): DralatoViewModel {
            // Passing the application context means the view model and the notification manager
            // hold no reference to an activity.
            val services = DralatoApplication.initializeServices(context.applicationContext)
            // A new MessageNotificationManager is built for each view model. The other eight
            // arguments come from the services object returned above.
            return DralatoViewModel(
                context.applicationContext,
                services.repository,
                services.cryptographyManager,
                services.wifiAwareManager,
                services.outboxService,
                services.relayService,
                services.userPreferences,
                MessageNotificationManager(context.applicationContext),
                services.peerReputationManager
            )
        }
    }

    /**
     * Internal function to delete a group immediately
     */
    private suspend fun deleteGroupInternal(groupPublicKey: String) {
        // Get group info before deleting
        val group = repository.getGroupChat(groupPublicKey)
        // Only the creator may delete. A group held as a joiner, or one that is not found, stops
        // here with a log and no change, and deleteGroup's caller is not told either way.
        if (group == null || !group.isCreator) {
            DebugLogger.e("GroupChat", "Cannot delete group - not creator or group not found")
            return
        }

        // canDeleteSafely becomes true only on the no-other-members path or after a batch that
        // reports zero failures. Every other outcome leaves the group and its data in place.
        val myPublicKey = cryptoManager.getPublicKeyString()
        var canDeleteSafely = false
        // hasOtherMembers stays true unless the roster holds only this device's key.
        var hasOtherMembers = true

        // Step 1: Check if there are other members to notify
        val members = repository.getGroupChatMembers(groupPublicKey)
        // Members other than this device. A group whose only member is the creator gets no
        // GROUP_DELETED broadcast at all.
        val otherMembers = members.filter { it.memberPublicKey != myPublicKey }

        // Empty means nobody needs the notice, so deletion goes ahead without queueing anything.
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
                // The id is derived from the notice text, the current time and our own key, so two
                // deletes at different times get different ids.
                val messageID = cryptoManager.generateMessageId(systemMessage, timestamp, myPublicKey)

                // One broadcast addressed to the group key reaches all members. The notice is
                // queued at EMERGENCY priority with the GROUP-DELETED type.
                val queueResult = outboxService.queueGroupMessage(
                    groupPublicKey,
                    systemMessage,
                    MessagePriority.EMERGENCY,
                    messageID,
                    "GROUP-DELETED"
                )

                when (queueResult) {
                    is QueueResult.Queued -> {
                        // Right after queueing, processBatch is called with no group argument, so
                        // its result describes whatever batch it ran, and any nonzero failed count
                        // blocks the delete.
                        DebugLogger.d("GroupChat", "Delete system message queued: seq=${queueResult.sequenceNumber}")

                        // Encrypt the message now, before deleting the group
                        val result = outboxService.processBatch()
                        DebugLogger.d("GroupChat", "Delete message encrypted and sent: $result")

                        // Verify encryption succeeded
                        when (result) {
                            is BatchResult.Success -> {
                                // Any failure keeps the group. For example, a batch reporting 1
                                // failed message leaves canDeleteSafely false even if others went
                                // out.
                                if (result.failed > 0) {
                                    DebugLogger.e("GroupChat", "Delete message encryption failed (${result.failed} failures) - NOT deleting group")
                                } else {
                                    DebugLogger.d("GroupChat", "Delete message encryption succeeded - safe to delete group")
                                    canDeleteSafely = true
                                }
                            }
                            is BatchResult.Failed -> {
                                // A Failed batch and any other BatchResult kind, handled by the
                                // empty else, both leave canDeleteSafely false.
                                DebugLogger.e("GroupChat", "Delete message batch processing failed: ${result.reason} - NOT deleting group")
                            }
                            else -> {}
                        }
                    }
                    is QueueResult.Failed -> {
                        // Each non-Queued result only logs. Nothing is retried, so deleting again
                        // takes a new deleteGroup call.
                        DebugLogger.e("GroupChat", "Failed to queue delete message: ${queueResult.reason} - NOT deleting group")
                    }
                    is QueueResult.RateLimited -> {
                        DebugLogger.w("GroupChat", "Rate limited delete message: ${queueResult.message} - NOT deleting group")
                    }
                    is QueueResult.QueueFull -> {
                        DebugLogger.w("GroupChat", "Outbox queue full - delete message not queued - NOT deleting group")
                    }
                    is QueueResult.CreatorHeartbeatExpired -> {
                        // Unlike leaveGroupInternal, an expired creator heartbeat blocks deletion
                        // here.
                        DebugLogger.w("GroupChat", "Creator heartbeat expired - delete message not queued - NOT deleting group")
                    }
                }
            } catch (e: Exception) {
                // Exceptions from id generation, queueing or batch processing are caught here,
                // block deletion, and never reach deleteGroup.
                DebugLogger.e("GroupChat", "Error sending delete message: ${e.message} - NOT deleting group")
            }
        }

        // Reached with false on every path except an empty other-member list or a batch with no
        // failures.
        if (!canDeleteSafely) {
            DebugLogger.e("GroupChat", "Cannot delete group - failed to send deletion message to members")
            return // Abort deletion
        }

        // Step 2b: Now safe to delete locally
        repository.deleteGroupChat(group)
        // The group row is removed first. Then any outbox entries still addressed to the group key
        // are dropped, after processBatch has already run once for the notice.
        DebugLogger.d("GroupChat", "Deleted group: $groupPublicKey")

        // Step 2c: Clean up any remaining outbox messages for this group
        repository.deleteOutboxMessagesForRecipient(groupPublicKey)
        DebugLogger.d("GroupChat", "Cleaned up outbox messages for deleted group")
    }

    /**
     * Check if a name would be a duplicate contact and generate a suggestion
     * Returns the suggested name if duplicate, null otherwise
     */
    internal suspend fun generateNicknameSuggestionIfDuplicate(name: String): String? {
        // Check if contact with this name already exists
        val allContacts = repository.getAllContactsSync()
        // Counts exact, case-sensitive name matches among all stored contacts, so "sam" does not
        // collide with "Sam".
        val duplicateCount = allContacts.count { it.name == name }

        // If no duplicate, return null (no suggestion needed)
        if (duplicateCount == 0) {
            // Null tells the caller the name is free to use as given.
            return null
        }

        // Generate suggestion by adding next number: "Name 2", "Name 3", etc.
        var index = duplicateCount + 1
        // Starts one past the duplicate count and skips names already taken. With contacts Sam and
        // Sam 2 and the name Sam, duplicateCount is 1, index 2 is taken, and the result is Sam 3.
        while (allContacts.any { it.name == "$name $index" }) index++
        return "$name $index"
    }

    /** Leave a group and clean up local data */
    private suspend fun leaveGroupInternal(groupId: String) {
        // Unlike delete, leaving has no creator check, so any member, the creator included, can
        // leave.
        val group = repository.getGroupChat(groupId)

        if (group == null) {
            DebugLogger.e("GroupChat", "Cannot leave group - group not found")
            return
        }

        // The group is only deleted once the leave message was queued and encrypted;
        // otherwise the group stays on the device.

        val myPublicKey = cryptoManager.getPublicKeyString()
        // The roster is read before anything is sent. The leave notice goes to the group key, not
        // to each member.
        val groupMembers = repository.getGroupChatMembers(groupId)

        // Send leave notification to other group members before deleting locally
        val otherMembers = groupMembers.filter { it.memberPublicKey != myPublicKey }

        // Set to true only when nobody needs the notice, when the batch reports no failures, or
        // when the creator heartbeat has expired.
        var leaveEncryptionSucceeded = false

        if (otherMembers.isEmpty()) {
            // No one needs the leave message, safe to delete
            DebugLogger.d("GroupChat", "Group has no other members - skipping leave message")
            leaveEncryptionSucceeded = true
        } else {
            DebugLogger.d("GroupChat", "Sending MEMBER_LEFT message to ${otherMembers.size} other member(s)")

            try {
                // first() takes the current value of the contact flow for our own key. When no
                // contact row exists for that key, the name falls back to Member.
                val myParticipant = repository.getContactFlow(myPublicKey).first()
                val myName = myParticipant?.name ?: "Member"

                // Only the display name goes into the notice. The member's key travels as the
                // sender of the group message.
                val leaveMessage = DralatoProtocol.formatMemberLeftMessage(myName)

                // Queue leave message (one broadcast reaches all members)
                val messageId = cryptoManager.generateMessageId(leaveMessage, System.currentTimeMillis(), myPublicKey)
                // Broadcast to the group key at EMERGENCY priority with the GROUP-MEMBER-LEFT
                // type, the same path deleteGroupInternal uses.
                val queueResult = outboxService.queueGroupMessage(
                    groupPublicKey = groupId,
                    content = leaveMessage,
                    priority = MessagePriority.EMERGENCY,
                    messageId = messageId,
                    messageType = "GROUP-MEMBER-LEFT"
                )

                // Each result is handled the same way as in deleteGroupInternal except
                // CreatorHeartbeatExpired, which lets the leave proceed.
                when (queueResult) {
                    is QueueResult.Queued -> {
                        DebugLogger.d("GroupChat", "Leave system message queued: seq=${queueResult.sequenceNumber}")

                        // Process batch to encrypt and send
                        val result = outboxService.processBatch()

                        DebugLogger.d("GroupChat", "Leave message encrypted and sent: $result")

                        // BatchResult.Success with failed==0 means all messages encrypted successfully
                        when (result) {
                            is BatchResult.Success -> {
                                // A nonzero failure count in the batch keeps the group on the
                                // device. The user can leave again later.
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
                                DebugLogger.e("GroupChat",
                                    "Leave message batch processing failed: ${result.reason} - " +
                                    "NOT deleting group")
                            }
                            else -> {}
                        }
                    }

                    is QueueResult.Failed -> {
                        // Queue failures only log. There is no retry, and the group stays intact.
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
                        // This is the one queue failure that still removes the group. No leave
                        // notice is sent, so other members are not told.
                        leaveEncryptionSucceeded = true
                    }
                }

            } catch (e: Exception) {
                // Any exception on this path keeps the group, because the flag was still false
                // when it was thrown.
                DebugLogger.e("GroupChat", "Error sending leave message: ${e.message} - " +
                    "NOT deleting group")
                // leaveEncryptionSucceeded remains false - will not delete
            }
        }

        // Delete group locally only if the leave message was handled successfully
        if (leaveEncryptionSucceeded) {
            // Only the group row is removed here. Unlike deleteGroupInternal, no outbox cleanup
            // for the group key follows.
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

        // An unknown contact returns silently, with no placeholder row and nothing queued.
        val contact = repository.getContact(contactPublicKey) ?: return

        // Get next sequence number
        val lastMessage = repository.getLastMessage(contactPublicKey)
        // The next sequence is one past the last stored message, or 1 for an empty chat; for
        // example, last sequence 7 gives 8. The pending id joins the current time with this
        // sequence and is also passed to the outbox as messageId, which ties the row to its queued
        // entry. The queue result is not read here.
        val nextSeq = (lastMessage?.sequenceNumber ?: 0) + 1

        // Generate unique local ID
        val localId = "pending_${System.currentTimeMillis()}_$nextSeq"

        // Create placeholder message
        val placeholderMessage = MessageEntity(
            messageId = localId,
            contactPublicKey = contactPublicKey,
            direction = MessageDirection.SENT,
            content = "", // Empty placeholder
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
            content = text,
            priority = MessagePriority.EMERGENCY,
            messageId = localId
        )
    }

    /**
     * Accept a group chat invite - decrypts key and creates GroupEntity.
     */
    suspend fun acceptGroupInvite() {
        // With no pending invite this returns without error, so a double tap on accept is
        // harmless.
        val pending = _pendingGroupInvite.value ?: return
        // Failures are logged and rethrown, and the pending invite stays set, so the UI can report
        // the error and let the user try again.
        try {
            // The invite was already checked by receiveGroupInvite when it became pending.
            val invite = pending.invite

            // Decrypt group private key
            val encryptedGroupKey = EncryptedMessage(
                ciphertext = invite.encryptedGroupPrivateKey,
                iv = invite.encryptedGroupPrivateKeyIV
            )
            // The group private key arrives encrypted for us and is decrypted using the inviter's
            // key as sender. A failure throws to the catch before anything is saved.
            val groupPrivateKey = cryptoManager.decryptGroupPrivateKey(
                encryptedMessage = encryptedGroupKey,
                senderPublicKey = invite.inviterPublicKey
            )

            // Re-encrypt for storage with local key
            val reEncrypted = cryptoManager.encryptGroupPrivateKeyForStorage(groupPrivateKey)
            // Stored as ciphertext:iv, the same form createGroup writes and sendGroupInvite splits
            // on the colon.
            val encryptedGroupPrivateKeyForStorage = "${reEncrypted.ciphertext}:${reEncrypted.iv}"

            // Create GroupEntity from invite metadata
            val currentTimestamp = System.currentTimeMillis()
            // expectedMemberCount adds this device to the invite's memberCount, so a 3-member
            // invite stores 4. lastCreatorMessageAt starts at acceptance time, so the 7-day
            // heartbeat window counts from now. chainEpoch defaults to 0 when absent, and
            // heartbeat is on only when HB is exactly CHBE, the value sendGroupInvite writes for
            // enabled.
            val group = GroupEntity(
                groupPublicKey = invite.groupPublicKey,
                groupName = invite.groupName,
                groupPrivateKey = encryptedGroupPrivateKeyForStorage,
                createdAt = invite.timestamp,
                isCreator = false,  // We're a joiner
                creatorPublicKey = invite.inviterPublicKey,
                expectedMemberCount = invite.memberCount + 1, // +1 to include ourselves
                lastCreatorMessageAt = currentTimestamp,
                chainSeed = invite.chainSeed,
                chainEpoch = invite.chainEpoch ?: 0,
                creatorHeartbeatEnabled = invite.HB == "CHBE"
            )

            // Save group chat
            repository.saveGroupChat(group)

            // Counts joined groups after saving this one. setMax keeps the highest value seen, so
            // leaving groups later never lowers the stat.
            val joined = repository.getAllGroupChatsSync().count { !it.isCreator }
            statsManager.setMax(StatKey.MOST_EVER_GROUPS_JOINED, joined.toLong())

            // Add ourselves as member
            val currentUserPublicKey = cryptoManager.getPublicKeyString()
            // Our own membership row is labelled You rather than the username, and is marked as a
            // contact.
            repository.addGroupMember(
                GroupMembershipEntity(
                    groupPublicKey = invite.groupPublicKey,
                    memberPublicKey = currentUserPublicKey,
                    memberDisplayName = "You",
                    addedAt = System.currentTimeMillis(),
                    isContact = true
                )
            )

            // Add every member listed in the invite
            invite.memberList.forEach { member ->
                val existingContact = repository.getContact(member.publicKey)

                // Fall back to the contact's name when the invite carries no display name
                val effectiveDisplayName = member.displayName ?: existingContact?.name

                // addedAt comes from the invite. isContact is true only when a stored contact
                // exists for that key, and the display name may stay null when both sources lack
                // one.
                repository.addGroupMember(
                    GroupMembershipEntity(
                        groupPublicKey = invite.groupPublicKey,
                        memberPublicKey = member.publicKey,
                        memberDisplayName = effectiveDisplayName,
                        addedAt = member.addedAt,
                        isContact = existingContact != null
                    )
                )
            }

            // BACKWARD COMPATIBILITY: Fallback if creator not in memberList
            val creatorInList = invite.memberList.any { it.publicKey == invite.inviterPublicKey }
            // sendGroupInvite sends an empty memberList, so invites from it always take this
            // branch and add the creator here.
            if (!creatorInList) {
                DebugLogger.d("GroupInvite", "Creator not in memberList - adding explicitly (backward compatibility)")
                // The creator's name is taken from the stored contact first, then from the name
                // held with the invite.
                val creatorContact = repository.getContact(invite.inviterPublicKey)

                // Use contact name if available, fallback to stored invite name
                val creatorDisplayName = creatorContact?.name ?: pending.inviterName

                // The creator's addedAt is the invite timestamp, not the acceptance time.
                repository.addGroupMember(
                    GroupMembershipEntity(
                        groupPublicKey = invite.groupPublicKey,
                        memberPublicKey = invite.inviterPublicKey,
                        memberDisplayName = creatorDisplayName,
                        addedAt = invite.timestamp,
                        isContact = creatorContact != null
                    )
                )
                // Only a short hash of the creator key is logged.
                DebugLogger.d("GroupInvite", "Added creator ...${DralatoProtocol.getShortHash(invite.inviterPublicKey)} to member list")
            }

            // Mirror any member removals the inviter already knows about.
            if (invite.RM.isNotEmpty()) {
                // Each short hash marks a member of this group as removed, so a joiner sees the
                // same removals the creator has recorded.
                invite.RM.forEach { hash ->
                    repository.markGroupMemberRemovedByShortHash(invite.groupPublicKey, hash)
                }
                // Logged only when the list is non-empty.
                DebugLogger.d("GroupInvite", "Inherited ${invite.RM.size} member removal(s) from invite")
            }

            // Clear pending invite and stop waiting for it
            _pendingGroupInvite.value = null
            // Reached only after every write succeeded. A throw earlier keeps the invite pending
            // and the wait flag set.
            stopWaitingForGroupInvite()

            // Logs the group name on success.
            DebugLogger.d("GroupInvite", "Accepted group invite: ${invite.groupName}")

        } catch (e: Exception) {
            // The exception is logged and rethrown unchanged to the caller.
            DebugLogger.e("GroupInvite", "Failed to accept group invite", e)
            throw e
        }
    }

    /**
     * Called by sendGroupInvite after a direct send or a Queued outbox result, so the recipient is
     * listed before they accept.
     */
    suspend fun addGroupMember(
        groupPublicKey: String,
        memberPublicKey: String,
        displayName: String
    ) {
        val currentMembers = repository.getGroupChatMembers(groupPublicKey)
        // The limit counts the roster before insertion, so 49 members allow one more and 50
        // throws.
        if (currentMembers.size >= 50) {
            throw IllegalStateException("Group is full (maximum 50 members)")
        }

        val member = GroupMembershipEntity(
            groupPublicKey = groupPublicKey,
            memberPublicKey = memberPublicKey,
            memberDisplayName = displayName,
            addedAt = System.currentTimeMillis(),
            isContact = true
        )

        // Member rows added here are always marked as contacts and stamped with the current time.
        repository.addGroupMember(member)
        DebugLogger.d("GroupChat", "Added member $displayName to group")

        // Update expectedMemberCount for creators only
        val group = repository.getGroupChat(groupPublicKey)
        // Joiners never update expectedMemberCount here. Theirs was set when they accepted the
        // invite.
        if (group?.isCreator == true) {
            // currentMembers.size is N (roster before adding P), so new total is N+1
            repository.updateGroupExpectedMemberCount(groupPublicKey, currentMembers.size + 1)
            // Check if this is the first 3+ member group
            if (currentMembers.size + 1 == 3) {
                // Fires only when the new total is exactly 3, so it counts a group once as it
                // reaches three members rather than on every later addition.
                statsManager.increment(StatKey.GROUPS_CREATED)
            }
            // Check if group now has 5+ members
            if (currentMembers.size + 1 >= 5) {
                // Called again on each later addition while the total is 5 or more.
                achievementManager.award(AchievementId.THE_NEGOTIATOR)
            }
        }
    }

    /**
     * Only resets the UI state. Any exchange already running in the manager is not told.
     */
    fun cancelPairing() {
        _pairingState.value = PairingState.Idle
    }

    /**
     * Forwards to the reputation manager, which owns the violation records and the
     * hasActiveViolations flow.
     */
    suspend fun clearAllViolations() {
        peerReputationManager.clearAllViolations()
    }
    
    /**
     * Removing a key that is absent still assigns a new map, which is equal to the old one, so the
     * StateFlow does not emit.
     */
    fun clearDraftMessage(contactPublicKey: String) {
        _draftMessages.value = _draftMessages.value.toMutableMap().apply {
            remove(contactPublicKey)
        }
    }
    
    /**
     * The UI calls this after scrolling, so reopening the chat does not jump again.
     */
    fun clearTargetMessageId() {
        _targetMessageId.value = null
    }
    
    /**
     * The contact is captured before the field is cleared, so the launched read-marking uses it
     * even though _selectedContact is already null when the job runs.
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
     * The guard makes a confirm outside verification a no-op, for example after cancelPairing has
     * reset the state to Idle.
     */
    suspend fun confirmKeyExchange(device: NearbyDevice) {
        // Only valid while the user is being asked to verify the pairing
        if (_pairingState.value !is PairingState.VerificationRequired) {
            // Returns without calling the manager.
            return
        }
        // The callback saves the contact and sets the success state through a launch on the
        // main-dispatched scope, but sets the failure state directly on whatever thread invokes it.
        wifiAwareManager.confirmKeyExchange(device) { result ->
            if (result is KeyExchangeResult.Success) {
                // On success the device from the result, not the argument, is passed to the
                // routine that finishes pairing.
                viewModelScope.launch {
                    confirmKeyExchangeRoutine(result.device)
                }
            } else if (result is KeyExchangeResult.Failed) {
                // Any result other than Success or Failed leaves the pairing state unchanged.
                _pairingState.value = PairingState.Failed(result.reason)
            }
        }
    }

    /**
     * Forwards all three options to the backup manager and returns its result unchanged.
     */
    suspend fun createBackup(password: String, includeMessages: Boolean, includeStatsAndAchievements: Boolean) =
        backupManager.createBackup(password, includeMessages, includeStatsAndAchievements)

    /**
     * All failures, invalid names included, come back as Result.failure instead of throwing.
     */
    suspend fun createGroup(name: String): Result<GroupEntity> {
        return try {
            // The name must be non-blank and at most 30 characters, the same limit
            // receiveGroupInvite and updateGroupName apply. A 31-character name fails before any
            // key is generated.
            if (name.isBlank() || name.length > 30) {
                return Result.failure(IllegalArgumentException("Invalid group name"))
            }
            // A fresh key pair per group. Only the public key serves as the group's identifier.
            val (groupPublicKey, groupPrivateKey) = cryptoManager.generateGroupKeyPair()
            val encrypted = cryptoManager.encryptGroupPrivateKeyForStorage(groupPrivateKey)
            // The private key is kept only in encrypted form, joined as ciphertext:iv.
            val encryptedPrivateKey = encrypted.ciphertext + ":" + encrypted.iv
            val creatorPublicKey = cryptoManager.getPublicKeyString()
            // The chain seed is shared with joiners through invites and replaced by
            // removeGroupMemberByCreator.
            val chainSeed = cryptoManager.generateChainSeed()
            // A new group starts with one member and chain epoch 0, matching the single creator
            // membership added below.
            val group = GroupEntity(
                groupPublicKey,
                name,
                encryptedPrivateKey,
                System.currentTimeMillis(),
                true,
                creatorPublicKey,
                expectedMemberCount = 1,
                chainSeed = chainSeed,
                chainEpoch = 0
            )
            // The group row is saved before the creator's membership row is added.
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
            // Logs the name only, not the keys.
            DebugLogger.d("GroupChat", "Created group: $name")
            // Returns the entity that was built, with the same fields that were saved.
            Result.success(group)
        } catch (e: Exception) {
            DebugLogger.e("GroupChat", "Failed to create group", e)
            Result.failure(e)
        }
    }

    /**
     * Nothing is sent back to the inviter. The invite is only dropped locally.
     */
    fun declineGroupInvite() {
        _pendingGroupInvite.value = null
        // Declining also ends the wait, so the Wi-Fi Aware manager stops advertising it.
        stopWaitingForGroupInvite()
        DebugLogger.d("GroupInvite", "Declined group invite")
    }

    /**
     * Takes the outbox row id, not a message id string.
     */
    fun deleteExpiredMessage(messageId: Long) {
        viewModelScope.launch {
            // Unlike deleteQueuedMessage, no linked pending chat row is removed.
            repository.deleteFromOutbox(messageId)
        }
    }

    /**
     * Runs the delete in the background. The caller only sees the group leave or stay in
     * groupChats.
     */
    fun deleteGroup(groupPublicKey: String) {
        // The key enters the pending set before the job starts, so groupChats re-emits with it at
        // once.
        _pendingDeleteGroupKeys.value = _pendingDeleteGroupKeys.value + groupPublicKey
        viewModelScope.launch {
            // Guard against deleting the same group twice concurrently
            val shouldProcess = synchronized(groupProcessingLock) {
                // A second tap, or a leave already running for the same key, is refused here.
                if (groupsBeingProcessed.contains(groupPublicKey)) {
                    DebugLogger.w(
                        "GroupChat",
                        "Group $groupPublicKey is already being processed - ignoring duplicate request"
                    )
                    // false makes the caller skip deleteGroupInternal.
                    false
                } else {
                    // The key is claimed under the lock, so a concurrent request sees it.
                    groupsBeingProcessed.add(groupPublicKey)
                    true
                }
            }
            if (!shouldProcess) {
                // A refused duplicate removes the key from the pending set before returning.
                _pendingDeleteGroupKeys.value = _pendingDeleteGroupKeys.value - groupPublicKey
                return@launch
            }
            try {
                // The finally below runs whether the group was deleted, refused or an exception
                // escaped.
                deleteGroupInternal(groupPublicKey)
            } finally {
                synchronized(groupProcessingLock) {
                    // Releases the key so later delete or leave requests for this group can run.
                    groupsBeingProcessed.remove(groupPublicKey)
                }
                // Removes the key even when the group was kept, so groupChats emits again.
                _pendingDeleteGroupKeys.value = _pendingDeleteGroupKeys.value - groupPublicKey
            }
        }
    }

    /**
     * Deletion by group message id string, launched so the caller does not wait.
     */
    fun deleteGroupMessage(messageId: String) {
        viewModelScope.launch {
            repository.deleteGroupMessage(messageId)
        }
    }

    /**
     * Deletes a one-to-one message row only. Any outbox entry for it is not touched here.
     */
    fun deleteMessage(messageId: String) {
        viewModelScope.launch {
            repository.deleteMessage(messageId)
        }
    }

    /**
     * Evaluated once when the view model is built. The property does not call isOnboardingComplete
     * again.
     */
    val isOnboardingComplete = userPreferences.isOnboardingComplete()

    /**
     * Forwards to the reputation manager; same for the two calls below.
     */
    suspend fun getPeerPenalty(userId: String) = peerReputationManager.getPeerPenalty(userId)

    suspend fun getAllViolationRecords() = peerReputationManager.getAllViolationRecords()

    suspend fun getViolationMetrics() = peerReputationManager.getMetrics()

    /**
     * Outbox lookup by message id string, unlike the Long ids used for deletion.
     */
    fun getOutboxMessageByMessageId(messageId: String) = repository.getOutboxMessageByMessageId(messageId)

    // ── Conversations ────────────────────────────────────────────────────────

    fun selectContact(contact: ContactEntity?) {
        // Selecting a contact always clears the scroll target, unlike openConversation, which can
        // set one.
        _selectedContact.value = contact
        _targetMessageId.value = null
        
        // Clear notifications for this contact
        contact?.let {
            // Passing null clears the selection without touching notifications.
            notificationManager.clearNotification(it.publicKey)
        }
    }

    /**
     * Check if input looks like a formatted dralato address (starts with @).
     */
    fun isFormattedAddress(input: String): Boolean {
        // Whitespace around the input is ignored, so " @name" counts. Only the first character
        // after trimming is checked.
        return input.trim().startsWith("@")
    }

    /**
     * Loads at most 500 messages unless the caller passes a different limit.
     */
    fun getConversation(contactPublicKey: String, limit: Int = 500) = repository.getConversation(contactPublicKey, limit)

    fun getUnreadCount(contactPublicKey: String) = repository.getUnreadCount(contactPublicKey)

    fun getContactFlow(publicKey: String) = repository.getContactFlow(publicKey)

    // ── Group Chats ─────────────────────────────────────────────────────────

    fun getGroupFlow(groupPublicKey: String) = repository.getGroupChatFlow(groupPublicKey)

    /**
     * One-time read of the roster, unlike getGroupMembersFlow below, which keeps updating.
     */
    suspend fun getGroupMembers(groupPublicKey: String) = repository.getGroupChatMembers(groupPublicKey)

    fun getGroupMembersFlow(groupPublicKey: String) = repository.getGroupChatMembersFlow(groupPublicKey)

    /**
     * The caller chooses the limit. There is no default, unlike getConversation.
     */
    fun getGroupMessages(groupPublicKey: String, limit: Int) = repository.getGroupChatMessages(groupPublicKey, limit)

    suspend fun getGroupUnreadCount(groupPublicKey: String) = repository.getGroupUnreadCount(groupPublicKey)

    /**
     * A flow version of the unread count, for UI that should update on its own.
     */
    fun getGroupUnreadCountFlow(groupPublicKey: String) = repository.getGroupUnreadCountFlow(groupPublicKey)

    fun getIgnoredGroupMembersFlow(groupPublicKey: String) = repository.getIgnoredGroupMembersFlow(groupPublicKey)

    /**
     * One-time read, without the ignored-member filtering the flow version below applies.
     */
    suspend fun getLastGroupChatMessage(groupPublicKey: String) = repository.getLastGroupChatMessage(groupPublicKey)

    /**
     * Last message of a group, hidden when it was sent by an ignored member.
     */
    fun getLastGroupChatMessageFlow(groupPublicKey: String) = combine(
        repository.getLastGroupChatMessageFlow(groupPublicKey),
        repository.getIgnoredGroupMembersFlow(groupPublicKey)
    ) { lastMessage, ignoredMembers ->
        pickLastGroupChatMessage(lastMessage, ignoredMembers)
    }

    /**
     * Local only. No message is sent and the member stays in the group.
     */
    suspend fun ignoreGroupMember(groupPublicKey: String, memberPublicKey: String) {
        repository.ignoreGroupMember(groupPublicKey, memberPublicKey)
        DebugLogger.d("GroupChat", "Ignored member locally")
    }

    /**
     * Contacts that are not yet members of the group and whose nearby device
     * is currently waiting for a group invite.
     */
    suspend fun getContactsForGroupInvite(groupPublicKey: String): List<ContactEntity> {
        // Logs every contact, member and nearby device with shortened keys before filtering.
        DebugLogger.d("GroupInvite", "=== getContactsForGroupInvite called ===")
        val allContacts: List<ContactEntity> = repository.getAllContactsSync()
        DebugLogger.d("GroupInvite", "Total contacts: ${allContacts.size}")
        for (contact in allContacts) {
            DebugLogger.d("GroupInvite", "  Contact: ${contact.name} (${contact.publicKey.take(8)}...)")
        }

        val members: List<GroupMembershipEntity> = repository.getGroupChatMembers(groupPublicKey)
        // A set, so the per-contact membership check below does not scan the list each time.
        val memberKeys = members.map { it.memberPublicKey }.toSet()
        DebugLogger.d("GroupInvite", "Current group members: ${memberKeys.size}")
        for (memberKey in memberKeys) {
            DebugLogger.d("GroupInvite", "  Member: ${memberKey.take(8)}...")
        }

        // A snapshot of the current nearby list. A contact counts only if its device is listed
        // right now, which startDiscoveryForGroupInvite fills.
        val nearby = _nearbyDevices.value
        DebugLogger.d("GroupInvite", "Nearby devices: ${nearby.size}")
        for (device in nearby) {
            DebugLogger.d(
                "GroupInvite",
                "  Device: ${device.actualUsername}, waiting=${device.waitingForGroupInvite}" +
                    ", signature=${device.usernameSignature.take(8)}..."
            )
        }

        // Devices are matched to contacts by usernameSignature, not by public key.
        val waitingSignatures = nearby.filter { it.waitingForGroupInvite }.map { it.usernameSignature }.toSet()
        DebugLogger.d("GroupInvite", "Devices waiting for invite: ${waitingSignatures.size}")
        for (signature in waitingSignatures) {
            DebugLogger.d("GroupInvite", "  Waiting signature: ${signature.take(8)}...")
        }

        // Both conditions must hold. A contact already in the group is left out even if its device
        // is waiting.
        val eligible = allContacts.filter {
            it.publicKey !in memberKeys && it.usernameSignature in waitingSignatures
        }
        DebugLogger.d("GroupInvite", "Eligible contacts for invite: ${eligible.size}")
        for (contact in eligible) {
            DebugLogger.d("GroupInvite", "  Eligible: ${contact.name}")
        }
        // The list is in the same order as getAllContactsSync returned.
        return eligible
    }

    /**
     * Get active peer count.
     */
    fun getActivePeerCount(): Int {
        // The count comes live from the manager, not from the local nearby list.
        return wifiAwareManager.getActivePeerCount()
    }

    /**
     * Get all active peer public keys.
     */
    fun getActivePeerKeys(): Set<String> {
        // Keys come from the manager, which may differ from what _nearbyDevices shows at the same
        // moment.
        return wifiAwareManager.getAllActivePeerPublicKeys()
    }

    /**
     * Transmission stats are read live from the manager on each call.
     */
    fun getTransmissionStats(): TransmissionStats {
        return wifiAwareManager.getTransmissionStats()
    }

    /**
     * Our own public key as a string, the same value used as sender key and in invite signatures.
     */
    fun getMyPublicKey(): String {
        return cryptoManager.getPublicKeyString()
    }

    /**
     * Flow for one game session, by id.
     */
    fun getGameFlow(sessionId: String) = gameManager.getGameFlow(sessionId)

    /**
     * Looks the row up in getMessagesToSend by outbox id. A row not in that list is still deleted,
     * just without the achievement check or removal of its pending chat row.
     */
    fun deleteQueuedMessage(messageId: Long) {
        viewModelScope.launch {
            val msg = repository.getMessagesToSend().find { it.id == messageId }
            if (msg != null) {
                val age = System.currentTimeMillis() - msg.createdAt
                // Age is counted from createdAt. For example, deleting 8,000 ms after queueing
                // awards WRONG_NUMBER, while 12,000 ms does not.
                if (age <= 10000) {
                    achievementManager.award(com.dralato.app.util.AchievementId.WRONG_NUMBER)
                }
                repository.deleteFromOutbox(messageId)
                // When the outbox row carries a pending id, the placeholder chat row with that id
                // is removed too.
                msg.pendingMessageId?.let { pendingId ->
                    repository.deleteMessage(pendingId)
                }
            } else {
                // Reached when the id is not in the to-send list.
                repository.deleteFromOutbox(messageId)
            }
        }
    }

    /**
     * An absent draft reads as an empty string, never null.
     */
    fun getDraftMessage(contactPublicKey: String): String {
        return _draftMessages.value[contactPublicKey] ?: ""
    }

    fun getSharedGroupsWithContact(contactPublicKey: String): Flow<List<GroupEntity>> {
        // Groups that list this contact as a member, as a flow.
        return repository.getGroupsWithMember(contactPublicKey)
    }

    fun getLastMessageFlow(contactPublicKey: String): Flow<com.dralato.app.database.MessageEntity?> {
        // Flow of the newest one-to-one message with the contact, null for an empty chat.
        return repository.getLastMessageFlow(contactPublicKey)
    }

    /**
     * One-time read. The send paths use the same call to compute the next sequence number.
     */
    suspend fun getLastMessage(contactPublicKey: String) = repository.getLastMessage(contactPublicKey)

    /**
     * Outbox rows addressed to one contact.
     */
    fun getQueuedMessagesForContact(contactPublicKey: String) = 
        repository.getQueuedMessagesForRecipient(contactPublicKey)

    /**
     * Only VerificationRequired and Failed change the state here. A Success is handled by
     * confirmKeyExchange's callback, not this one.
     */
    fun initiateKeyExchange(device: NearbyDevice) {
        wifiAwareManager.initiateKeyExchange(device) { result ->
            when (result) {
                is KeyExchangeResult.VerificationRequired -> {
                    // Keeps the device and code from the result for the verification screen.
                    _pairingState.value = PairingState.VerificationRequired(result.device, result.code)
                }
                is KeyExchangeResult.Failed -> {
                    _pairingState.value = PairingState.Failed(result.reason)
                }
                else -> {}
            }
        }
    }

    // Exposure for UI to check for peer ban status
    suspend fun isPeerBanned(peerKey: String): Boolean {
        // Ban status comes from the reputation manager.
        return peerReputationManager.isPeerBanned(peerKey)
    }

    fun onBurnMessageRead() {
        // Counts burn messages read. The UI calls this when one is opened.
        statsManager.increment(StatKey.BURN_MESSAGES_READ)
    }

    // Exposure for UI to check if a member has been removed by the creator
    suspend fun isGroupMemberRemovedByCreator(groupPublicKey: String, memberPublicKey: String): Boolean {
        // Reads the creator-removal record, not the member row.
        return repository.isGroupMemberRemovedByCreator(groupPublicKey, memberPublicKey)
    }

    // Re-add a globally removed member if creator chooses to
    suspend fun reAddGroupMemberByCreator(groupPublicKey: String, memberPublicKey: String) {
        // Clears the creator's removal record for the member.
        repository.reAddGroupMemberByCreator(groupPublicKey, memberPublicKey)

        // When re-adding by creator, increment the group's expected member count
        val group = repository.getGroupChat(groupPublicKey)
        // An unknown group starts from 0, so the stored count becomes 1.
        val currentRaCount = group?.expectedMemberCount ?: 0
        // Increments the count by one from its stored value; for example, 3 becomes 4.
        repository.updateGroupExpectedMemberCount(groupPublicKey, currentRaCount + 1)
        DebugLogger.d("GroupChat", "Re-added member by creator - added to RA field")
    }

    // Check if creator heartbeat is expired (>7 days since last creator message)
    // Returns true if the group is unknown
    // Returns false if I am the creator or heartbeat is disabled
    suspend fun isCreatorHeartbeatExpired(groupPublicKey: String): Boolean {
        // An unknown group counts as expired, which callers treat as unable to send.
        val group = repository.getGroupChat(groupPublicKey) ?: return true

        // Only check if creator has heartbeat enabled
        if (!group.creatorHeartbeatEnabled) return false

        // If I am the creator, I'm always active
        if (group.isCreator) return false

        // If never received a creator message, consider it expired
        if (group.lastCreatorMessageAt == 0L) return true

        // Check if >7 days (604,800,000 ms) since last creator message
        val sevenDaysMs = 7 * 24 * 60 * 60 * 1000L
        // Milliseconds since the creator's last message.
        val timeSinceLastMessage = System.currentTimeMillis() - group.lastCreatorMessageAt

        // Strictly greater, so exactly seven days since the last creator message is not yet
        // expired.
        return timeSinceLastMessage > sevenDaysMs
    }

    /**
     * Shares groupsBeingProcessed with deleteGroup, so a leave and a delete for the same key
     * cannot run together. It does not touch the pending-delete set, so the group stays listed
     * until the repository drops it.
     */
    fun leaveGroup(groupPublicKey: String) {
        viewModelScope.launch {
            // Ignore duplicate requests for a group that is already being processed
            val shouldProcess = synchronized(groupProcessingLock) {
                if (groupsBeingProcessed.contains(groupPublicKey)) {
                    DebugLogger.w("GroupChat", "Group $groupPublicKey is already being processed - ignoring duplicate request")
                    false
                } else {
                    groupsBeingProcessed.add(groupPublicKey)
                    true
                }
            }

            // A duplicate request simply returns. No state needs undoing.
            if (!shouldProcess) return@launch

            try {
                // The outcome is only logged. The caller sees the group leave or stay in the list.
                leaveGroupInternal(groupPublicKey)
            } finally {
                // Always release the group when done
                synchronized(groupProcessingLock) {
                    // Releases the key in every case, even when leaveGroupInternal throws.
                    groupsBeingProcessed.remove(groupPublicKey)
                }
            }
        }
    }

    // ===========================================================================================
    // Contact Management
    // ===========================================================================================

    // Open conversation with a specific contact
    suspend fun openConversation(contactPublicKey: String, targetMessageId: String? = null) {
        // A missing contact sets the selection to null but still marks messages read and clears
        // notifications for that key.
        val contact = repository.getContact(contactPublicKey)
        _selectedContact.value = contact
        _targetMessageId.value = targetMessageId
        // Messages are marked read on open, before the UI shows them.
        repository.markMessagesAsRead(contactPublicKey)

        notificationManager.clearNotification(contactPublicKey)
    }

    // Open a group chat
    suspend fun openGroupConversation(groupPublicKey: String) {
        // An unknown group leaves the selection unchanged and does nothing else. Messages are not
        // marked read here; markGroupMessagesRead does that.
        val group = repository.getGroupChat(groupPublicKey)
        if (group != null) {
            _selectedGroup.value = group
            _targetMessageId.value = null

            notificationManager.clearGroupNotification(groupPublicKey)
        }
    }

    // ===========================================================================================
    // Group Removal Notification (Cross-Screen UI Communication)
    // ===========================================================================================

    // Notify UI when user is removed from a group via mesh
    fun notifyGroupRemoval(groupName: String) {
        // emit runs in a coroutine because it can suspend when a collector is busy and the buffer
        // is full, so the caller returns at once.
        viewModelScope.launch {
            _groupRemovalEvent.emit(groupName)
        }
    }

    // Mark all messages in a group as read
    suspend fun markGroupMessagesRead(groupPublicKey: String) {
        // Marks every message in the group read, then clears the group's notification.
        repository.markAllGroupMessagesAsRead(groupPublicKey)
        // Clear notification
        notificationManager.clearGroupNotification(groupPublicKey)
    }

    /**
     * Runs in the background. Results show only as pendingGroupInvite or in logs, and inviterName
     * is optional.
     */
    fun receiveGroupInvite(invite: GroupInviteMessage, inviterName: String? = null) {
        viewModelScope.launch {
            // The inviter must already be a stored contact.
            val contact = repository.getContact(invite.inviterPublicKey)
            // Invites are only accepted from stored contacts; otherwise there is no known key to
            // check the signature against, and nothing is recorded.
            if (contact == null) {
                DebugLogger.w("GroupInvite", "Received invite from non-contact - ignoring")
                return@launch
            }

            // The inviter signs the group key, our public key and the timestamp
            val dataToVerify = "INVITE|${invite.groupPublicKey}|${cryptoManager.getPublicKeyString()}|${invite.timestamp}"
            // The signed string must match sendGroupInvite's INVITE|group|recipient|timestamp
            // layout with our own key as recipient, so an invite signed for another device fails
            // here.
            val isValid = cryptoManager.verifySignature(dataToVerify, invite.signature, invite.inviterPublicKey)

            // A bad signature records no violation, because the inviter's identity is unproven.
            if (!isValid) {
                DebugLogger.e("GroupInvite", "SECURITY: Invalid invite signature - REJECTED")
                return@launch
            }

            // Size limits are checked only after the signature passes, so violations recorded
            // against the inviter come from a verified contact.
            if (invite.groupName.length > 30) {
                // The checks run in this order and stop at the first failure, so one invite
                // records at most one violation. For example, a 31-character name is rejected
                // before the key lengths are looked at.
                DebugLogger.w("GroupInvite", "SECURITY: Group name too long (${invite.groupName.length} > 30) - REJECTED")
                // The violation is recorded as its own IO job, while this coroutine returns at
                // once without waiting for it.
                viewModelScope.launch(Dispatchers.IO) {
                    reportOversizedGroupName(invite)
                }
                return@launch
            }

            // Group public key limit is 500 characters.
            if (invite.groupPublicKey.length > 500) {
                DebugLogger.w("GroupInvite", "SECURITY: Group public key too long (${invite.groupPublicKey.length} > 500) - REJECTED")
                viewModelScope.launch(Dispatchers.IO) {
                    reportOversizedPublicKey(invite)
                }
                return@launch
            }

            // Encrypted group key limit is 1000 characters.
            if (invite.encryptedGroupPrivateKey.length > 1000) {
                DebugLogger.w("GroupInvite", "SECURITY: Encrypted group key too long (${invite.encryptedGroupPrivateKey.length} > 1000) - REJECTED")
                viewModelScope.launch(Dispatchers.IO) {
                    reportOversizedEncryptedKey(invite)
                }
                return@launch
            }

            // The IV limit is 100 characters.
            if (invite.encryptedGroupPrivateKeyIV.length > 100) {
                DebugLogger.w("GroupInvite", "SECURITY: Encrypted group key IV too long (${invite.encryptedGroupPrivateKeyIV.length} > 100) - REJECTED")
                viewModelScope.launch(Dispatchers.IO) {
                    reportOversizedIv(invite)
                }
                return@launch
            }

            // Signature limit is 500. This check comes after verification has already used the
            // signature.
            if (invite.signature.length > 500) {
                DebugLogger.w("GroupInvite", "SECURITY: Signature too long (${invite.signature.length} > 500) - REJECTED")
                viewModelScope.launch(Dispatchers.IO) {
                    recordOversizedInviteViolation(invite)
                }
                return@launch
            }

            // Fall back to the stored contact name when no inviter name was given
            val pendingInvite = PendingGroupInvite(invite, inviterName ?: contact.name)

            // A valid invite overwrites any pending one without notice.
            _pendingGroupInvite.value = pendingInvite

            // Logs the name that was stored.
            DebugLogger.d("GroupInvite", "Received valid group invite from ${inviterName ?: contact.name}")
        }
    }

    /**
     * State and list are reset before the manager refreshes, so old devices are not shown during
     * the new scan.
     */
    fun refreshDiscovery() {
        _pairingState.value = PairingState.Discovering
        _nearbyDevices.value = emptyList()

        wifiAwareManager.refreshDiscovery()
    }

    /**
     * The selection is cleared only when it is the removed contact. The check runs after the
     * delete, inside the same job.
     */
    fun removeContact(publicKey: String) {
        viewModelScope.launch {
            repository.deleteContact(publicKey)
            if (_selectedContact.value?.publicKey == publicKey) {
                _selectedContact.value = null
            }
        }
    }

    suspend fun removeGroupMember(groupPublicKey: String, memberPublicKey: String) {
        // Removes the member row only. Unlike the creator variant, no removal record, seed
        // rotation or count change follows.
        repository.removeGroupMember(groupPublicKey, memberPublicKey)
        DebugLogger.d("GroupChat", "Removed member from group")
    }

    suspend fun removeGroupMemberByCreator(groupPublicKey: String, memberPublicKey: String) {
        // The removal record is written before the membership row is deleted. Both calls use the
        // same key pair.
        repository.removeGroupMemberByCreator(groupPublicKey, memberPublicKey)
        repository.removeGroupMember(groupPublicKey, memberPublicKey)

        val group = repository.getGroupChat(groupPublicKey)
        // An unknown group reads as 1.
        val currentExpected = group?.expectedMemberCount ?: 1
        // The count drops by one but never below 1; for example, 4 becomes 3, while 1 stays 1.
        if (currentExpected > 1) {
            repository.updateGroupExpectedMemberCount(groupPublicKey, currentExpected - 1)
        }
        // POWER_TRIP is awarded on every creator removal.
        achievementManager.award(AchievementId.POWER_TRIP)

        // A fresh seed with the epoch reset to 0. The roster is read after the removal, so the
        // removed member is not sent the new seed.
        val newChainSeed = cryptoManager.generateChainSeed()
        repository.updateGroupChainKey(groupPublicKey, newChainSeed, 0)

        val myPublicKey = cryptoManager.getPublicKeyString()
        // Our own key is excluded, since the creator already stored the seed above.
        val remainingMembers = repository.getGroupChatMembers(groupPublicKey)
            .filter { it.memberPublicKey != myPublicKey }

        // Chain seed update sent to every remaining member
        val csuPayload = Json.encodeToString(JsonObject.serializer(), buildJsonObject {
            // The payload carries the message type, the group key, the new seed and epoch 0 as
            // JSON.
            put("messageType", "CSU")
            put("groupPublicKey", groupPublicKey)
            put("chainSeed", newChainSeed)
            put("chainEpoch", 0)
        })

        // One direct EMERGENCY message per remaining member rather than one group broadcast. Queue
        // results are not read.
        for (member in remainingMembers) {
            outboxService.queueMessage(
                recipientPublicKey = member.memberPublicKey,
                content = csuPayload,
                priority = MessagePriority.EMERGENCY,
                messageType = DralatoProtocol.MSG_TYPE_CHAIN_SEED_UPDATE
            )
        }
        // The log reports how many members the update was queued for.
        DebugLogger.d("GroupChat", "Removed member by creator - rotated chain seed, sent CSU to ${remainingMembers.size} members")
    }

    /**
     * Parse errors become a Failed result. Errors inside restoreBackup itself are not caught here.
     */
    suspend fun restoreBackup(
        encryptedBackupData: String,
        password: String,
        backupCode: String
    ): RestoreResult {
        // The raw text is parsed into an EncryptedBackup before anything is decrypted.
        val encryptedBackup: EncryptedBackup = try {
            backupManager.importFromJson(encryptedBackupData)
        } catch (e: Exception) {
            // The parser's message is included in the failure text.
            return RestoreResult.Failed("Invalid backup file: ${e.message}")
        }
        // The password and backup code are passed through untouched.
        return backupManager.restoreBackup(encryptedBackup, password, backupCode)
    }

    fun retryExpiredMessage(messageId: Long) {
        viewModelScope.launch {
            // The repository decides how an expired row is requeued.
            repository.retryExpiredMessage(messageId)
        }
    }

    /**
     * Slot index and achievement go to the manager. A null id empties the slot, and
     * showcaseSlotIds reflects the change.
     */
    fun saveShowcaseSlot(slot: Int, id: AchievementId?) {
        achievementManager.saveShowcaseSlot(slot, id)
    }

    // --- Search & Filter ---

    sealed class SearchResult {
        /**
         * Both kinds expose timestamp and id, so searchMessages can sort contact and group hits
         * together.
         */
        abstract val timestamp: Long
        abstract val id: String
        data class ContactMessage(val message: MessageEntity, val contact: ContactEntity, override val timestamp: Long, override val id: String) : SearchResult()
        data class GroupMessage(val message: GroupMessageEntity, val group: GroupEntity, override val timestamp: Long, override val id: String) : SearchResult()
    }

    /**
     * Searches one-to-one and group messages and merges them newest first.
     */
    suspend fun searchMessages(query: String): List<SearchResult> {
        // A blank query skips both repository searches.
        if (query.isBlank()) return emptyList()
        val results = mutableListOf<SearchResult>()

        val msgs = repository.searchMessages(query)
        // Takes the current contact list once. Hits whose contact is no longer stored are dropped.
        val allContacts = contacts.first()
        msgs.forEach { msg ->
            allContacts.find { it.publicKey == msg.contactPublicKey }?.let { contact ->
                results.add(SearchResult.ContactMessage(msg, contact, msg.timestamp, msg.messageId))
            }
        }

        // Group hits are matched to groups the same way contact hits are matched to contacts.
        val groupMsgs = repository.searchGroupMessages(query)
        // The group list holds null until it has loaded, so null values are skipped and the first
        // loaded list is used.
        val allGroups = groupChats.filterNotNull().first()
        // Hits for groups missing from groupChats, for example one with a delete pending, are
        // dropped.
        groupMsgs.forEach { msg ->
            allGroups.find { it.groupPublicKey == msg.groupPublicKey }?.let { group ->
                results.add(SearchResult.GroupMessage(msg, group, msg.timestamp, msg.messageId))
            }
        }

        // sortedByDescending is stable, so equal timestamps keep contact hits before group hits.
        return results.sortedByDescending { it.timestamp }
    }

    /**
     * Unlike openGroupConversation, the group is taken as given and notifications are not cleared.
     */
    fun selectGroup(group: GroupEntity?, messageId: String? = null) {
        _selectedGroup.value = group
        _targetMessageId.value = messageId
    }

    /**
     * Runs one outbox batch right away. The result is not read.
     */
    fun sendAllNow() {
        viewModelScope.launch {
            outboxService.processBatch()
        }
    }

    /**
     * Game payloads go to the contact at NORMAL priority, with no message id and the GAME type.
     */
    suspend fun sendGameMessage(recipientKey: String, payload: String) {
        outboxService.queueMessage(
            recipientKey,
            payload,
            MessagePriority.NORMAL,
            null,
            "GAME"
        )
    }

    /**
     * Newest pending challenge that opponentPublicKey sent us, optionally of one game type.
     */
    private suspend fun newestIncomingChallenge(opponentPublicKey: String, gameType: String? = null): GameSessionEntity? =
        repository.getActiveGamesWithOpponent(opponentPublicKey)
            .filter { it.status == "PENDING" && !it.isLocalPlayerChallenger && (gameType == null || it.gameType == gameType) }
            .maxByOrNull { it.createdAt }

    /** Accept the newest incoming challenge of gameType from the opponent and tell them. */
    suspend fun acceptGame(gameType: String, opponentPublicKey: String) {
        // Takes the newest pending challenge we received of this type. With none, it returns
        // without sending.
        val session = newestIncomingChallenge(opponentPublicKey, gameType) ?: return
        // The game manager returns the reply payload, or null when it refuses, and only a payload
        // is sent.
        gameManager.acceptChallenge(session.sessionId)?.let { sendGameMessage(opponentPublicKey, it) }
    }

    /** Decline the newest incoming challenge from the opponent and tell them. */
    suspend fun declineGame(opponentPublicKey: String) {
        // Any game type qualifies here, unlike acceptGame.
        val session = newestIncomingChallenge(opponentPublicKey) ?: return
        gameManager.declineChallenge(session.sessionId)?.let { sendGameMessage(opponentPublicKey, it) }
    }

    /** Cancel a sent challenge; GameManager refuses (null) before one hour, and then nothing is sent. */
    suspend fun cancelGame(sessionId: String, opponentPublicKey: String, gameType: String) {
        // A null message means the manager refused. The log shows which outcome happened.
        val message = gameManager.cancelChallenge(sessionId)
        DebugLogger.d("Games", "Cancel $gameType challenge $sessionId: ${if (message != null) "cancelled" else "refused"}")
        // Nothing is sent when the cancel was refused.
        message?.let { sendGameMessage(opponentPublicKey, it) }
    }

    /**
     * Every failure is logged and rethrown, including the security refusal for non-creators.
     */
    suspend fun sendGroupInvite(groupId: String, recipientPublicKey: String, recipientName: String) {
        try {
            DebugLogger.d("GroupInvite", "=== SENDING GROUP INVITE ===")
            DebugLogger.d("GroupInvite", "Recipient: $recipientName ($recipientPublicKey)")
            DebugLogger.d("GroupInvite", "Group: $groupId")

            // Get group from database
            val group = repository.getGroupChat(groupId)
            // A missing group throws IllegalStateException rather than returning.
            if (group == null) {
                DebugLogger.e("GroupInvite", "Group not found: $groupId")
                throw IllegalStateException("Group not found")
            }

            DebugLogger.d("GroupInvite", "Group found: ${group.groupName}")

            // SECURITY: Only creator can send invites
            if (!group.isCreator) {
                DebugLogger.e("GroupInvite", "SECURITY: Only group creator can send invites - DENIED")
                // Only the creator holds the means to invite, since joiners store the key only for
                // their own use.
                throw SecurityException("Only group creator can invite members")
            }

            // Decrypt group private key from storage
            val parts = group.groupPrivateKey.split(":")
            // The stored key must split into exactly two parts, ciphertext and IV.
            if (parts.size != 2) {
                throw IllegalStateException("Invalid group private key format")
            }
            val encryptedPrivateKey = EncryptedMessage(parts[0], parts[1])
            // The private key is decrypted from local storage, then encrypted again for the
            // recipient.
            val decryptedPrivateKey = cryptoManager.decryptGroupPrivateKeyFromStorage(encryptedPrivateKey)

            // Encrypt group private key to recipient's public key
            val eciesEncrypted = cryptoManager.encryptGroupPrivateKey(decryptedPrivateKey, recipientPublicKey)

            // Sign the invite
            val timestamp = System.currentTimeMillis()
            // Our own key goes into the invite so the joiner can check the signature against it.
            val inviterPublicKey = cryptoManager.getPublicKeyString()
            // Get current member count for invite
            val members = repository.getGroupChatMembers(groupId)
            // memberCount is the roster size, creator included. A creator with 2 members sends 3,
            // and the joiner stores 4.
            val memberCount = members.size
            DebugLogger.d("GroupInvite", "Current group members: $memberCount")
            // The same layout receiveGroupInvite rebuilds, with the recipient key in the middle.
            val inviteData = "INVITE|$groupId|$recipientPublicKey|$timestamp"
            val signature = cryptoManager.signMessage(inviteData)

            // Attach removed member hashes
            val removals = repository.getActiveGroupMemberRemovals(groupId)
            // Only short hashes of active removals are sent.
            val removedHashes = removals.map { it.removedMemberShortHash }

            // Create invite message with the encrypted group key
            val heartbeatState = if (group.creatorHeartbeatEnabled) "CHBE" else "CHBD"
            // memberList is sent empty, so the joiner's acceptGroupInvite adds only itself and,
            // through its fallback, the creator.
            val inviteMessage = GroupInviteMessage(
                groupPublicKey = groupId,
                groupName = group.groupName,
                encryptedGroupPrivateKey = eciesEncrypted.ciphertext,
                encryptedGroupPrivateKeyIV = eciesEncrypted.iv,
                memberCount = memberCount,
                memberList = emptyList(),
                timestamp = timestamp,
                inviterPublicKey = inviterPublicKey,
                signature = signature,
                RM = removedHashes,
                chainSeed = group.chainSeed,
                chainEpoch = group.chainEpoch,
                HB = heartbeatState
            )

            // Serialize the invite
            val inviteJson = Json(builderAction = SendGroupInviteJsonConfig)
                .encodeToString(GroupInviteMessage.serializer(), inviteMessage)

            // Log whether JSON contains messageType field
            DebugLogger.d("GroupInvite", "Invite payload: ${inviteJson.length} chars, contains 'messageType': ${inviteJson.contains("messageType")}")

            // Try direct send first
            val directSendSuccess = trySendGroupInviteDirect(recipientName, recipientPublicKey, inviteJson)

            // After a direct send the recipient is added as a member and the outbox is skipped.
            if (directSendSuccess) {
                // Successfully sent directly, still add to group but no outbox needed
                addGroupMember(groupId, recipientPublicKey, recipientName)
                DebugLogger.i("GroupInvite", "Group invite delivered DIRECTLY to $recipientName (outbox bypassed)")
                return
            }

            // If direct send failed, fall back to the outbox
            DebugLogger.d("GroupInvite", "Falling back to outbox for $recipientName")
            // Fallback through the outbox at EMERGENCY priority with the GROUP-INVITE type.
            val result = outboxService.queueMessage(
                recipientPublicKey = recipientPublicKey,
                content = inviteJson,
                priority = MessagePriority.EMERGENCY,
                messageType = "GROUP-INVITE"
            )

            // Logs the raw queue result before it is handled below.
            DebugLogger.d("GroupInvite", "Outbox queue result: $result")

            // Queued adds the member. Failed, RateLimited and QueueFull throw to the caller.
            when (result) {
                is QueueResult.Queued -> {
                    // Add to group members
                    addGroupMember(groupId, recipientPublicKey, recipientName)
                    DebugLogger.d("GroupInvite", "Successfully queued group invite to $recipientName via outbox")
                }
                is QueueResult.Failed -> {
                    // The reason becomes the exception message.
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
            // Rethrows after logging, so the UI receives the original exception.
            DebugLogger.e("GroupInvite", "Failed to send group invite", e)
            throw e
        }
    }

    /**
     * Declared suspend, but the body only launches an IO job and returns at once. The outcome
     * shows only in logs and the saved row.
     */
    suspend fun sendGroupMessage(groupPublicKey: String, messageText: String, isBurnMessage: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Generate unique messageId for tracking
                val senderPublicKey = cryptoManager.getPublicKeyString()
                val timestamp = System.currentTimeMillis()
                // The id is derived from the text, the time and our own key, and is shared by the
                // outbox entry and the local row.
                val messageId = cryptoManager.generateMessageId(messageText, timestamp, senderPublicKey)

                // Queue group message with unique messageId for delivery tracking
                val messageType = if (isBurnMessage) "BM" else "GROUP-MESSAGE"
                // Burn messages are queued with type BM, other messages with GROUP-MESSAGE.
                val result = outboxService.queueGroupMessage(
                    groupPublicKey = groupPublicKey,
                    content = messageText,
                    priority = MessagePriority.NORMAL,
                    messageId = messageId,
                    messageType = messageType
                )

                when (result) {
                    is QueueResult.Queued -> {
                        // Stats and the local row follow only on Queued.
                        DebugLogger.d("GroupChat", "Group message queued: seq ${result.sequenceNumber}")

                        // Achievement tracking: Increment message count
                        // Track first message timestamp
                        if (statsManager.get(StatKey.FIRST_MESSAGE_TIMESTAMP) == 0L) {
                            // Set once, on the first queued message when it still reads 0.
                            statsManager.set(StatKey.FIRST_MESSAGE_TIMESTAMP, System.currentTimeMillis())
                        }
                        // Unlike sendMessage, this path does not check the 100-message award.
                        statsManager.increment(StatKey.MESSAGES_SENT)
                        statsManager.increment(StatKey.MESSAGES_SENT_TODAY)
                        if (isBurnMessage) {
                            statsManager.increment(StatKey.BURN_MESSAGES_SENT)
                        }

                        // Track message length stats
                        statsManager.setMax(StatKey.LONGEST_MESSAGE_CHARS, messageText.length.toLong())
                        // TOTAL_CHARS_SENT grows by the message length.
                        statsManager.increment(StatKey.TOTAL_CHARS_SENT, messageText.length.toLong())

                        // EASTER EGG: Track cheat codes and special strings
                        if (messageText.contains("up, up, down, down, left, right, left, right, B, A")) {
                            // Easter egg: the text only has to contain this phrase.
                            achievementManager.award(AchievementId.CHEAT_CODE)
                        }
                        // The trimmed text must equal this fixed string exactly.
                        if (messageText.trim() == "2600:Th3H4ck3rM4n1f3st0") {
                            achievementManager.award(AchievementId.THE_HACKER)
                        }

                        // Check for late-night message sending (12AM-4AM) - track both metrics
                        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
                        // Hours 0 to 3 mean local times from 00:00 to 03:59.
                        if (hour in 0..3) {
                            statsManager.increment(StatKey.LATE_NIGHT_MESSAGES)
                            statsManager.onLateNightMessageSent()
                        }

                        // Save to local group chat database; our own message is stored as read so it
                        // never counts as unread.
                        val messageEntity = GroupMessageEntity(
                            messageId = messageId,
                            groupPublicKey = groupPublicKey,
                            senderPublicKey = senderPublicKey,
                            encryptedContent = "",
                            plaintextContent = messageText,
                            timestamp = System.currentTimeMillis(),
                            isRead = true,
                            deliveryType = DeliveryType.UNKNOWN,
                            messageType = if (isBurnMessage) "BM" else "GROUP-MESSAGE"
                        )
                        // Saved only after queueing succeeded, so a refused message leaves no row.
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

    /**
     * Like sendGroupMessage, it launches an IO job and returns without waiting.
     */
    suspend fun sendGroupSystemMessage(groupPublicKey: String, messageText: String, messageType: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val myPub = cryptoManager.getPublicKeyString()
                // The id is derived from the text, time and our own key.
                val messageId = cryptoManager.generateMessageId(messageText, System.currentTimeMillis(), myPub)

                // NORMAL priority; the caller chooses the message type.
                val result = outboxService.queueGroupMessage(
                    groupPublicKey = groupPublicKey,
                    content = messageText,
                    priority = MessagePriority.NORMAL,
                    messageId = messageId,
                    messageType = messageType
                )

                when (result) {
                    is QueueResult.Queued -> {
                        DebugLogger.d("GroupChat", "Group system message queued: type=$messageType seq=${result.sequenceNumber}")
                        // Save locally as well
                        val msg = GroupMessageEntity(
                            messageId = messageId,
                            groupPublicKey = groupPublicKey,
                            senderPublicKey = myPub,
                            encryptedContent = "",
                            plaintextContent = messageText,
                            timestamp = System.currentTimeMillis(),
                            isRead = true,
                            deliveryType = DeliveryType.UNKNOWN,
                            messageType = messageType
                        )
                        // Saved locally only after a Queued result.
                        repository.saveGroupChatMessage(msg)
                    }
                    is QueueResult.Failed -> DebugLogger.e("GroupChat", "Failed to queue system message: ${result.reason}")
                    is QueueResult.RateLimited -> DebugLogger.w("GroupChat", "System message rate limited: ${result.message}")
                    is QueueResult.QueueFull -> DebugLogger.w("GroupChat", "Outbox queue full - system message not queued")
                    is QueueResult.CreatorHeartbeatExpired -> DebugLogger.w("GroupChat", "Creator heartbeat expired - system message not queued")
                    else -> {}
                }
            } catch (e: Exception) {
                DebugLogger.e("GroupChat", "Error sending system message", e)
            }
        }
    }

    /**
     * An unknown contact returns silently, with nothing saved or queued.
     */
    suspend fun sendMessage(contactPublicKey: String, text: String, burn: Boolean = false) {
        val contact = repository.getContact(contactPublicKey) ?: return
        val lastMessage = repository.getLastMessage(contactPublicKey)
        // One past the last stored sequence; for example, 5 becomes 6. It also drives the
        // conversation stats below.
        val seq = (lastMessage?.sequenceNumber ?: 0) + 1

        // 1. Save locally as soon as user clicks send
        val msg = MessageEntity(
            messageId = "pending_${System.currentTimeMillis()}_$seq",
            contactPublicKey = contactPublicKey,
            direction = MessageDirection.SENT,
            content = "",
            plaintextContent = text,
            timestamp = System.currentTimeMillis(),
            sequenceNumber = seq,
            status = MessageStatus.PENDING,
            isRead = true,
            messageType = if (burn) "BM" else null
        )
        // The message is saved before it is queued so it shows right away as PENDING. It is
        // deleted again below if it was not queued.
        repository.saveMessage(msg)

        // Achievement: The Mimic - repeating a long incoming message back to its sender
        val lastUnknownMsg = repository.getLastIncomingMessage(contactPublicKey)
        // Uses receivedAt when present, otherwise the sender's timestamp.
        val timestampMillis = lastUnknownMsg?.receivedAt ?: lastUnknownMsg?.timestamp
        // Awarded only for text over 100 characters that exactly equals the last incoming message.
        if (text.length > 100 && lastUnknownMsg?.plaintextContent == text) {
            achievementManager.award(AchievementId.THE_MIMIC)
        }

        // Achievement: First Responder - respond to emergency within 5 minutes
        if (lastUnknownMsg != null && lastUnknownMsg.isEmergency && timestampMillis != null) {
            val now = System.currentTimeMillis()
            // 300,000 ms is five minutes. A reply four minutes after an emergency message awards
            // FIRST_RESPONDER.
            if (now - timestampMillis <= 300000L) {
                achievementManager.award(AchievementId.FIRST_RESPONDER)
            }
        }

        // 2. Enqueue message
        val queueResult = outboxService.queueMessage(
            recipientPublicKey = contactPublicKey, 
            content = text, 
            priority = MessagePriority.NORMAL, 
            messageId = msg.messageId, 
            messageType = if (burn) "BM" else null
        )

        // Any result other than Queued rolls back the pending row and skips the stats below.
        if (queueResult !is QueueResult.Queued) {
            // Not queued, delete the local message and don't proceed
            repository.deleteMessage(msg.messageId)
            // Every result except Queued removes the row and skips all stats.
            return
        }

        // Initialize first message time
        if (statsManager.get(StatKey.FIRST_MESSAGE_TIMESTAMP) == 0L) {
            // Set only on the first send, when the stat still reads 0.
            statsManager.set(StatKey.FIRST_MESSAGE_TIMESTAMP, System.currentTimeMillis())
        }
        
        statsManager.increment(StatKey.MESSAGES_SENT)
        // Checked right after the increment, so the award fires when the counter lands exactly on
        // 100.
        if (statsManager.get(StatKey.MESSAGES_SENT) == 100L) {
            achievementManager.award(AchievementId.ONE_HUNDRED_MESSAGES)
        }
        statsManager.increment(StatKey.MESSAGES_SENT_TODAY)
        // Burn messages are also counted separately.
        if (burn) statsManager.increment(StatKey.BURN_MESSAGES_SENT)
        // Hour of day in the device's local time zone.
        val hourOfDay = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        if (hourOfDay in 0..3) {
            statsManager.increment(StatKey.LATE_NIGHT_MESSAGES)
            statsManager.onLateNightMessageSent()
        }

        // Milestone: Longest Message
        statsManager.setMax(StatKey.LONGEST_MESSAGE_CHARS, text.length.toLong())
        
        // TOTAL_CHARS_SENT grows by the message length.
        statsManager.increment(StatKey.TOTAL_CHARS_SENT, text.length.toLong())

        // Easter Egg checks
        if (text.contains("up, up, down, down, left, right, left, right, B, A")) {
            // The text only has to contain the phrase.
            achievementManager.award(AchievementId.CHEAT_CODE)
        }
        // The trimmed text must equal the fixed string exactly.
        if (text.trim() == "2600:Th3H4ck3rM4n1f3st0") {
            achievementManager.award(AchievementId.THE_HACKER)
        }

        // Contact ranking (Most 1:1 messages)
        if (seq == 1) statsManager.increment(StatKey.CONVERSATIONS_STARTED)
        // Compares this chat's sequence with the record. For example, with a record of 40,
        // sequence 41 makes this contact the most active, stored by nickname when one is set.
        if (seq > statsManager.get(StatKey.MOST_ACTIVE_CONTACT_COUNT)) {
            statsManager.set(StatKey.MOST_ACTIVE_CONTACT_COUNT, seq.toLong())
            statsManager.setString(StatKey.MOST_ACTIVE_CONTACT, contact.nickname ?: contact.name)
        }

        // Response time: combine incoming→outgoing response tracking
        if (timestampMillis != null) {
            // Measured from the last incoming message, whether or not an earlier reply already
            // answered it.
            val responseTime = System.currentTimeMillis() - timestampMillis
            // Only replies from 1 ms to one hour count. A reply 2 hours later is skipped.
            if (responseTime in 1..3600000) {
                statsManager.setMin(StatKey.FASTEST_REPLY_MS, responseTime)
                statsManager.increment(StatKey.TOTAL_RESPONSE_TIME_MS, responseTime)
                statsManager.increment(StatKey.RESPONSE_COUNT)
            }
        }
    }

    /**
     * Returns how many ICE contacts were sent the alert. With none it returns 0 and awards
     * nothing.
     */
    suspend fun sendSOSToAllICEContacts(): Int {
        val ice = repository.getICEContactsSync()
        if (ice.isEmpty()) return 0

        val message = "SOS Alert: I have triggered an emergency alert. Please try to reach out to me to verify I am okay. This may have been sent by mistake."
        
        // Sent one contact at a time. Each send skips contacts that are no longer stored.
        ice.forEach { contact ->
            sendEmergencyMessage(contact.publicKey, message)
        }
        
        // The award comes after all the sends.
        achievementManager.award(AchievementId.SOS)
        
        // The count is of ICE contacts found, not of messages queued.
        return ice.size
    }

    /**
     * An empty draft removes the key instead of storing an empty string.
     */
    fun setDraftMessage(contactPublicKey: String, text: String) {
        val current = _draftMessages.value.toMutableMap()
        if (text.isEmpty()) {
            current.remove(contactPublicKey)
        } else {
            current[contactPublicKey] = text
        }
        _draftMessages.value = current
    }

    fun shareAchievementToContact(
        contactPublicKey: String,
        achievementId: AchievementId,
        timestamp: Long
    ) {
        // The parameter timestamp, the time the achievement was earned, goes into the message
        // text.
        val messageText = DralatoProtocol.formatAchievementSharedMessage(
            achievementId.wireId, timestamp
        )
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val myPublicKey = cryptoManager.getPublicKeyString()
                val messageId = cryptoManager.generateMessageId(messageText, System.currentTimeMillis(), myPublicKey)
                // This local timestamp shadows the parameter and becomes the row's own time.
                val timestamp = System.currentTimeMillis()
                val lastMessage = repository.getLastMessage(contactPublicKey)
                // One past the last stored sequence, as in sendMessage.
                val sequenceNumber = (lastMessage?.sequenceNumber ?: 0) + 1

                // The PENDING row uses the same id as the outbox entry.
                repository.saveMessage(
                    MessageEntity(
                        messageId = messageId,
                        contactPublicKey = contactPublicKey,
                        direction = MessageDirection.SENT,
                        content = "",
                        plaintextContent = messageText,
                        timestamp = timestamp,
                        sequenceNumber = sequenceNumber,
                        status = MessageStatus.PENDING,
                        messageType = "GROUP-ACHIEVEMENT-SHARED"
                    )
                )

                // The queue result is not read, so the row stays even if queueing was refused.
                outboxService.queueMessage(
                    recipientPublicKey = contactPublicKey,
                    content = messageText,
                    priority = MessagePriority.NORMAL,
                    messageId = messageId,
                    messageType = "GROUP-ACHIEVEMENT-SHARED"
                )
            } catch (e: Exception) {
                DebugLogger.e("AchievementShare", "Error sharing achievement to contact", e)
            }
        }
    }

    fun shareAchievementToGroup(
        groupPublicKey: String,
        achievementId: AchievementId,
        timestamp: Long
    ) {
        // The same message text as the contact share.
        val messageText = DralatoProtocol.formatAchievementSharedMessage(
            achievementId.wireId, timestamp
        )
        // This IO job calls sendGroupSystemMessage, which launches its own IO job.
        viewModelScope.launch(Dispatchers.IO) {
            sendGroupSystemMessage(groupPublicKey, messageText, "GROUP-ACHIEVEMENT-SHARED")
        }
    }

    fun shareShowcaseToContact(contactPublicKey: String) {
        val slots = achievementManager.showcaseSlotIds.value
        // Nothing is sent when every slot is empty.
        if (!slots.any { it != null }) {
            return // no-op on empty showcase
        }
        val state = achievementManager.state.value
        // Each slot becomes its wire id and earned time. An empty slot or an unearned achievement
        // gives 0.
        val showcaseSlots = slots.map { slotId ->
            Pair(
                slotId?.wireId,
                slotId?.let { state[it]?.earnedTimestamp } ?: 0L
            )
        }
        // The mesh score is sent along with the slots.
        val meshScore = statsManager.get(StatKey.MESH_SCORE)
        // Built before launching, from state read on the calling thread.
        val messageText = DralatoProtocol.formatShowcaseSharedMessage(showcaseSlots, meshScore)

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val myPublicKey = cryptoManager.getPublicKeyString()
                val messageId = cryptoManager.generateMessageId(messageText, System.currentTimeMillis(), myPublicKey)
                val timestamp = System.currentTimeMillis()
                val lastMessage = repository.getLastMessage(contactPublicKey)
                val sequenceNumber = (lastMessage?.sequenceNumber ?: 0) + 1

                repository.saveMessage(
                    MessageEntity(
                        messageId = messageId,
                        contactPublicKey = contactPublicKey,
                        direction = MessageDirection.SENT,
                        content = "",
                        plaintextContent = messageText,
                        timestamp = timestamp,
                        sequenceNumber = sequenceNumber,
                        status = MessageStatus.PENDING,
                        messageType = "SHOWCASE-SHARED"
                    )
                )

                outboxService.queueMessage(
                    recipientPublicKey = contactPublicKey,
                    content = messageText,
                    priority = MessagePriority.NORMAL,
                    messageId = messageId,
                    messageType = "SHOWCASE-SHARED"
                )
            } catch (e: Exception) {
                DebugLogger.e("AchievementShare", "Error sharing showcase to contact", e)
            }
        }
    }

    /**
     * Sets Discovering before the manager starts, unlike startDiscoveryForGroupInvite.
     */
    fun startDiscovery() {
        _pairingState.value = PairingState.Discovering
        wifiAwareManager.startDiscovery()
    }

    fun startDiscoveryForGroupInvite() {
        // Starts discovery without touching the pairing state, so the pairing UI is unaffected.
        DebugLogger.d("GroupInvite", "Starting discovery to find waiting contacts")
        wifiAwareManager.startDiscovery()
    }

    fun startQueue() {
        // Resuming cancels any pending CAUTIOUS award, since the queue came back within five
        // minutes.
        outboxService.resume()
        cautiousJob?.cancel()
        cautiousJob = null
    }

    fun startWaitingForGroupInvite() {
        // Turns on our own waiting flag and the device's advertisement of it.
        _waitingForGroupInvite.value = true
        DebugLogger.d("GroupInvite", "Started waiting for group invite")
        wifiAwareManager.setWaitingForGroupInvite(true)
    }

    fun stopDiscovery() {
        // Stops the manager, empties the list and resets pairing to Idle.
        wifiAwareManager.stopDiscovery()
        _nearbyDevices.value = emptyList()
        _pairingState.value = PairingState.Idle
    }

    fun stopQueue() {
        // Stopping restarts the five-minute timer. Any earlier timer is cancelled first.
        outboxService.stop()
        // Cautious: if the queue is started again within 5 min, startQueue
        // cancels this job. Otherwise award.
        cautiousJob?.cancel()
        cautiousJob = viewModelScope.launch {
            // 300,000 ms is five minutes. The award comes only if startQueue never cancelled the
            // job.
            delay(300_000L)
            achievementManager.award(AchievementId.CAUTIOUS)
            // Clears the reference once the award has been made.
            cautiousJob = null
        }
    }

    fun stopWaitingForGroupInvite() {
        // Turns off our own waiting flag and the device's advertisement of it.
        _waitingForGroupInvite.value = false
        DebugLogger.d("GroupInvite", "Stopped waiting for group invite")
        wifiAwareManager.setWaitingForGroupInvite(false)
    }

    // Unban a peer
    suspend fun unbanPeer(peerId: String) {
        // Unbanning clears all violations recorded for this peer.
        peerReputationManager.clearViolations(peerId)
    }

    // Unignore a group member
    suspend fun unignoreGroupMember(groupPublicKey: String, memberPublicKey: String) {
        // Local change only. Nothing is sent to the group.
        repository.unignoreGroupMember(groupPublicKey, memberPublicKey)
        DebugLogger.d("GroupChat", "Unignored member")
    }

    // ── Contact Updates ──

    fun updateContactIsICE(publicKey: String, isICE: Boolean) {
        viewModelScope.launch {
            // ICE flag change, launched in the background.
            repository.updateContactIsICE(publicKey, isICE)
        }
    }

    fun updateContactMuted(publicKey: String, muted: Boolean) {
        viewModelScope.launch {
            repository.updateContactMuted(publicKey, muted)
            // Check Quiet Time counts after mute updated
            if (muted) {
                // Counted after the update, so this mute is included.
                val contactCount = repository.getContactCount()
                val mutedCount = repository.getMutedContactCount()
                // Needs at least 5 contacts and at least 5 of them muted; for example, 6 contacts
                // with 5 muted award QUIET_TIME.
                if (contactCount >= 5 && mutedCount >= 5) {
                    achievementManager.award(AchievementId.QUIET_TIME)
                }
            }
        }
    }

    fun updateContactNickname(publicKey: String, nickname: String?) {
        viewModelScope.launch {
            // A null nickname is passed through unchanged.
            repository.updateContactNickname(publicKey, nickname)
        }
    }

    fun updateContactNotes(publicKey: String, notes: String?) {
        viewModelScope.launch {
            // Notes may be null as well.
            repository.updateContactNotes(publicKey, notes)
        }
    }

    fun updateGroupHeartbeatEnabled(groupPublicKey: String, enabled: Boolean) {
        viewModelScope.launch {
            // Changes only the local flag. Invites carry it later as the HB value.
            repository.updateGroupHeartbeatEnabled(groupPublicKey, enabled)
        }
    }

    fun updateGroupMuted(groupPublicKey: String, muted: Boolean) {
        viewModelScope.launch {
            // Mute state for the group, launched in the background.
            repository.updateGroupMuted(groupPublicKey, muted)
        }
    }

    // ── Group Updates ──

    suspend fun updateGroupName(groupPublicKey: String, name: String) {
        // Same rule as createGroup: non-blank and at most 30 characters. Invalid names only log.
        if (name.isBlank() || name.length > 30) {
            DebugLogger.e("GroupChat", "Invalid group name")
            return
        }
        // An unknown group returns silently.
        val group = repository.getGroupChat(groupPublicKey) ?: return
        val updatedGroup = group.copy(groupName = name)
        // The name changes only locally. No message is sent to members.
        repository.updateGroupChat(updatedGroup)

        DebugLogger.d("GroupChat", "Updated group name to: $name")

        // Refreshes the open group so its screen shows the new name.
        if (_selectedGroup.value?.groupPublicKey == groupPublicKey) {
            _selectedGroup.value = updatedGroup
        }
    }
}
