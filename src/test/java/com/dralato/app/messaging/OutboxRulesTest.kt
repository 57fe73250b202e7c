package com.dralato.app.messaging

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.database.OutboxEntity
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.protocol.GroupInviteMessage
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Rules of queueing, batching and retrying. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowWifiAwareRadio::class])
class OutboxRulesTest {
    private lateinit var a: Phone
    private lateinit var b: Phone

    @Before
    fun setUp() {
        WifiAwareAir.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        a = Phone("a"); b = Phone("b")
        runBlocking { a.addContact(b); b.addContact(a) }
    }

    private fun queue(text: String, priority: MessagePriority = MessagePriority.NORMAL, type: String? = null, to: String = b.key) =
        runBlocking { a.outbox.queueMessage(to, text, priority, null, type) }

    @Test
    fun queueRefusesAtTheLimitsAndForGroupsItCannotSendTo() = runBlocking {
        val now = System.currentTimeMillis()
        repeat(DralatoProtocol.MAX_OUTBOX_QUEUE_SIZE) {
            a.repo.insertOutboxMessage(OutboxEntity(recipientPublicKey = "x", content = "c", sequenceNumber = it, priority = "0", createdAt = now, scheduledSendAt = now + 60_000))
        }
        assertEquals(QueueResult.QueueFull, queue("one too many"))
        a.repo.deleteAllOutboxMessages()

        repeat(DralatoProtocol.MAX_MESSAGES_PER_CONTACT_PER_DAY) { a.repo.recordRateLimitMessage(a.key, b.key, "m$it") }
        assertTrue(queue("over the day") is QueueResult.RateLimited)

        assertTrue(a.outbox.queueGroupMessage("no-such-group", "hi", MessagePriority.NORMAL) is QueueResult.Failed)
        val g = group(b, a, heartbeat = true)
        a.repo.updateGroupHeartbeatEnabled(g, true)
        assertEquals(QueueResult.CreatorHeartbeatExpired, a.outbox.queueGroupMessage(g, "hi", MessagePriority.NORMAL))
        a.repo.updateGroupLastCreatorMessageAt(g, System.currentTimeMillis())
        assertTrue(a.outbox.queueGroupMessage(g, "hi", MessagePriority.NORMAL) is QueueResult.Queued)
    }

    @Test
    fun lowPriorityWaitsForItsTimeButSendAllTakesIt() {
        queue("later", MessagePriority.LOW)
        queue("now")
        val low = a.rows().first { it.content == "later" }
        assertTrue(low.scheduledSendAt - low.createdAt == DralatoProtocol.LOW_PRIORITY_BATCH_INTERVAL_SECONDS * 1000)
        a.outbox.start()
        assertTrue(idleUntil { a.rows().first { it.content == "now" }.fastRetryCount == 1 })
        a.outbox.stop()
        assertEquals(0, a.row(low.id)!!.fastRetryCount)
        whileIdling { a.outbox.processBatch() }
        assertEquals(1, a.row(low.id)!!.fastRetryCount)
    }

    @Test
    fun rowsShareWireMessagesWithinTheBudgetAndCarryTheirFlags() {
        meet(a, b)
        queue("first")
        queue("burn", type = DralatoProtocol.MSG_TYPE_BURN_MESSAGE)
        queue("sos", MessagePriority.EMERGENCY)
        queue("x".repeat(450))
        assertEquals(BatchResult.Success(4, 0), whileIdling { a.outbox.processBatch() })
        val got = b.received(4)
        val wireOf = got.associate { it.plaintextContent to it.messageId.substringBeforeLast('_') }
        assertEquals(setOf(wireOf["first"]), setOf(wireOf["burn"], wireOf["sos"]))
        assertTrue(wireOf["x".repeat(450)] != wireOf["first"])
        assertTrue(got.single { it.plaintextContent == "sos" }.isEmergency)
        assertEquals(DralatoProtocol.MSG_TYPE_BURN_MESSAGE, got.single { it.plaintextContent == "burn" }.messageType)
    }

