package com.dralato.app.relay

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Store and forward at a relay R for a message from A to B (R knows neither). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RelayStoreAndForwardTest {
    private lateinit var a: Phone
    private lateinit var b: Phone
    private lateinit var r: Phone

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        a = Phone("a"); b = Phone("b"); r = Phone("r")
    }

    @Test
    fun relayStoresOnceWithChunkHash() = runBlocking {
        val m = a.wire(b.key, batch("hello"))
        r.relay.handleIncomingMessage(handle(1), m.bytes(), "c0ffee")
        r.relay.handleIncomingMessage(handle(1), m.bytes(), "c0ffee")
        val stored = r.repo.getActiveRelayMessages()
        assertEquals(1, stored.size)
        assertEquals("c0ffee", stored[0].originalChunkHash)
        assertEquals(499, stored[0].ttlHops)
        assertEquals(m.timestamp, stored[0].timestamp)
    }

    @Test
    fun badSignatureAndExcessiveTtlAreNotStored() = runBlocking {
        val forged = a.wire(b.key, batch("x")).let { it.copy(signature = r.wire(b.key, "y").signature) }
        r.relay.handleIncomingMessage(handle(1), forged.bytes(), null)
        r.relay.handleIncomingMessage(handle(1), a.wire(b.key, batch("x"), ttl = 501).bytes(), null)
        assertTrue(r.repo.getActiveRelayMessages().isEmpty())
        // TTL > 500 is recorded as an INVALID_TTL violation against the sender
        assertTrue(eventually { r.reputation.getViolationPoints(a.key) > 0 })
    }

    @Test
    fun unknownSenderIsRefusedBeyond25ADayAnd1000InTotal() = runBlocking {
        repeat(25) { r.repo.recordRelayFromUnknownSender(a.key) }
        r.relay.handleIncomingMessage(handle(1), a.wire(b.key, batch("26th")).bytes(), null)
        assertTrue(r.repo.getActiveRelayMessages().isEmpty())

        val c = Phone("c")
        repeat(1000) { r.repo.recordRelayFromUnknownSender("k$it") }
        r.relay.handleIncomingMessage(handle(2), c.wire(b.key, batch("over")).bytes(), null)
        assertTrue(r.repo.getActiveRelayMessages().isEmpty())
        // a contact is not rate limited
        r.addContact(c)
        r.relay.handleIncomingMessage(handle(2), c.wire(b.key, batch("friend")).bytes(), null)
        assertEquals(1, r.repo.getActiveRelayMessages().size)
    }

    @Test
    fun senderQueueQuotaIs20And30InHubMode() = runBlocking {
        r.addContact(a)
        repeat(20) { r.repo.saveRelayMessage(queued("q$it", a.key, b.key)) }
        val refused = a.wire(b.key, batch("21st"))
        r.relay.handleIncomingMessage(handle(1), refused.bytes(), null)
        assertEquals(20, r.repo.getActiveRelayMessages().size)
        r.prefs.setRelayHubModeEnabled(true)
        // the refused message is stored when its sender tries it again
        r.relay.handleIncomingMessage(handle(1), refused.bytes(), null)
        assertEquals(21, r.repo.getActiveRelayMessages().size)
    }

    @Test
    fun queueRunRemovesExhaustedAndFullyDistributedEntries() = runBlocking {
        r.repo.saveRelayMessage(queued("exhausted", a.key, b.key, ttl = 0))
        val peers = (1..20).joinToString(",") { "peer$it" }
        r.repo.saveRelayMessage(queued("distributed", a.key, b.key, sentTo = peers))
        r.relay.processRelayQueue()
        assertTrue(r.repo.getActiveRelayMessages().isEmpty())
        assertEquals(1, r.relay.relayStats.value.messagesExpired)
    }

    @Test
    fun postmanModeKeepsAContactsMessagePastTheThreshold() = runBlocking {
        r.addContact(b)
        r.prefs.setPostmanModeEnabled(true)
        r.repo.saveRelayMessage(queued("postman", a.key, b.key, sentTo = (1..20).joinToString(",") { "peer$it" }))
        r.relay.processRelayQueue()
        assertEquals(1, r.repo.getActiveRelayMessages().size)
    }

    @Test
    fun cleanupRemovesExpiredRowsAndCountsThem() = runBlocking {
        r.repo.saveRelayMessage(queued("old", a.key, b.key, expiresAt = System.currentTimeMillis() - 1))
        r.relay.cleanup()
        assertNull(r.repo.getRelayMessage("old"))
        assertEquals(1, r.relay.relayStats.value.messagesExpired)
    }

    @Test
    fun reassemblyRules() {
        val h = handle(7)
        val plain = "{}".toByteArray()
        assertEquals(plain.toList(), r.relay.reassembleIfChunked(h, plain)!!.messageBytes.toList())
        assertNull(r.relay.reassembleIfChunked(h, "[2:2:ab]x".toByteArray()))          // index out of range
        assertNull(r.relay.reassembleIfChunked(h, "[0:99999:ab]x".toByteArray()))      // chunk-count cap
        r.prefs.wifiAwareChunkSize = 500
        assertNull(r.relay.reassembleIfChunked(h, "[0:2:ab]".toByteArray() + ByteArray(561)))  // oversized chunk
        assertNull(r.relay.reassembleIfChunked(h, "[0:2:cd]he".toByteArray()))
        assertNull(r.relay.reassembleIfChunked(h, "[0:2:cd]he".toByteArray()))          // duplicate chunk
        val done = r.relay.reassembleIfChunked(h, "[1:2:cd]llo".toByteArray())!!
        assertEquals("hello", String(done.messageBytes))
        assertEquals("cd", done.originalChunkHash)
        assertNull(r.relay.reassembleIfChunked(handle(8), "[0:2:cd]he".toByteArray()))  // already reassembled
        // 10 KB buffer: 20 chunks of 500 bytes assemble, a 21st chunk drops the message
        val part = ByteArray(500) { 'a'.code.toByte() }
        assertEquals(10_000, (0 until 20).map { r.relay.reassembleIfChunked(h, "[$it:20:e0]".toByteArray() + part) }.last()!!.messageBytes.size)
        assertNull((0 until 21).map { r.relay.reassembleIfChunked(h, "[$it:21:e1]".toByteArray() + part) }.last())
    }

    @Test
    fun timedOutBufferAsksForMissingChunksThreeTimesThenIsDropped() {
        val buffer = RelayService.ChunkBuffer(totalChunks = 3, firstSeen = 0L, senderPeerHandle = handle(3))
        buffer.chunks[0] = byteArrayOf(1)
        val entry = java.util.AbstractMap.SimpleEntry("hash", buffer)
        repeat(3) {
            val now = buffer.firstSeen + 16_000L
            assertEquals(false, RelayServiceChunkBufferCleanupFilter(now, r.relay).invoke(entry))
        }
        assertEquals(3, buffer.retryCount)
        assertEquals(true, RelayServiceChunkBufferCleanupFilter(buffer.firstSeen + 16_000L, r.relay).invoke(entry))
    }

    @Test
    fun earlySelfEchoChunkIsDropped() {
        r.prefs.wifiAwareChunkSize = 1000
        assertNull(r.relay.reassembleIfChunked(handle(1), "[0:1:aa]".toByteArray() + r.wire(b.key, "x").bytes()))
        assertTrue(r.relay.reassembleIfChunked(handle(1), "[0:1:bb]".toByteArray() + a.wire(b.key, "x").bytes()) != null)
    }
}
