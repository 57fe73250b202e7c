package com.dralato.app.relay

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.database.DeliveryType
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.MessageStatus
import com.dralato.app.messaging.MessagePriority
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Relay later: A and B are paired, only R is in range of A; B comes into R's range afterwards. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowWifiAwareRadio::class])
class RelayLaterTest {
    @Before
    fun setUp() = WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())

    @After
    fun tearDown() = WifiAwareAir.reset()

    @Test
    fun relayStoresAndForwardsWhenTheRecipientComesInRange() = runBlocking {
        val a = Phone("a"); val r = Phone("r"); val b = Phone("b")
        a.addContact(b); b.addContact(a)
        a.up(); r.up()
        assertTrue(settle { a.key in r.aware.getAllActivePeerPublicKeys() && r.key in a.aware.getAllActivePeerPublicKeys() })

        val now = System.currentTimeMillis()
        a.repo.saveMessage(MessageEntity(messageId = "p1", contactPublicKey = b.key, direction = MessageDirection.SENT,
            content = "hello", plaintextContent = "hello", timestamp = now, sequenceNumber = 1, status = MessageStatus.PENDING))
        // the send waits for PING answers that arrive on the main looper, so it runs off the test thread
        val send = CoroutineScope(Dispatchers.IO).async {
            a.outbox.queueMessage(b.key, "hello", MessagePriority.NORMAL, "p1")
            a.outbox.processBatch()
        }
        assertTrue(settle { send.isCompleted })
        assertTrue(settle { r.repo.getActiveRelayMessages().size == 1 })
        val hash = r.repo.getActiveRelayMessages().single().originalChunkHash
        assertTrue(hash != null)
        // R's ACK reached A: the message left A as a mesh send
        assertTrue(settle { a.repo.getMessage("p1")?.status == MessageStatus.SENT })

        WifiAwareAir.setInRange(a.ctx.awareSystem, false)
        b.up()
        assertTrue(settle { b.repo.getAllMessagesSync().any { it.plaintextContent == "hello" } })
        assertTrue(settle { r.repo.getActiveRelayMessages().isEmpty() })
        assertEquals(1, r.relay.relayStats.value.messagesForwarded)
    }

    @Test
    fun messageForUsArrivesDirectAndTheSenderGetsTheAck() = runBlocking {
        val a = Phone("a"); val b = Phone("b")
        a.addContact(b); b.addContact(a)
        a.up(); b.up()
        assertTrue(settle { b.key in a.aware.getAllActivePeerPublicKeys() && a.key in b.aware.getAllActivePeerPublicKeys() })
        a.repo.saveMessage(MessageEntity(messageId = "p2", contactPublicKey = b.key, direction = MessageDirection.SENT,
            content = "hi", plaintextContent = "hi", timestamp = System.currentTimeMillis(), sequenceNumber = 1, status = MessageStatus.PENDING))
        val send = CoroutineScope(Dispatchers.IO).async {
            a.outbox.queueMessage(b.key, "hi", MessagePriority.NORMAL, "p2")
            a.outbox.processBatch()
        }
        assertTrue(settle { send.isCompleted })
        assertTrue(settle { b.repo.getAllMessagesSync().any { it.plaintextContent == "hi" && it.deliveryType == DeliveryType.DIRECT } })
        assertTrue(settle { a.repo.getMessage("p2")?.deliveryType == DeliveryType.DIRECT })
    }
}
