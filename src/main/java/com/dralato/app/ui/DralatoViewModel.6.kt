/*
 * Gathers the app's screen-facing state and actions in one object, mostly by re-exposing flows and
 * suspend calls from the repository, the Wi-Fi Aware manager, the crypto, reputation, achievement
 * and game managers. It runs its own coroutine scope, and two init blocks keep collectors alive in
 * that scope: one pushes the group-membership notification preference into NotificationHelper, the
 * other mirrors the manager's nearby-device list into a local StateFlow. Several values are
 * derived with stateIn, such as the pending group invite, mesh throughput and last discovery time,
 * so screens read a current value without running the query themselves. Selection state for the
 * open contact, group and target message is held here and changed only through the select methods.
 * Actions such as SOS, queued-message deletion and key exchange launch work in the scope and
 * report back through repository flows or pairingState.
 */
package com.dralato.app.ui

import android.content.Context
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.GroupChatEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.MessageContentType
import com.dralato.app.game.GameManager
import com.dralato.app.network.KeyExchangeResult
import com.dralato.app.network.NearbyDevice
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.TransmissionStats
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.relay.RelayService
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.FlowPreview::class)
class DralatoViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: DralatoRepository,
    internal val cryptoManager: CryptographyManager,
    private val wifiAwareManager: WiFiAwareManager,
    val relayService: RelayService,
    val userPreferences: UserPreferences,
    private val peerReputationManager: PeerReputationManager,
    val achievementManager: AchievementManager,
    val statsManager: StatsManager,
    val gameManager: GameManager
) {

    /**
     * SupervisorJob keeps one failing launched child from cancelling its siblings or the
     * long-running collectors, and Dispatchers.Main means every launched block and collector here
     * starts on the main thread.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Property initializers and init blocks run in textual order, so this collector is launched
     * before any of the flows declared below exist; it does not touch them.
     */
    init {
        // Sync notification preference to NotificationHelper for background access
        viewModelScope.launch {
            userPreferences.notifyGroupMembership.collect { enabled ->
                com.dralato.app.notifications.NotificationHelper.setNotifyGroupMembership(enabled)
            }
        }
    }

    val isOnboardingComplete = userPreferences.onboardingComplete

    val achievementState: StateFlow<*> = achievementManager.achievementState

    val newlyAwardedBadges: SharedFlow<*> = achievementManager.newlyAwardedBadges

    val showcaseSlotIds: StateFlow<*> = achievementManager.showcaseSlotIds

    val activeGames: Flow<*> = gameManager.activeGames

    /**
     * Declared before the init block that writes it, because init order is textual and the block
     * must find this field already set.
     */
    private val _nearbyDevices = MutableStateFlow<List<NearbyDevice>>(emptyList())
    val nearbyDevices: StateFlow<List<NearbyDevice>> = _nearbyDevices.asStateFlow()

    init {
        // Mirrors the manager's device list into this object's own state for the lifetime of the scope.
        viewModelScope.launch {
            wifiAwareManager.nearbyDevices.collect { devices ->
                _nearbyDevices.value = devices
            }
        }
    }

    /**
     * Starts at Idle; in the code shown only initiateKeyExchange writes it, from the manager's
     * callback.
     */
    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    val pairingState: StateFlow<PairingState> = _pairingState.asStateFlow()

    val currentDiscoverableName: StateFlow<*> = wifiAwareManager.currentDiscoverableName

    val duplicateIdentityDetected: StateFlow<*> = wifiAwareManager.duplicateIdentityDetected

    val queuedMessages: Flow<*> = repository.getQueuedMessages()

    val expiredMessages: Flow<*> = repository.getExpiredMessages()

    val relayStats: StateFlow<*> = relayService.stats

    val waitingForGroupInvite: StateFlow<*> = wifiAwareManager.waitingForGroupInvite

    suspend fun getPeerPenalty(userId: String) = peerReputationManager.getPeerPenalty(userId)

    suspend fun getAllViolationRecords() = peerReputationManager.getAllViolationRecords()

    suspend fun getViolationMetrics() = peerReputationManager.getMetrics()

    fun getOutboxMessageByMessageId(messageId: String) = repository.getOutboxMessageByMessageId(messageId)

    // ── Conversations ────────────────────────────────────────────────────────

    val contacts = repository.getAllContacts()

    /**
     * Search contacts by name (case-insensitive).
     * Empty query returns all contacts.
     */
    fun searchContacts(query: String): Flow<List<ContactEntity>> {
        // isBlank also catches whitespace-only input, so a query of "   " returns the full contact
        // list instead of being passed to the search.
        return if (query.isBlank()) {
            repository.getAllContacts()
        } else {
            repository.searchContacts(query)
        }
    }

    private val _selectedContact = MutableStateFlow<ContactEntity?>(null)
    val selectedContact: StateFlow<ContactEntity?> = _selectedContact.asStateFlow()

    // Draft messages for each contact
    private val _draftMessages = MutableStateFlow<Map<String, String>>(emptyMap())

    /**
     * Emits the wall-clock time once and then every 60 seconds, so readers see time advance in
     * one-minute steps. Because it is started Eagerly, the loop runs for the whole life of the
     * scope whether or not anyone collects it. The initial value is the time at construction.
     */
    val currentTimeFlow = kotlinx.coroutines.flow.flow {
        while (true) {
            emit(System.currentTimeMillis())
            kotlinx.coroutines.delay(60_000)
        }
    }.stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, System.currentTimeMillis())

    /**
     * Resetting the target message makes a jump target chosen for the previous conversation not
     * carry over to the new one. Passing null deselects without touching notifications; otherwise
     * the contact's notification is cleared by its public key.
     */
    fun selectContact(contact: ContactEntity?) {
        _selectedContact.value = contact
        _targetMessageId.value = null
        
        // Clear notifications for this contact
        contact?.let {
            com.dralato.app.notifications.NotificationHelper.clearNotification(context, it.publicKey)
        }
    }

    private val _targetMessageId = MutableStateFlow<String?>(null)
    val targetMessageId: StateFlow<String?> = _targetMessageId.asStateFlow()

    /**
     * Check if input looks like a formatted dralato address (starts with @).
     */
    fun isFormattedAddress(input: String): Boolean {
        // Trimming first means input with leading spaces, such as "  @name", still counts as a
        // formatted address.
        return input.trim().startsWith("@")
    }

    /**
     * Returns at most limit messages, 500 when not given.
     */
    fun getConversation(contactPublicKey: String, limit: Int = 500) = repository.getConversation(contactPublicKey, limit)

    fun getUnreadCount(contactPublicKey: String) = repository.getUnreadCount(contactPublicKey)

    fun getContactFlow(publicKey: String) = repository.getContactFlow(publicKey)

    // ── Group Chats ─────────────────────────────────────────────────────────

    val groupChats = repository.getAllGroupChats()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private val _selectedGroup = MutableStateFlow<GroupChatEntity?>(null)
    val selectedGroup: StateFlow<GroupChatEntity?> = _selectedGroup.asStateFlow()

    /**
     * Pending group invitation to show as dialog.
     * When a group invitation arrives, this is set to trigger the dialog.
     */
    val pendingGroupInvite = repository.getAllMessages()
        .map { messages ->
            val groupInvite = messages.find { 
                // find returns the first invitation in the order the repository emits its
                // messages, so only one invite is offered at a time even if several exist.
                it.contentType == MessageContentType.GROUP_INVITATION
            }
            groupInvite
        }
        .flatMapLatest { msg ->
            if (msg == null) {
                // With no invitation present the result is simply null, with no group-list query.
                kotlinx.coroutines.flow.flowOf(null)
            } else {
                // The invitation's content is compared with group ids, and once a group with that
                // id exists locally the invite maps to null, hiding the dialog. flatMapLatest
                // drops the old group-list subscription whenever the found invitation changes.
                // WhileSubscribed(5000) keeps upstream collection alive five seconds after the
                // last subscriber leaves.
                repository.getAllGroupChats().map { chats ->
                    if (chats.any { it.id == msg.content }) null else msg
                }
            }
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = null
        )

    fun selectGroup(group: GroupChatEntity?) {
        _selectedGroup.value = group
    }

    fun getGroupFlow(groupPublicKey: String) = repository.getGroupChatFlow(groupPublicKey)

    suspend fun getGroupMembers(groupPublicKey: String) = repository.getGroupChatMembers(groupPublicKey)

    fun getGroupMembersFlow(groupPublicKey: String) = repository.getGroupChatMembersFlow(groupPublicKey)

    fun getGroupMessages(groupPublicKey: String, limit: Int) = repository.getGroupChatMessages(groupPublicKey, limit)

    suspend fun getGroupUnreadCount(groupPublicKey: String) = repository.getGroupUnreadCount(groupPublicKey)

    fun getGroupUnreadCountFlow(groupPublicKey: String) = repository.getGroupUnreadCountFlow(groupPublicKey)

    fun getIgnoredGroupMembersFlow(groupPublicKey: String) = repository.getIgnoredGroupMembersFlow(groupPublicKey)

    suspend fun getLastGroupChatMessage(groupPublicKey: String) = repository.getLastGroupChatMessage(groupPublicKey)

    /**
     * Last message of a group, hidden when it was sent by an ignored member.
     */
    fun getLastGroupChatMessageFlow(groupPublicKey: String) = combine(
        repository.getLastGroupChatMessageFlow(groupPublicKey),
        repository.getIgnoredGroupMembersFlow(groupPublicKey)
    ) { lastMessage, ignoredMembers ->
        lastMessage?.takeIf { it.senderPublicKey !in ignoredMembers }
    }

    /**
     * The ignore is stored through the repository, which feeds getIgnoredGroupMembersFlow and so
     * hides that member's last message in getLastGroupChatMessageFlow.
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
        DebugLogger.d("GroupInvite", "=== getContactsForGroupInvite called ===")
        // One-time read of every contact, not a flow, so the result is a snapshot taken at the
        // moment of the call.
        val allContacts: List<ContactEntity> = repository.getAllContactsSync()
        DebugLogger.d("GroupInvite", "Total contacts: ${allContacts.size}")
        for (contact in allContacts) {
            DebugLogger.d("GroupInvite", "  Contact: ${contact.name} (${contact.publicKey.take(8)}...)")
        }

        val members: List<GroupMembershipEntity> = repository.getGroupChatMembers(groupPublicKey)
        // A set makes each membership check below a hash lookup, and duplicate memberships
        // collapse to one key.
        val memberKeys = members.map { it.memberPublicKey }.toSet()
        DebugLogger.d("GroupInvite", "Current group members: ${memberKeys.size}")
        for (memberKey in memberKeys) {
            DebugLogger.d("GroupInvite", "  Member: ${memberKey.take(8)}...")
        }

        // Reads the mirrored list as it stands now, so a device that starts waiting after this
        // call is not included until the method is called again.
        val nearby = _nearbyDevices.value
        DebugLogger.d("GroupInvite", "Nearby devices: ${nearby.size}")
        for (device in nearby) {
            DebugLogger.d(
                "GroupInvite",
                "  Device: ${device.actualUsername}, waiting=${device.waitingForGroupInvite}" +
                    ", signature=${device.usernameSignature.take(8)}..."
            )
        }

        // Devices are linked to contacts by usernameSignature, not by public key, because only
        // waiting devices' signatures are collected here.
        val waitingSignatures = nearby.filter { it.waitingForGroupInvite }.map { it.usernameSignature }.toSet()
        DebugLogger.d("GroupInvite", "Devices waiting for invite: ${waitingSignatures.size}")
        for (signature in waitingSignatures) {
            DebugLogger.d("GroupInvite", "  Waiting signature: ${signature.take(8)}...")
        }

        // Example: contacts A (already a member), B (signature matches a waiting device) and C (no
        // waiting device) give just [B]; a contact whose device is nearby but not waiting is left
        // out too.
        val eligible = allContacts.filter {
            it.publicKey !in memberKeys && it.usernameSignature in waitingSignatures
        }
        DebugLogger.d("GroupInvite", "Eligible contacts for invite: ${eligible.size}")
        for (contact in eligible) {
            DebugLogger.d("GroupInvite", "  Eligible: ${contact.name}")
        }
        return eligible
    }

    /**
     * Group removal events.
     */
    val groupRemovalEvent = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 5)

    /**
     * Get active peer count.
     */
    fun getActivePeerCount(): Int {
        // Read straight from the manager on each call; unlike nearbyDevices, nothing here caches
        // it.
        return wifiAwareManager.getActivePeerCount()
    }

    /**
     * Get all active peer public keys.
     */
    fun getActivePeerKeys(): Set<String> {
        return wifiAwareManager.getAllActivePeerPublicKeys()
    }

    fun getTransmissionStats(): TransmissionStats {
        return wifiAwareManager.getTransmissionStats()
    }

    fun getMyPublicKey(): String {
        return cryptoManager.getPublicKeyString()
    }

    fun getGameFlow(sessionId: String) = gameManager.getGameFlow(sessionId)

    val pendingGameMoveCount = repository.pendingGameMoveCount

    /**
     * Each meshActivity emission only triggers a fresh snapshot of the manager's transmission
     * stats; the emitted value itself is ignored. Until the first emission, readers get an
     * all-zero TransmissionStats.
     */
    val meshThroughput = wifiAwareManager.meshActivity
        .flatMapLatest { _ ->
            kotlinx.coroutines.flow.flowOf(wifiAwareManager.getTransmissionStats())
        }
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = com.dralato.app.network.TransmissionStats(0, 0.0, 0, 0.0)
        )

    val relayQueueCount = wifiAwareManager.relayQueueCount
    
    /**
     * Stamps the time of every non-empty device-list emission and turns to null when the list
     * becomes empty, so it records when peers were last seen present rather than when a particular
     * peer first appeared.
     */
    val lastPeerDiscoveryTime = wifiAwareManager.nearbyDevices
        .map { if (it.isNotEmpty()) System.currentTimeMillis() else null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val hasActiveViolations = peerReputationManager.hasActiveViolations
    
    /**
     * Filters the full contact list on each emission, so it updates whenever any contact changes.
     */
    val iceContacts = repository.getAllContacts().map { contacts ->
        contacts.filter { it.isIceContact }
    }

    // ── Emergency ICE ───────────────────────────────────────────────────────

    val iceContactCount = repository.iceContactCount

    /**
     * The repository write and the broadcast run one after the other in a single coroutine, so the
     * broadcast happens only after the repository call returns; if that call throws, the broadcast
     * is skipped. The caller returns at once.
     */
    fun sendLocalSos(message: String) {
        viewModelScope.launch {
            val myPublicKey = cryptoManager.getPublicKeyString()
            repository.sendEmergencySos(myPublicKey, message)
            wifiAwareManager.broadcastEmergencySos(message)
        }
    }

    /**
     * The outbox row is looked up among messages still to be sent so its age can be checked.
     * Example: created at 1000 ms and deleted at 9000 ms gives an age of 8000, which is within
     * 10000, so WRONG_NUMBER is awarded. The outbox row is deleted either way, and the linked
     * pending message is deleted only when pendingMessageId is set.
     */
    fun deleteQueuedMessage(messageId: Long) {
        viewModelScope.launch {
            val msg = repository.getMessagesToSend().find { it.id == messageId }
            if (msg != null) {
                val age = System.currentTimeMillis() - msg.createdAt
                if (age <= 10000) {
                    achievementManager.award(com.dralato.app.util.AchievementId.WRONG_NUMBER)
                }
                repository.deleteFromOutbox(messageId)
                msg.pendingMessageId?.let { pendingId ->
                    repository.deleteMessage(pendingId)
                }
            } else {
                // When the id is no longer among messages to send, the outbox delete is still
                // attempted, with no award and no linked-message delete.
                repository.deleteFromOutbox(messageId)
            }
        }
    }

    /**
     * Reads the current map value, not a flow, so callers get only the draft as it is at call
     * time.
     */
    fun getDraftMessage(contactPublicKey: String): String {
        return _draftMessages.value[contactPublicKey] ?: ""
    }

    fun getSharedGroupsWithContact(contactPublicKey: String): Flow<List<GroupChatEntity>> {
        return repository.getGroupsWithMember(contactPublicKey)
    }

    fun getLastMessageFlow(contactPublicKey: String): Flow<com.dralato.app.database.MessageEntity?> {
        return repository.getLastMessageFlow(contactPublicKey)
    }

    suspend fun getLastMessage(contactPublicKey: String) = repository.getLastMessage(contactPublicKey)

    fun getQueuedMessagesForContact(contactPublicKey: String) = 
        repository.getQueuedMessagesForRecipient(contactPublicKey)

    /**
     * Delete all group invitation messages (for cleanup/duplicates).
     */
    fun deleteGroupInvitationMessages() {
        // Fire-and-forget: the delete runs in the scope, and repository flows such as
        // pendingGroupInvite recompute once it lands.
        viewModelScope.launch {
            repository.deleteGroupInvitationMessages()
        }
    }

    /**
     * pairingState changes only when the manager invokes this callback; until then it keeps its
     * previous value. A verification result carries the device and code for display, and a failure
     * carries its reason.
     */
    fun initiateKeyExchange(device: NearbyDevice) {
        wifiAwareManager.initiateKeyExchange(device) { result ->
            when (result) {
                is KeyExchangeResult.VerificationRequired -> {
                    _pairingState.value = PairingState.VerificationRequired(result.device, result.code)
                }
                is KeyExchangeResult.Failed -> {
                    _pairingState.value = PairingState.Failed(result.reason)
                }
            }
        }
    }
}
