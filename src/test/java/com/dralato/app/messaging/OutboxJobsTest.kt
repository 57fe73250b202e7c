package com.dralato.app.messaging

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.DralatoApplication
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The outbox's jobs between two paired phones on the radio stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowWifiAwareRadio::class])
class OutboxJobsTest {
    private lateinit var a: Phone
    private lateinit var b: Phone

    @Before
    fun setUp() {
        WifiAwareAir.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        a = Phone("a"); b = Phone("b")
        runBlocking { a.addContact(b); b.addContact(a) }
    }

    private fun pending(id: String) = runBlocking {
        val now = System.currentTimeMillis()
        a.repo.saveMessage(MessageEntity(id, b.key, MessageDirection.SENT, "hello", "hello", now, 1, MessageStatus.PENDING))
    }

    private fun notifications() = shadowOf(
        ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    ).allNotifications

    @Test
    fun queueBatchAndSendWithNotification() {
        meet(a, b)
        pending("p1")
        assertEquals(QueueResult.Queued(1), runBlocking { a.outbox.queueMessage(b.key, "hello", MessagePriority.NORMAL, "p1") })
        assertEquals(BatchResult.Success(1, 0), whileIdling { a.outbox.processBatch() })
        val received = b.received(1).single()
        assertEquals("hello" to a.key, received.plaintextContent to received.contactPublicKey)
        assertEquals(1L, a.outbox.meshThroughput.value)
        assertTrue(idleUntil { notifications().isNotEmpty() })
        assertEquals(listOf(DralatoApplication.CHANNEL_ID_MESSAGES), notifications().map { it.channelId })

        runBlocking { b.repo.updateContactMuted(a.key, true) }
        runBlocking { a.outbox.queueMessage(b.key, "again", MessagePriority.NORMAL) }
        whileIdling { a.outbox.processBatch() }
        assertTrue(idleUntil { notifications().single().channelId == DralatoApplication.CHANNEL_ID_MESSAGES_MUTED })
    }

    @Test
    fun groupMessageCarriesRemovalsReAdditionsHeartbeatAndChainEpoch() {
        val g = group(a, b, chainSeed = a.crypto.generateChainSeed(), heartbeat = true)
        val c = Phone("c"); val d = Phone("d")
        runBlocking {
            a.repo.removeGroupMemberByCreator(g, c.key)
            a.repo.removeGroupMemberByCreator(g, d.key)
            a.repo.reAddGroupMemberByCreator(g, d.key)
            b.repo.removeGroupMemberByCreator(g, d.key)
        }
        meet(a, b)
        a.outbox.start(); a.outbox.stop()   // registered for ACKs, timer paused
        assertTrue(runBlocking { a.outbox.queueGroupMessage(g, "hi all", MessagePriority.NORMAL, "gm1") } is QueueResult.Queued)
        assertEquals(BatchResult.Success(1, 0), whileIdling { a.outbox.processBatch() })
        // B is every member but A, so B's ACK completes the message
        assertTrue(idleUntil { a.rows().isEmpty() })
        assertEquals(1, a.relay.relayStats.value.messagesDelivered)

        assertTrue(idleUntil { runBlocking { b.repo.getGroupChatMessages(g).first() }.isNotEmpty() })
        runBlocking {
            assertEquals("hi all", b.repo.getGroupChatMessages(g).first().single().plaintextContent)
            assertTrue(b.repo.isGroupMemberRemovedByCreator(g, DralatoProtocol.getShortHash(c.key)))
            assertTrue(!b.repo.isGroupMemberRemovedByCreator(g, DralatoProtocol.getShortHash(d.key)))
            assertTrue(b.repo.getGroupChat(g)!!.creatorHeartbeatEnabled)
            assertEquals(1, a.repo.getGroupChat(g)!!.chainEpoch)
        }
        // The next message is sealed with epoch 1, which B finds from its stored epoch 0
        runBlocking { a.outbox.queueGroupMessage(g, "second", MessagePriority.NORMAL) }
        whileIdling { a.outbox.processBatch() }
        assertTrue(idleUntil { runBlocking { b.repo.getGroupChatMessages(g).first() }.size == 2 })
    }

    @Test
    fun retryThenExpireThenRetryExpired() {
        a.start(); b.start()
        WifiAwareAir.setInRange(b.radio, false)
        pending("p1")
        runBlocking { a.outbox.queueMessage(b.key, "hello", MessagePriority.NORMAL, "p1") }
        val before = System.currentTimeMillis()
        assertEquals(BatchResult.Success(0, 0), whileIdling { a.outbox.processBatch() })
        val row = a.rows().single()
        assertEquals("QUEUED", row.status)
        val retryAt = before + DralatoProtocol.calculateMeshSentRetryInterval(row.createdAt) * 1000
        assertTrue(row.scheduledSendAt in retryAt..retryAt + 5_000)

        runBlocking { a.repo.updateOutboxExpiry(row.id, System.currentTimeMillis() - 1) }
        whileIdling { a.outbox.processBatch() }
        runBlocking {
            assertEquals("EXPIRED", a.repo.getExpiredMessages().first().single().status)
            assertEquals(MessageStatus.FAILED, a.repo.getMessage("p1")!!.status)
        }
        assertEquals(1, a.relay.relayStats.value.messagesFailed)

        runBlocking { a.repo.retryExpiredMessage(row.id) }
        WifiAwareAir.setInRange(b.radio, true)
        b.aware.refreshPeerDiscovery(); a.aware.refreshPeerDiscovery()
        check(idleUntil { b.key in a.aware.getAllActivePeerPublicKeys() })
        assertEquals(BatchResult.Success(1, 0), whileIdling { a.outbox.processBatch() })
        assertEquals("hello", b.received(1).single().plaintextContent)
    }

    @Test
    fun recipientAckMarksDelivered() {
        meet(a, b)
        a.outbox.start()
        pending("p1")
        runBlocking { a.outbox.queueMessage(b.key, "hello", MessagePriority.NORMAL, "p1") }
        assertTrue(idleUntil { a.rows().isEmpty() })
        val sent = runBlocking { a.repo.getMessage("p1")!! }
        assertEquals(MessageStatus.SENT to DeliveryType.DIRECT, sent.status to sent.deliveryType)
        assertEquals(1, a.relay.relayStats.value.messagesDelivered)
        a.outbox.stop()
    }
}
