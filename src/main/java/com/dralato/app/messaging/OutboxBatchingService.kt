package com.dralato.app.messaging

import android.content.Context
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.database.OutboxEntity
import com.dralato.app.network.AckResult
import com.dralato.app.network.RateLimitResult
import com.dralato.app.network.RateLimiter
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.relay.RelayService
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Outbox batching service.
 *
 * Queues direct and group messages in the outbox table, batches the rows of one recipient into a
 * single encrypted and signed wire message, hands it to [MessageTransmitter], retries it on the
 * mesh schedule, expires it after the TTL and removes its rows when the ACK comes back.
 */
class OutboxBatchingService(
    private val context: Context,
    private val repository: DralatoRepository,
    private val cryptographyManager: CryptographyManager,
    private val rateLimiter: RateLimiter,
    private val messageTransmitter: MessageTransmitter,
    private val wifiAwareManager: WiFiAwareManager,
    private val relayService: RelayService
) {
    companion object {
        // Status values read by the outbox queries
        private const val STATUS_QUEUED = "QUEUED"
        private const val STATUS_SENDING = "SENDING"
        private const val STATUS_MESH_SENT = "MESH_SENT"
        private const val STATUS_FAILED = "FAILED"
        private const val STATUS_EXPIRED = "EXPIRED"

        // Receivers reject batches with more entries, and RM/RA lists longer than this
        private const val MAX_MESSAGES_PER_BATCH = 50
        private const val MAX_HASH_LIST_SIZE = 200

        // These rows go alone: the receiver decodes them from the whole plaintext
        private val WHOLE_PLAINTEXT_TYPES = setOf(
            DralatoProtocol.MSG_TYPE_GROUP_INVITE,
            DralatoProtocol.MSG_TYPE_CHAIN_SEED_UPDATE
        )
    }

    /**
     * A wire message kept with the outbox rows it carries: retries resend the same message, and
     * an ACK for its id finds the rows. ackedBy holds the group members that ACKed it.
     */
    private class SentBatch(
        val message: DralatoMessage,
        val rowIds: List<Long>,
        val isGroup: Boolean,
        val ackedBy: MutableSet<String> = mutableSetOf()
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val passMutex = Mutex()
    private val wakeSignal = Channel<Unit>(Channel.CONFLATED)
    private val sentBatches = ConcurrentHashMap<String, SentBatch>()
    private val batchIdByRow = ConcurrentHashMap<Long, String>()
    private val userPreferences by lazy { UserPreferences(context) }

    @Volatile
    private var timerJob: Job? = null
    @Volatile
    private var statsManager: StatsManager? = null

    private val _isQueueRunning = MutableStateFlow(false)
    val isQueueRunning: StateFlow<Boolean> = _isQueueRunning.asStateFlow()

    private val _meshThroughput = MutableStateFlow(0L)
    val meshThroughput: StateFlow<Long> = _meshThroughput.asStateFlow()

    private val _batchState = MutableStateFlow<BatchState>(BatchState.Idle)
    val batchState: StateFlow<BatchState> = _batchState.asStateFlow()

    // ==================== Lifecycle ====================

    /** Registers for ACKs and starts the send timer. */
    fun start() {
        wifiAwareManager.setOnAckReceived { ack ->
            scope.launch { handleAck(ack) }
        }
        resume()
    }

    /** Starts the send timer again after [stop]. */
    @Synchronized
    fun resume() {
        if (timerJob?.isActive == true) return
        _isQueueRunning.value = true
        timerJob = scope.launch { runTimer() }
        DebugLogger.d("OutboxBatchingService", "Queue running")
    }

    /** Pauses the send timer; queued rows stay as they are. */
    @Synchronized
    fun stop() {
        timerJob?.cancel()
        timerJob = null
        _isQueueRunning.value = false
        DebugLogger.d("OutboxBatchingService", "Queue stopped")
    }

    fun setStatsManager(statsManager: StatsManager) {
        this.statsManager = statsManager
    }

    /** Counts a successful mesh send made outside the outbox (a relay forward). */
    fun recordThroughputEvent() {
        _meshThroughput.value += 1
    }

    // ==================== Queueing ====================

    suspend fun queueMessage(
        recipientPublicKey: String,
        content: String,
        priority: MessagePriority,
        messageId: String? = null,
        messageType: String? = null
    ): QueueResult = queue(recipientPublicKey, content, priority, messageId, messageType, isGroup = false)

    suspend fun queueGroupMessage(
        groupPublicKey: String,
        content: String,
        priority: MessagePriority,
        messageId: String? = null,
        messageType: String? = null
    ): QueueResult = queue(groupPublicKey, content, priority, messageId, messageType, isGroup = true)

    private suspend fun queue(
        recipient: String,
        content: String,
        priority: MessagePriority,
        messageId: String?,
        messageType: String?,
        isGroup: Boolean
    ): QueueResult {
        try {
            if (repository.getTotalQueuedCountOnce() >= DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE) {
                DebugLogger.w("Outbox", "Queue full (${DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE})")
                return QueueResult.QueueFull
            }
            val ourKey = cryptographyManager.getPublicKeyString()
            val rateLimit = rateLimiter.canSendToContactSuspend(ourKey, recipient)
            if (rateLimit is RateLimitResult.Limited) {
                return QueueResult.RateLimited("Daily message limit reached, resets at ${Date(rateLimit.resetTimeMillis)}")
            }
            if (isGroup) {
                val group = repository.getGroupChat(recipient) ?: return QueueResult.Failed("Group not found")
                if (isCreatorHeartbeatExpired(group, ourKey)) {
                    return QueueResult.CreatorHeartbeatExpired
                }
            }

            val now = System.currentTimeMillis()
            val sequenceNumber = (repository.getQueuedMessagesForRecipient(recipient).first()
                .maxOfOrNull { it.sequenceNumber } ?: 0) + 1
            val scheduledSendAt = if (priority == MessagePriority.LOW) {
                now + DralatoProtocol.LOW_PRIORITY_BATCH_INTERVAL_SECONDS * 1000
            } else {
                now
            }
            val rowId = repository.insertOutboxMessage(
                OutboxEntity(
                    recipientPublicKey = recipient,
                    content = content,
                    sequenceNumber = sequenceNumber,
                    priority = priority.ordinal.toString(),
                    createdAt = now,
                    scheduledSendAt = scheduledSendAt,
                    status = STATUS_QUEUED,
                    pendingMessageId = messageId,
                    messageType = messageType
                )
            )
            rateLimiter.recordSentMessageSuspend(ourKey, recipient, messageId ?: rowId.toString())
            reportQueueSize()
            DebugLogger.d("Outbox", "Queued seq $sequenceNumber ($priority) for ...${DralatoProtocol.getShortHash(recipient)}")

            if (priority != MessagePriority.LOW) wakeSignal.trySend(Unit)
            return QueueResult.Queued(sequenceNumber)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            DebugLogger.e("Outbox", "Failed to queue message", e)
            return QueueResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Same rule as the view model's isCreatorHeartbeatExpired. */
    private fun isCreatorHeartbeatExpired(group: GroupEntity, ourKey: String): Boolean {
        if (!group.creatorHeartbeatEnabled || group.creatorPublicKey == ourKey) return false
        if (group.lastCreatorMessageAt == 0L) return true
        return System.currentTimeMillis() - group.lastCreatorMessageAt > DralatoProtocol.CREATOR_HEARTBEAT_WINDOW_MS
    }

    // ==================== Sending ====================

    /** Encrypts and sends every queued row now, whatever its schedule. */
    suspend fun processBatch(): BatchResult = runPass { rows, _ -> rows }

    /** Sends the rows addressed to a peer that just came into range, then the due rows. */
    suspend fun onPeerDiscovered(peerPublicKey: String) {
        if (!_isQueueRunning.value) return
        runPass { rows, _ -> rows.filter { it.recipientPublicKey == peerPublicKey } }
        runPass(::dueRows)
    }

    private fun dueRows(rows: List<OutboxEntity>, now: Long) = rows.filter { it.scheduledSendAt <= now }

    private suspend fun runTimer() {
        while (currentCoroutineContext().isActive) {
            withContext(NonCancellable) {
                runPass(::dueRows)
                requeueStuckRows()
            }
            val now = System.currentTimeMillis()
            val nextBatchTime = repository.getNextBatchTime() ?: (now + DralatoProtocol.OUTBOX_SAFETY_NET_INTERVAL_MS)
            val sleepMs = (nextBatchTime - now).coerceIn(1_000L, DralatoProtocol.OUTBOX_SAFETY_NET_INTERVAL_MS)
            withTimeoutOrNull(sleepMs) { wakeSignal.receive() }
        }
    }

    /** Timeout safety net: rows left SENDING longer than OUTBOX_TIMEOUT_MINUTES go back to QUEUED. */
    private suspend fun requeueStuckRows() = passMutex.withLock {
        val now = System.currentTimeMillis()
        val cutoff = now - DralatoProtocol.OUTBOX_TIMEOUT_MINUTES * 60_000L
        repository.getQueuedMessages().first()
            .filter { it.status == STATUS_SENDING && it.scheduledSendAt < cutoff }
            .forEach {
                DebugLogger.w("Outbox", "Row ${it.id} stuck in SENDING - back to QUEUED")
                repository.rescheduleOutbox(it.id, now)
            }
    }

    private suspend fun runPass(select: (List<OutboxEntity>, Long) -> List<OutboxEntity>): BatchResult =
        withContext(Dispatchers.IO) {
            passMutex.withLock {
                _batchState.value = BatchState.Processing
                try {
                    val now = System.currentTimeMillis()
                    val rows = select(repository.getMessagesToSend(), now)
                    var sent = 0
                    var failed = 0

                    val (expired, live) = rows.partition { it.expiresAt != 0L && it.expiresAt < now }
                    expired.forEach { expire(it) }
                    if (expired.isNotEmpty()) reportQueueSize()

                    // Rows already carried by a kept wire message resend that message
                    val (kept, fresh) = live.partition { batchIdByRow[it.id]?.let(sentBatches::containsKey) == true }
                    for ((batchId, batchRows) in kept.groupBy { batchIdByRow[it.id]!! }) {
                        if (transmitBatch(sentBatches.getValue(batchId), batchRows)) sent += batchRows.size
                    }

                    val ourKey = cryptographyManager.getPublicKeyString()
                    for ((recipient, recipientRows) in fresh.groupBy { it.recipientPublicKey }) {
                        val group = repository.getGroupChat(recipient)
                        for (batchRows in splitIntoBatches(recipientRows)) {
                            val message = try {
                                buildWireMessage(recipient, group, batchRows, ourKey)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                DebugLogger.e("Outbox", "Encryption failed for ${batchRows.size} message(s)", e)
                                markFailed(batchRows)
                                failed += batchRows.size
                                continue
                            }
                            val batch = SentBatch(message, batchRows.map { it.id }, isGroup = group != null)
                            sentBatches[message.messageId] = batch
                            batchRows.forEach { batchIdByRow[it.id] = message.messageId }
                            if (transmitBatch(batch, batchRows)) sent += batchRows.size
                        }
                    }

                    DebugLogger.d("Outbox", "Pass done: ${rows.size} row(s), $sent sent, $failed failed")
                    _batchState.value = BatchState.Idle
                    BatchResult.Success(sent, failed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DebugLogger.e("Outbox", "Batch pass failed", e)
                    val reason = e.message ?: e.javaClass.simpleName
                    _batchState.value = BatchState.Error(reason)
                    BatchResult.Failed(reason)
                }
            }
        }

    /**
     * Splits one recipient's rows (already in priority, then creation order) into batches that
     * stay within MAX_BATCH_SIZE_BYTES and MAX_MESSAGES_PER_BATCH; whole-plaintext rows go alone.
     */
    private fun splitIntoBatches(rows: List<OutboxEntity>): List<List<OutboxEntity>> {
        val batches = mutableListOf<List<OutboxEntity>>()
        var current = mutableListOf<OutboxEntity>()
        for (row in rows) {
            if (row.messageType in WHOLE_PLAINTEXT_TYPES) {
                batches.add(listOf(row))
                continue
            }
            val fits = current.isEmpty() || (current.size < MAX_MESSAGES_PER_BATCH &&
                DralatoProtocol.estimateBatchSize((current + row).map { it.content.length }) <= DralatoProtocol.MAX_BATCH_SIZE_BYTES)
            if (!fits) {
                batches.add(current)
                current = mutableListOf()
            }
            current.add(row)
        }
        if (current.isNotEmpty()) batches.add(current)
        return batches
    }

    /** Builds the encrypted, signed wire message carrying [rows]. Throws when encryption or signing fails. */
    private suspend fun buildWireMessage(recipient: String, group: GroupEntity?, rows: List<OutboxEntity>, ourKey: String): DralatoMessage {
        val batchSeq = repository.getNextBatchSequence(recipient)
        // Only the creator ratchets the key and sets the heartbeat flag
        val ownGroup = group?.takeIf { it.creatorPublicKey == ourKey }
        val chainSeed = ownGroup?.chainSeed
        val chainEpoch = ownGroup?.chainEpoch?.takeIf { chainSeed != null }

        val plaintext = rows.singleOrNull()?.takeIf { it.messageType in WHOLE_PLAINTEXT_TYPES }?.content
            ?: Json.encodeToString(
                BatchMessagePayload.serializer(),
                BatchMessagePayload(
                    batchSeq = batchSeq,
                    messages = rows.map {
                        BatchedMessage(
                            seq = it.sequenceNumber,
                            text = it.content,
                            isEmergency = it.priority == MessagePriority.EMERGENCY.ordinal.toString(),
                            messageType = it.messageType,
                            ts = it.createdAt
                        )
                    },
                    RM = group?.let { g ->
                        repository.getActiveGroupMemberRemovals(g.groupPublicKey)
                            .map { it.removedMemberShortHash }.take(MAX_HASH_LIST_SIZE).ifEmpty { null }
                    },
                    RA = group?.let { g ->
                        repository.getActiveGroupMemberReAdditions(g.groupPublicKey)
                            .map { it.readdedMemberShortHash }.take(MAX_HASH_LIST_SIZE).ifEmpty { null }
                    },
                    chainEpoch = chainEpoch,
                    HB = ownGroup?.let { if (it.creatorHeartbeatEnabled) "CHBE" else "CHBD" }
                )
            )

        val encrypted = when {
            group == null -> cryptographyManager.encryptMessage(plaintext, recipient)
            chainSeed != null && chainEpoch != null -> cryptographyManager.encryptGroupMessageWithChain(
                plaintext, recipient, cryptographyManager.deriveChainKey(chainSeed, chainEpoch)
            )
            else -> cryptographyManager.encryptGroupMessage(plaintext, recipient)
        }
        if (chainSeed != null) repository.incrementGroupChainEpoch(recipient)

        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        // The string every receiver rebuilds: the TTL is signed as the protocol maximum
        val signature = cryptographyManager.signMessage(
            listOf(
                DralatoProtocol.PROTOCOL_VERSION, messageId, ourKey, recipient,
                encrypted.ciphertext, encrypted.iv, timestamp.toString(), DralatoProtocol.MAX_TTL_HOPS.toString()
            ).joinToString("|")
        )
        return DralatoMessage(
            protocolVersion = DralatoProtocol.PROTOCOL_VERSION,
            messageId = messageId,
            senderPublicKey = ourKey,
            recipientPublicKey = recipient,
            content = encrypted.ciphertext,
            iv = encrypted.iv,
            timestamp = timestamp,
            sequenceNumber = batchSeq,
            ttlHops = DralatoProtocol.MAX_TTL_HOPS,
            signature = signature
        )
    }

    /**
     * Hands a wire message to the transmitter and schedules its rows' next attempt. Returns true
     * when at least one peer took it.
     */
    private suspend fun transmitBatch(batch: SentBatch, rows: List<OutboxEntity>): Boolean {
        val startedAt = System.currentTimeMillis()
        rows.forEach { repository.updateOutboxMessage(it.copy(status = STATUS_SENDING, scheduledSendAt = startedAt)) }

        val message = batch.message
        val alreadySentPeers = rows.flatMap { DralatoProtocol.parseSentToPeerHandles(it.sentToPeerHandles) }.toSet()
        // A group key is never a peer, so group messages never go recipient-only
        val recipientOnly = !batch.isGroup && alreadySentPeers.size >= DralatoProtocol.calculateDynamicRelayThreshold(
            timestamp = rows.minOf { it.createdAt },
            isContact = repository.getContact(message.recipientPublicKey) != null,
            isHubIdentity = userPreferences.isRelayHubModeEnabled()
        )
        val peers = messageTransmitter.transmit(message, alreadySentPeers, recipientOnly)

        val now = System.currentTimeMillis()
        for (row in rows) {
            val interval = DralatoProtocol.calculateMeshSentRetryInterval(row.createdAt)
            repository.updateOutboxMessage(
                row.copy(
                    status = if (peers.isEmpty()) row.status else STATUS_MESH_SENT,
                    sentToPeerHandles = peers.fold(row.sentToPeerHandles) { handles, peer -> DralatoProtocol.addPeerToHandles(handles, peer) },
                    // Relays refuse messages older than the TTL anyway
                    expiresAt = if (peers.isNotEmpty() && row.expiresAt == 0L) row.createdAt + DralatoProtocol.MAX_TTL_MILLIS else row.expiresAt,
                    scheduledSendAt = now + interval * 1000,
                    adaptiveBatchInterval = interval,
                    fastRetryCount = row.fastRetryCount + 1
                )
            )
        }
        if (peers.isEmpty()) {
            DebugLogger.d("Outbox", "No peer took ${rows.size} message(s) - retry in ${DralatoProtocol.calculateMeshSentRetryInterval(rows.minOf { it.createdAt })}s")
            return false
        }
        DebugLogger.i("Outbox", "Sent ${rows.size} message(s) to ${peers.size} peer(s)")
        _meshThroughput.value += 1
        return true
    }

    private suspend fun expire(row: OutboxEntity) {
        DebugLogger.w("Outbox", "Row ${row.id} expired")
        repository.updateOutboxStatus(row.id, STATUS_EXPIRED)
        row.pendingMessageId?.let { repository.updateMessageStatus(it, MessageStatus.FAILED) }
        forgetRow(row.id)
        relayService.recordMessageFailed()
    }

    private suspend fun markFailed(rows: List<OutboxEntity>) {
        for (row in rows) {
            repository.updateOutboxStatus(row.id, STATUS_FAILED)
            row.pendingMessageId?.let { repository.updateMessageStatus(it, MessageStatus.FAILED) }
            relayService.recordMessageFailed()
        }
        reportQueueSize()
    }

    private fun forgetRow(rowId: Long) {
        batchIdByRow.remove(rowId)
    }

    private fun forgetBatch(messageId: String) {
        sentBatches.remove(messageId)?.rowIds?.forEach { batchIdByRow.remove(it) }
    }

    private suspend fun reportQueueSize() {
        statsManager?.onOutboxCountUpdated(repository.getTotalQueuedCountOnce())
    }

    // ==================== ACKs ====================

    private suspend fun handleAck(ack: AckResult) = passMutex.withLock {
        try {
            val batch = sentBatches[ack.messageId] ?: return@withLock
            val rows = batch.rowIds.filter { batchIdByRow[it] == ack.messageId }.mapNotNull { repository.getOutboxMessage(it) }
            if (rows.isEmpty()) {
                forgetBatch(ack.messageId)
                return@withLock
            }
            val recipient = batch.message.recipientPublicKey

            if (!batch.isGroup) {
                if (ack.acknowledgerPublicKey == recipient) {
                    DebugLogger.i("Outbox", "ACK from recipient for ${rows.size} message(s) - delivered")
                    for (row in rows) {
                        repository.deleteFromOutbox(row.id)
                        row.pendingMessageId?.let {
                            repository.updateMessageStatusAndDeliveryType(it, MessageStatus.SENT, DeliveryType.DIRECT)
                        }
                        relayService.recordMessageDelivered()
                    }
                    forgetBatch(ack.messageId)
                    reportQueueSize()
                } else {
                    // A relay stored the message: exclude it next time
                    DebugLogger.d("Outbox", "ACK from relay ...${DralatoProtocol.getShortHash(ack.acknowledgerPublicKey)}")
                    for (row in rows) {
                        repository.updateOutboxSentToPeers(row.id, DralatoProtocol.addPeerToHandles(row.sentToPeerHandles, ack.acknowledgerPublicKey))
                        row.pendingMessageId?.let {
                            if (repository.getMessage(it)?.deliveryType != DeliveryType.DIRECT) {
                                repository.updateMessageStatusAndDeliveryType(it, MessageStatus.SENT, DeliveryType.MESH)
                            }
                        }
                    }
                }
            } else {
                val ourKey = cryptographyManager.getPublicKeyString()
                val members = repository.getGroupChatMembers(recipient).map { it.memberPublicKey }.filter { it != ourKey }
                if (ack.acknowledgerPublicKey in members && batch.ackedBy.add(ack.acknowledgerPublicKey)) {
                    for (row in rows) {
                        repository.updateOutboxSentToPeers(row.id, DralatoProtocol.addPeerToHandles(row.sentToPeerHandles, ack.acknowledgerPublicKey))
                    }
                }
                if (batch.ackedBy.size >= DralatoProtocol.calculateGroupCompletionThreshold(members.size)) {
                    DebugLogger.i("Outbox", "Group message reached ${batch.ackedBy.size}/${members.size} members - delivered")
                    for (row in rows) {
                        repository.deleteFromOutbox(row.id)
                        relayService.recordMessageDelivered()
                    }
                    forgetBatch(ack.messageId)
                    reportQueueSize()
                }
            }
        } catch (e: Exception) {
            DebugLogger.e("Outbox", "Failed to handle ACK", e)
        }
    }
}
