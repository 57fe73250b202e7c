package com.dralato.app.ui

import androidx.lifecycle.ViewModel
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.GroupMessageEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.messaging.QueueResult
import com.dralato.app.util.AchievementId
import com.dralato.app.util.AchievementManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class DralatoViewModel @Inject constructor(
    private val repository: DralatoRepository,
    private val cryptoManager: CryptographyManager,
    private val outboxService: OutboxBatchingService
,
    private val statsManager: StatsManager,
    private val achievementManager: AchievementManager) : ViewModel() {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its sibling coroutines in
     * this scope.
     */
    private val viewModelScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    suspend fun sendGroupSystemMessage(groupPublicKey: String, messageText: String, messageType: String) {
        // launch returns at once, so this function does not wait for the queue result, and callers
        // never see failures. Errors are only logged.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val myPub = cryptoManager.getPublicKeyString()
                // The same id is reused for the local row below, so the queued copy and the stored
                // copy share one identity.
                val messageId = cryptoManager.generateMessageId(messageText, System.currentTimeMillis(), myPub)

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
                            id = messageId,
                            groupPublicKey = groupPublicKey,
                            senderKey = myPub,
                            senderName = "",
                            plaintextContent = messageText,
                            timestamp = System.currentTimeMillis(),
                            isOutgoing = true,
                            deliveryStatus = DeliveryType.UNKNOWN,
                            messageType = messageType
                        )
                        // A local copy is stored only when the message was queued. Every other
                        // result leaves no row behind.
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

    suspend fun sendMessage(contactPublicKey: String, text: String, burn: Boolean = false) {
        val contact = repository.getContact(contactPublicKey) ?: return
        val lastMessage = repository.getLastMessage(contactPublicKey)
        // The new number is one past the latest message in this conversation. An empty
        // conversation starts at 1.
        val seq = (lastMessage?.sequenceNumber ?: 0) + 1

        // 1. Save locally as soon as user clicks send
        val msg = MessageEntity(
            id = "pending_${System.currentTimeMillis()}_$seq",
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
        // deleted again below only if the queue is full.
        repository.saveMessage(msg)

        // Achievement: The Mimic - repeating a long incoming message back to its sender
        val lastUnknownMsg = repository.getLastIncomingMessage(contactPublicKey)
        // The local receive time is preferred over the sender's timestamp when both are present.
        val timestampMillis = lastUnknownMsg?.receivedAt ?: lastUnknownMsg?.timestamp
        // Both conditions must hold: more than 100 characters and an exact match with the last
        // incoming text.
        if (text.length > 100 && lastUnknownMsg?.plaintextContent == text) {
            achievementManager.award(AchievementId.THE_MIMIC)
        }

        // Achievement: First Responder - respond to emergency within 5 minutes
        if (lastUnknownMsg != null && lastUnknownMsg.isEmergency && timestampMillis != null) {
            val now = System.currentTimeMillis()
            // 300000 ms is 5 minutes, counted from the last incoming message.
            if (now - timestampMillis <= 300000L) {
                achievementManager.award(AchievementId.FIRST_RESPONDER)
            }
        }

        // 2. Enqueue message
        val queueResult = outboxService.queueMessage(
            contactPublicKey = contactPublicKey, 
            content = text, 
            priority = MessagePriority.NORMAL, 
            messageId = msg.id, 
            messageType = if (burn) "BM" else null
        )

        // Only QueueFull rolls back. Any other result keeps the pending row and still counts
        // toward the stats below.
        if (queueResult is QueueResult.QueueFull) {
            // Queue is full, delete the local message and don't proceed
            repository.deleteMessage(msg.id)
            return
        }

        // Initialize first message time
        if (statsManager.get(StatKey.FIRST_MESSAGE_TIMESTAMP) == 0L) {
            statsManager.set(StatKey.FIRST_MESSAGE_TIMESTAMP, System.currentTimeMillis())
        }
        
        statsManager.increment(StatKey.MESSAGES_SENT)
        // This is an equality check, so the award fires only on the send that makes the count
        // exactly 100.
        if (statsManager.get(StatKey.MESSAGES_SENT) == 100L) {
            achievementManager.award(AchievementId.ONE_HUNDRED_MESSAGES)
        }
        statsManager.increment(StatKey.MESSAGES_SENT_TODAY)
        if (burn) statsManager.increment(StatKey.BURN_MESSAGES_SENT)
        val hourOfDay = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // Local hours 0 through 3 cover midnight up to 03:59.
        if (hourOfDay in 0..3) {
            statsManager.increment(StatKey.LATE_NIGHT_MESSAGES)
            statsManager.onLateNightMessageSent()
        }

        // Milestone: Longest Message
        statsManager.setMax(StatKey.LONGEST_MESSAGE_CHARS, text.length.toLong())
        
        statsManager.increment(StatKey.TOTAL_CHARS_SENT, text.length.toLong())

        // Easter Egg checks
        if (text.contains("up, up, down, down, left, right, left, right, B, A")) {
            achievementManager.award(AchievementId.CHEAT_CODE)
        }
        if (text.trim() == "2600:Th3H4ck3rM4n1f3st0") {
            achievementManager.award(AchievementId.THE_HACKER)
        }

        // Contact ranking (Most 1:1 messages)
        if (seq == 1) statsManager.increment(StatKey.CONVERSATIONS_STARTED)
        // seq is this conversation's message count. It is compared against the highest count seen
        // for any contact, so the contact with the most messages is recorded by name.
        if (seq > statsManager.get(StatKey.MOST_ACTIVE_CONTACT_COUNT)) {
            statsManager.set(StatKey.MOST_ACTIVE_CONTACT_COUNT, seq.toLong())
            statsManager.setString(StatKey.MOST_ACTIVE_CONTACT, contact.nickname ?: contact.name)
        }

        // Response time: combine incoming→outgoing response tracking
        if (timestampMillis != null) {
            val responseTime = System.currentTimeMillis() - timestampMillis
            // Only replies within 1 ms to 3600000 ms (one hour) are counted. Zero or negative gaps
            // and longer gaps are ignored.
            if (responseTime in 1..3600000) {
                statsManager.setMin(StatKey.FASTEST_REPLY_MS, responseTime)
                statsManager.increment(StatKey.TOTAL_RESPONSE_TIME_MS, responseTime)
                statsManager.increment(StatKey.RESPONSE_COUNT)
            }
        }
    }

    suspend fun sendSOSToAllICEContacts(): Int {
        val ice = repository.getICEContactsSync()
        // With no ICE contacts, nothing is sent and no achievement is awarded.
        if (ice.isEmpty()) return 0

        val message = "SOS Alert: I have triggered an emergency alert. Please try to reach out to me to verify I am okay. This may have been sent by mistake."
        
        ice.forEach { contact ->
            sendEmergencyMessage(contact.publicKey, message)
        }
        
        // The award is given once per call, after every contact has been sent to.
        achievementManager.award(AchievementId.SOS)
        
        // The return value is the number of contacts messaged, not the number of confirmed
        // deliveries.
        return ice.size
    }

    private val _draftMessages = MutableStateFlow<Map<String, String>>(emptyMap())

    fun setDraftMessage(contactPublicKey: String, text: String) {
        val current = _draftMessages.value.toMutableMap()
        // An empty draft removes the entry, so the map only holds non-empty drafts.
        if (text.isEmpty()) {
            current.remove(contactPublicKey)
        } else {
            current[contactPublicKey] = text
        }
        // A new map is assigned so the StateFlow sees a changed value and emits it.
        _draftMessages.value = current
    }

}