    @Test
    fun invitesAndChainSeedUpdatesGoAloneAsWholePlaintext() {
        val g = group(a, b)
        meet(a, b)
        var invite: GroupInviteMessage? = null
        b.relay.setGroupInviteCallback { message, _ -> invite = message }
        val inviteJson = Json.encodeToString(GroupInviteMessage.serializer(), GroupInviteMessage(
            groupPublicKey = "g2", groupName = "Climbers", encryptedGroupPrivateKey = "k", encryptedGroupPrivateKeyIV = "iv",
            memberCount = 2, timestamp = System.currentTimeMillis(), inviterPublicKey = a.key, signature = "s"))
        queue(inviteJson, type = DralatoProtocol.MSG_TYPE_GROUP_INVITE)
        queue("""{"messageType":"CSU","groupPublicKey":"$g","chainSeed":"seed1","chainEpoch":3}""", type = DralatoProtocol.MSG_TYPE_CHAIN_SEED_UPDATE)
        queue("plain")
        whileIdling { a.outbox.processBatch() }
        assertTrue(idleUntil { invite != null && runBlocking { b.repo.getGroupChat(g) }!!.chainSeed == "seed1" })
        assertEquals("Climbers", invite!!.groupName)
        assertEquals(3, runBlocking { b.repo.getGroupChat(g) }!!.chainEpoch)

        // A chain seed from a member who is not the creator changes nothing
        runBlocking {
            b.outbox.queueMessage(a.key, """{"messageType":"CSU","groupPublicKey":"$g","chainSeed":"seed2","chainEpoch":0}""", MessagePriority.NORMAL, null, DralatoProtocol.MSG_TYPE_CHAIN_SEED_UPDATE)
            b.outbox.queueMessage(a.key, "after", MessagePriority.NORMAL)
        }
        whileIdling { b.outbox.processBatch() }
        a.received(1)
        assertEquals(null, runBlocking { a.repo.getGroupChat(g) }!!.chainSeed)
    }

    @Test
    fun aRelaysAckExcludesItAndEnoughRelaysLeaveOnlyTheRecipient() {
        val r = Phone("r")
        a.outbox.start(); a.outbox.stop()   // registered for ACKs, timer paused
        meet(a, r)
        runBlocking { a.repo.saveMessage(MessageEntity("p1", b.key, MessageDirection.SENT, "hi", "hi", 1L, 1, MessageStatus.PENDING)) }
        runBlocking { a.outbox.queueMessage(b.key, "hi", MessagePriority.NORMAL, "p1") }
        assertEquals(BatchResult.Success(1, 0), whileIdling { a.outbox.processBatch() })
        assertTrue(idleUntil { runBlocking { a.repo.getMessage("p1") }!!.deliveryType == DeliveryType.MESH })
        val row = a.rows().single()
        assertEquals("MESH_SENT" to setOf(r.key), row.status to DralatoProtocol.parseSentToPeerHandles(row.sentToPeerHandles))
        assertEquals(row.createdAt + DralatoProtocol.MAX_TTL_MILLIS, row.expiresAt)
        assertEquals(BatchResult.Success(0, 0), whileIdling { a.outbox.processBatch() })

        // Five other relays (the threshold for a fresh message to a contact): recipient only
        runBlocking { a.repo.updateOutboxSentToPeers(row.id, (1..5).joinToString(",") { "relay$it" }) }
        val stored = runBlocking { r.repo.getActiveRelayMessages() }.size
        assertEquals(BatchResult.Success(0, 0), whileIdling { a.outbox.processBatch() })
        assertEquals(stored, runBlocking { r.repo.getActiveRelayMessages() }.size)
    }

    @Test
    fun encryptionFailureFailsTheRow() {
        runBlocking { a.repo.saveContact(b.contactOf().copy(publicKey = "not-a-key")) }
        runBlocking { a.repo.saveMessage(MessageEntity("p1", "not-a-key", MessageDirection.SENT, "hi", "hi", 1L, 1, MessageStatus.PENDING)) }
        runBlocking { a.outbox.queueMessage("not-a-key", "hi", MessagePriority.NORMAL, "p1") }
        assertEquals(BatchResult.Success(0, 1), whileIdling { a.outbox.processBatch() })
        assertEquals("FAILED", a.rows().single().status)
        assertEquals(MessageStatus.FAILED, runBlocking { a.repo.getMessage("p1") }!!.status)
        assertEquals(1, a.relay.relayStats.value.messagesFailed)
    }

    @Test
    fun theTimerReturnsStuckRowsAndFollowsStopAndResume() {
        val now = System.currentTimeMillis()
        val stuck = runBlocking { a.repo.insertOutboxMessage(OutboxEntity(recipientPublicKey = b.key, content = "old", sequenceNumber = 1,
            priority = "0", createdAt = now, scheduledSendAt = now - 4 * 60_000, status = "SENDING")) }
        val working = runBlocking { a.repo.insertOutboxMessage(OutboxEntity(recipientPublicKey = b.key, content = "new", sequenceNumber = 2,
            priority = "0", createdAt = now, scheduledSendAt = now - 60_000, status = "SENDING")) }
        a.outbox.start()
        assertTrue(a.outbox.isQueueRunning.value)
        assertTrue(idleUntil { a.row(stuck)!!.status == "QUEUED" })
        assertEquals("SENDING", a.row(working)!!.status)

        a.outbox.stop()
        assertFalse(a.outbox.isQueueRunning.value)
        queue("while stopped")
        idleUntil(300) { false }
        val waiting = a.rows().single { it.content == "while stopped" }
        assertEquals(0, waiting.fastRetryCount)
        a.outbox.resume()
        assertTrue(a.outbox.isQueueRunning.value)
        assertTrue(idleUntil { a.row(waiting.id)!!.fastRetryCount == 1 })
        a.outbox.stop()
    }
}
