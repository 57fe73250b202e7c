package com.dralato.app.ui

import android.content.Context
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupEntity
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.util.StatKey
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DralatoViewModel(
    private val context: Context,
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val wifiAwareManager: WiFiAwareManager,
    private val outboxService: OutboxBatchingService,
    private val relayService: com.dralato.app.relay.RelayService,
    private val userPreferences: UserPreferences,
    private val notificationManager: com.dralato.app.notifications.MessageNotificationManager,
    private val peerReputationManager: com.dralato.app.network.PeerReputationManager
) {

    private var cautiousJob: Job? = null

    /**
     * The early-adopter check runs once each time this view model is built, before any other
     * manager is created.
     */
    val achievementManager = com.dralato.app.util.AchievementManager(context).apply {
        checkEarlyAdopter()
    }
    
    val achievementState = achievementManager.state
    val newlyAwardedBadges = achievementManager.newlyAwarded
    val showcaseSlotIds = achievementManager.showcaseSlotIds

    val statsManager = com.dralato.app.util.StatsManager(context, achievementManager)
    
    /**
     * Initializers and init blocks run in declaration order, so statsManager must be declared
     * above this block or these setters would receive null.
     */
    init {
        relayService.setStatsManager(statsManager)
        wifiAwareManager.setStatsManager(statsManager)
        outboxService.setStatsManager(statsManager)
        peerReputationManager.setStatsManager(statsManager)

    }
    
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
     * This runs after gameManager is constructed just above; moving this block higher would hand
     * the relay service an uninitialized manager.
     */
    init {
        relayService.setGameManager(gameManager)
    }
    /** Active games. */
    val activeGames: Flow<List<com.dralato.app.database.GameEntity>> = gameManager.activeGames

    /** Count of pending game moves. */
    val pendingGameMoveCount: Flow<Int> = gameManager.pendingMoveCount

    // ── Conversation state ────────────────────────────────────────────────────
    private val viewModelScope = CoroutineScope(kotlinx.coroutines.Dispatchers.Main)
    val contacts: Flow<List<ContactEntity>> = repository.getAllContacts()
    
    /**
     * Null when no contact conversation is open; the relay open-conversation check reads this
     * value.
     */
    private val _selectedContact = MutableStateFlow<ContactEntity?>(null)
    val selectedContact: StateFlow<ContactEntity?> = _selectedContact
    
    private val _draftMessages = MutableStateFlow<Map<String, String>>(mutableMapOf())
    
    /**
     * Emits the wall-clock time once per second while observed. The ticker stops 5 seconds after
     * the last subscriber leaves, and it starts from the time at construction.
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
    val targetMessageId: StateFlow<String?> = _targetMessageId
    


    // Pairing state
    sealed class PairingState {
        /**
         * No pairing is in progress.
         */
        object Idle : PairingState()
        /**
         * This device has asked targetNode to pair and is waiting for an answer.
         */
        data class Requesting(val targetNode: NearbyDevice) : PairingState()
        /**
         * A remote node asked to pair and the user has not yet accepted or declined.
         */
        data class AwaitingConfirmation(val fromNodeName: String, val fromNodeId: String) : PairingState()
    }
    
    
    // ── Nearby Peers ──────────────────────────────────────────────────────────
    private val _nearbyDevices = MutableStateFlow<List<NearbyDevice>>(emptyList())
    val nearbyDevices: StateFlow<List<NearbyDevice>> = _nearbyDevices

    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    val pairingState: StateFlow<PairingState> = _pairingState

    // WiFi transport active indicator
    val isWiFiAwareActive: StateFlow<Boolean> = wifiAwareManager.connectionState
        .map { it == com.dralato.app.network.DiscoveryState.ACTIVE_AWARE }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Ranging-supported signal from WiFiAwareManager
    val isRangingSupported: StateFlow<Boolean> = wifiAwareManager.rangingSupported
    
    // WiFi Aware discoverable name
    val currentDiscoverableName: StateFlow<String?> = wifiAwareManager.currentDiscoverableName

    // Duplicate identity detection from WiFiAwareManager
    val duplicateIdentityDetected: StateFlow<Boolean> = wifiAwareManager.duplicateIdentityDetected
    
    val queuedMessages = repository.getQueuedMessages()
    val expiredMessages = repository.getExpiredMessages()

    val isQueueRunning: StateFlow<Boolean> = outboxService.isQueueRunning

    val meshThroughput: StateFlow<Long> = outboxService.meshThroughput

    /**
     * True once three or more messages are queued in total.
     */
    val isOutboxFull: StateFlow<Boolean> = repository.getTotalQueuedCount()
        .map { it >= 3 }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    val relayStats: StateFlow<com.dralato.app.relay.RelayService.RelayStats> = relayService.relayStats

    // ── MESH Dashboard Stats ──────────────────────────────────────────────────
    /** Number of active relay entries. */
    val relayQueueCount: Flow<Int> = repository.getActiveRelayCountFlow()
    /** Timestamp of the most recent peer discovery event. */
    val lastPeerDiscoveryTime: StateFlow<Long> = wifiAwareManager.lastPeerDiscoveryTime
    
    // ── Banning status ────────────────────────────────────────────────────────
    val hasActiveViolations: StateFlow<Boolean> = peerReputationManager.hasActiveViolations

    /**
     * The relay-service lambdas below read _selectedGroup only when they are invoked, not while
     * this block runs, so its later declaration does not matter here.
     */
    init {
        userPreferences.getOrCreateDeviceNonce()
        wifiAwareManager.initialize({ }, { })

        // Mirror the manager's nearby devices into local state
        viewModelScope.launch {
            // Copies every emission from the manager, so this list always matches the manager's
            // latest value.
            wifiAwareManager.nearbyDevices.collect { _nearbyDevices.value = it }
        }
        // Seed the unique-peers stat from the stored contacts when it is still zero
        viewModelScope.launch(Dispatchers.IO) {
            // The stat is seeded only once. A non-zero value is kept as it is, and with no stored
            // contacts it stays zero, so this check runs again on the next launch.
            if (statsManager.get(StatKey.UNIQUE_PEERS_EVER) != 0L) return@launch
            val count = repository.getAllContactsSync().size.toLong()
            if (count > 0L) {
                statsManager.set(StatKey.UNIQUE_PEERS_EVER, count)
            }
        }
        // Timed-out games are expired before old games are cleaned up, so a game that just timed
        // out can be removed in the same pass.
        viewModelScope.launch(Dispatchers.IO) {
            gameManager.expireTimedOutGames()
            repository.cleanupOldGames()
        }
        // A conversation is open when its key matches the selected contact or group
        relayService.setConversationOpenChecker { publicKey: String ->
            _selectedContact.value?.publicKey == publicKey ||
                _selectedGroup.value?.groupPublicKey == publicKey
        }
        relayService.setGroupInviteCallback { invite: GroupInviteMessage, inviterName: String ->
            receiveGroupInvite(invite, inviterName)
        }
        relayService.setGroupRemovalCallback { groupName: String ->
            notifyGroupRemoval(groupName)
        }
    }

    // ── ICE Mode ──────────────────────────────────────────────────────────────
    val iceContacts  = repository.getICEContacts()
    val iceContactCount = repository.getICEContactCount()
    
    // ── Group chats ───────────────────────────────────────────────────────────
    val _pendingDeleteGroupKeys = MutableStateFlow<Set<String>>(emptySet())

    /**
     * Starts as null so the UI can tell "not loaded yet" apart from an empty list. Keys in
     * _pendingDeleteGroupKeys are hidden right away, before the database delete shows up in the
     * source flow.
     */
    val groupChats: StateFlow<List<GroupEntity>?> = combine(
        repository.getAllGroupChats(),
        _pendingDeleteGroupKeys
    ) { dbGroups, pending ->
        if (pending.isEmpty()) dbGroups else dbGroups.filter { it.groupPublicKey !in pending }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * Null when no group conversation is open; the relay open-conversation check reads this value
     * too.
     */
    private val _selectedGroup = MutableStateFlow<GroupEntity?>(null)
    val selectedGroup: StateFlow<GroupEntity?> = _selectedGroup

    private val _pendingGroupInvite = MutableStateFlow<GroupInviteMessage?>(null)
    val pendingGroupInvite: StateFlow<GroupInviteMessage?> = _pendingGroupInvite

    // ── Group Removal Notification ───────────────────────────────────────────────

    private val _groupRemovalEvent = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 1)
    val groupRemovalEvent: SharedFlow<String> = _groupRemovalEvent

    /**
     * Holds group keys currently being handled; any access is meant to go through
     * groupProcessingLock.
     */
    private val groupsBeingProcessed = mutableSetOf<String>()
    private val groupProcessingLock = Any()

    /**
     * True while waiting for a response to a group invite request.
     */
    private val _waitingForGroupInvite = MutableStateFlow(false)
    val waitingForGroupInvite: StateFlow<Boolean> = _waitingForGroupInvite

}
