package com.dralato.app.ui

import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class DralatoViewModel(
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val wifiAwareManager: WiFiAwareManager,
    private val outboxService: OutboxBatchingService,
    private val policyManager: MessagingPolicyManager,
    private val ttlManager: MessageTTLManager,
    private val peerReputationManager: PeerReputationManager,
    val achievementManager: AchievementManager,
    private val statsManager: StatsManager
) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; work here runs on Main
     * unless a launch names IO.
     */
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val _nearbyDevices = MutableStateFlow<List<DeviceInfo>>(emptyList())

    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)

    /**
     * Cautious achievement: after [stopQueue], wait 5 minutes and award Cautious.
     * If [startQueue] is called first, this job is cancelled.
     */
    private var cautiousJob: Job? = null

    private val _waitingForGroupInvite = MutableStateFlow(false)

    fun shareAchievementToContact(
        contactPublicKey: String,
        achievementId: AchievementId,
        timestamp: Long
    ) {
        val messageText = DralatoProtocol.formatAchievementSharedMessage(
            achievementId.wireId, timestamp
        )
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val myPublicKey = cryptoManager.getPublicKeyString()
                val messageId = cryptoManager.generateMessageId(messageText, System.currentTimeMillis(), myPublicKey)
                // The stored timestamp is read separately from the one passed to
                // generateMessageId, so the two can differ by a few milliseconds; the id is not
                // recomputable from the saved row.
                val timestamp = System.currentTimeMillis()
                val lastMessage = repository.getLastMessage(contactPublicKey)
                // Next sequence number is one past the contact's last stored message, or 1 when
                // there is none. Two shares launched together can both read the same last message
                // and get equal numbers.
                val sequenceNumber = (lastMessage?.sequenceNumber ?: 0) + 1

                // The row is saved as PENDING before queueing, so the message shows locally even
                // if queueMessage then throws; the catch only logs and leaves the row as it is.
                repository.saveMessage(
                    MessageEntity(
                        messageId = messageId,
                        contactId = contactPublicKey,
                        direction = MessageDirection.SENT,
                        encryptedContent = "",
                        decryptedContent = messageText,
                        timestamp = timestamp,
                        sequenceNumber = sequenceNumber,
                        status = MessageStatus.PENDING,
                        isGroupMessage = true,
                        messageType = "GROUP-ACHIEVEMENT-SHARED"
                    )
                )

                // The same messageId goes to the outbox as was stored, which ties the queued send
                // to the saved row.
                outboxService.queueMessage(
                    recipientPublicKey = contactPublicKey,
                    messageText = messageText,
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
        val messageText = DralatoProtocol.formatAchievementSharedMessage(
            achievementId.wireId, timestamp
        )
        viewModelScope.launch(Dispatchers.IO) {
            sendGroupSystemMessage(groupPublicKey, messageText, "GROUP-ACHIEVEMENT-SHARED")
        }
    }

    fun shareShowcaseToContact(contactPublicKey: String) {
        val slots = achievementManager.showcaseSlotIds.value
        // Returns without sending when every showcase slot is empty, so no message goes out for an
        // empty showcase.
        if (!slots.any { it != null }) {
            return // no-op on empty showcase
        }
        val state = achievementManager.state.value
        // Empty slots are kept in place as a null id with timestamp 0, so slot positions survive;
        // e.g. [A, null, B] maps to [(A, t), (null, 0), (B, t)]. An earned timestamp missing from
        // state also becomes 0.
        val showcaseSlots = slots.map { slotId ->
            Pair(
                slotId?.wireId,
                slotId?.let { state[it]?.earnedTimestamp } ?: 0L
            )
        }
        // Score and slots are read on the calling thread before the IO launch, so the message
        // reflects the state at the moment of the call.
        val meshScore = statsManager.get(StatKey.MESH_SCORE)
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
                        contactId = contactPublicKey,
                        direction = MessageDirection.SENT,
                        encryptedContent = "",
                        decryptedContent = messageText,
                        timestamp = timestamp,
                        sequenceNumber = sequenceNumber,
                        status = MessageStatus.PENDING,
                        isGroupMessage = true,
                        messageType = "SHOWCASE-SHARED"
                    )
                )

                outboxService.queueMessage(
                    recipientPublicKey = contactPublicKey,
                    messageText = messageText,
                    priority = MessagePriority.NORMAL,
                    messageId = messageId,
                    messageType = "SHOWCASE-SHARED"
                )
            } catch (e: Exception) {
                DebugLogger.e("AchievementShare", "Error sharing showcase to contact", e)
            }
        }
    }

    fun startDiscovery() {
        _pairingState.value = PairingState.Discovering
        wifiAwareManager.startDiscovery()
    }

    /**
     * Unlike startDiscovery, this leaves the pairing state untouched.
     */
    fun startDiscoveryForGroupInvite() {
        DebugLogger.d("GroupInvite", "Starting discovery to find waiting contacts")
        wifiAwareManager.startDiscovery()
    }

    fun startQueue() {
        outboxService.resume()
        // Cancelling here stops a pending Cautious award when the queue restarts within the wait.
        cautiousJob?.cancel()
        cautiousJob = null
    }

    fun startWaitingForGroupInvite() {
        _waitingForGroupInvite.value = true
        DebugLogger.d("GroupInvite", "Started waiting for group invite")
        wifiAwareManager.setWaitingForGroupInvite(true)
    }

    fun stopDiscovery() {
        wifiAwareManager.stopDiscovery()
        // The device list is cleared together with stopping discovery so stale peers are not shown
        // as nearby.
        _nearbyDevices.value = emptyList()
        _pairingState.value = PairingState.Idle
    }

    fun stopQueue() {
        outboxService.stop()
        // Cautious: if the queue is started again within 5 min, startQueue
        // cancels this job. Otherwise award.
        cautiousJob?.cancel()
        cautiousJob = viewModelScope.launch {
            // 300_000 ms is 5 minutes.
            delay(300_000L)
            achievementManager.award(AchievementId.CAUTIOUS)
            // Clears the field only after awarding; a cancelled job never reaches this line
            // because delay throws on cancellation.
            cautiousJob = null
        }
    }

    fun stopWaitingForGroupInvite() {
        _waitingForGroupInvite.value = false
        DebugLogger.d("GroupInvite", "Stopped waiting for group invite")
        wifiAwareManager.setWaitingForGroupInvite(false)
    }

    // Unban a peer
    suspend fun unbanPeer(peerId: String) {
        peerReputationManager.clearViolations(peerId)
    }

    // Unignore a group member
    suspend fun unignoreGroupMember(groupPublicKey: String, memberPublicKey: String) {
        repository.unignoreGroupMember(groupPublicKey, memberPublicKey)
        DebugLogger.d("GroupChat", "Unignored member")
    }

}
