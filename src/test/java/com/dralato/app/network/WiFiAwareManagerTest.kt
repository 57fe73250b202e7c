package com.dralato.app.network

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.aware.IWifiAwareManager
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.WifiAwareManager
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.time.Duration

/** Two or more phones, each with its own WiFiAwareManager, on the radio stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWifiAwareRadio::class])
class WiFiAwareManagerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val database = Room.inMemoryDatabaseBuilder(app, DralatoDatabase::class.java).build()

    /** A phone: its own storage (so its own identity) and its own Wi-Fi Aware system service. */
    private class Phone(base: Context, val id: String) : ContextWrapper(base) {
        val aware: WifiAwareManager = WifiAwareManager::class.java.getConstructor(Context::class.java, IWifiAwareManager::class.java).newInstance(this, null)
        override fun getApplicationContext(): Context = this
        override fun getSystemService(service: String): Any? =
            if (service == Context.WIFI_AWARE_SERVICE) aware else super.getSystemService(service)
        override fun getSharedPreferences(file: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("${id}_$file", mode)
    }

    private class Node(val phone: Phone, val crypto: CryptographyManager, val manager: WiFiAwareManager, val reputation: PeerReputationManager) {
        val key: String get() = crypto.getPublicKeyString()
        val relayed = mutableListOf<Pair<PeerHandle, ByteArray>>()
    }

    @Before
    fun setUp() {
        WifiAwareAir.reset()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WIFI_RTT, true)
    }

    @After
    fun close() {
        database.close()
        WifiAwareAir.reset()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun node(id: String, start: Boolean = true): Node {
        val phone = Phone(app, id)
        val crypto = CryptographyManager(phone)
        val manager = WiFiAwareManager(phone, crypto)
        val reputation = PeerReputationManager(phone, DralatoRepository(database))
        Thread.sleep(100) // its start-up load from the database runs in the background
        manager.setUsernameAndSignature(id, crypto.signMessage(id))
        manager.setPeerReputationManager(reputation)
        val node = Node(phone, crypto, manager, reputation)
        manager.setRelayMessageHandler { handle, bytes -> node.relayed += handle to bytes }
        if (start) manager.initialize({}, {})
        idle()
        return node
    }

    private fun radio(node: Node) = Shadow.extract<ShadowWifiAwareRadio>(node.phone.aware)

    private fun session(node: Node, service: String, kind: WifiAwareAir.Kind) =
        WifiAwareAir.openSessions(node.phone.aware).single { it.serviceName == service && it.kind == kind }

    private fun meshPeer(key: String) =
        WifiAwareAir.publishTestPeer(DralatoProtocol.WIFI_AWARE_MESSAGING_SERVICE_NAME, key.toByteArray())

    private fun payloads(chunks: List<ByteArray>) =
        chunks.map { String(it).substringAfter(']') }

    private fun <T> awaitValue(read: () -> T?): T {
        repeat(100) { read()?.let { return it }; Thread.sleep(20) }
        throw AssertionError("value never arrived")
    }

    // ── Nearby devices ───────────────────────────────────────────────────────

    @Test
    fun startDiscoveryListsANearbyPhoneWithItsAdvertisement() {
        val a = node("alice")
        val b = node("bob")
        WifiAwareAir.setDistance(a.phone.aware, b.phone.aware, 3.0)
        b.manager.startDiscovery()
        a.manager.startDiscovery()
        idle()

        val device = a.manager.nearbyDevices.value.single()
        assertEquals("bob", device.discoverableName)
        assertEquals("bob", device.actualUsername)
        assertTrue(b.crypto.verifySignature("bob", device.usernameSignature, b.key))
        assertEquals(3.0, device.distanceMeters, 0.0)
        assertEquals(ConnectionState.Discovering, a.manager.connectionState.value)
        assertEquals("alice", a.manager.currentDiscoverableName.value)
    }

    @Test
    fun discoveryRulesDistanceStopAndClonedIdentity() {
        val a = node("alice")
        val far = node("carol")
        WifiAwareAir.setDistance(a.phone.aware, far.phone.aware, 8.0)
        far.manager.startDiscovery()
        a.manager.startDiscovery()
        idle()
        assertTrue(a.manager.nearbyDevices.value.isEmpty())

        // A phone advertising alice's identity with another device nonce is a clone
        val signature = a.crypto.signMessage("alice")
        WifiAwareAir.publishTestPeer(DralatoProtocol.WIFI_AWARE_SERVICE_NAME, "alice\nalice\n$signature\n0\nffffffff".toByteArray())
        WifiAwareAir.publishTestPeer(DralatoProtocol.WIFI_AWARE_SERVICE_NAME, "dave\ndave\nsig\n1\n00000000".toByteArray())
        idle()
        assertTrue(a.manager.duplicateIdentityDetected.value)
        assertTrue(a.manager.nearbyDevices.value.single().waitingForGroupInvite)

        a.manager.stopDiscovery()
        assertTrue(a.manager.nearbyDevices.value.isEmpty())
        assertNull(a.manager.currentDiscoverableName.value)
        assertEquals(ConnectionState.Ready, a.manager.connectionState.value)
    }

    // ── Pairing ──────────────────────────────────────────────────────────────

    @Test
    fun bothPhonesExchangeKeysAndSeeTheSameCode() {
        val a = node("alice")
        val b = node("bob")
        a.manager.startDiscovery()
        b.manager.startDiscovery()
        idle()
        val resultsA = mutableListOf<KeyExchangeResult>()
        val resultsB = mutableListOf<KeyExchangeResult>()
        a.manager.initiateKeyExchange(a.manager.nearbyDevices.value.single()) { resultsA += it }
        b.manager.initiateKeyExchange(b.manager.nearbyDevices.value.single()) { resultsB += it }
        idle(20_000)

        val atA = resultsA.single() as KeyExchangeResult.VerificationRequired
        val atB = resultsB.single() as KeyExchangeResult.VerificationRequired
        assertEquals(b.key, atA.device.publicKey)
        assertEquals(a.key, atB.device.publicKey)
        assertEquals(atA.code, atB.code)
        assertTrue(atA.code.matches(Regex("\\d{6}")))

        var confirmed: KeyExchangeResult? = null
        a.manager.confirmKeyExchange(atA.device) { confirmed = it }
        val device = (confirmed as KeyExchangeResult.Success).device
        assertEquals(b.key, device.publicKey)
        assertEquals("bob", device.actualUsername)
        assertTrue(b.crypto.verifySignature("bob", device.usernameSignature, b.key))
        assertEquals(ConnectionState.Discovering, a.manager.connectionState.value)

        // Nothing is pending any more
        a.manager.confirmKeyExchange(atA.device) { confirmed = it }
        assertTrue(confirmed is KeyExchangeResult.Failed)
    }

    @Test
    fun keyExchangeErrorPathsFailAndReportThePeer() {
        val a = node("alice")
        val other = CryptographyManager(Phone(app, "mallory"))
        val peer = WifiAwareAir.publishTestPeer(DralatoProtocol.WIFI_AWARE_SERVICE_NAME, "eve\neve\neve-signature\n0\n12345678".toByteArray())
        a.manager.startDiscovery()
        idle()
        val device = a.manager.nearbyDevices.value.single()

        fun exchange(answer: String?): KeyExchangeResult {
            peer.received.clear()
            var result: KeyExchangeResult? = null
            a.manager.initiateKeyExchange(device) { assertNull(result); result = it }
            idle()
            val (from, request) = peer.received.single()
            assertTrue(String(request).contains(a.key))
            answer?.let { peer.send(from, it.toByteArray()) }
            idle(20_000)
            return result!!
        }

        // No answer: KE_NO_RESPONSE (SEVERE) under the identity known before the key
        assertTrue(exchange(null) is KeyExchangeResult.Failed)
        assertEquals(ViolationSeverity.SEVERE.points, awaitValue { a.reputation.getViolationPoints("eve-signature").takeIf { it > 0 } })

        // A signature made with another key: KEY_SIGNATURE_MISMATCH (CRITICAL)
        assertTrue(exchange("KER:${other.getPublicKeyString()}\n${a.crypto.signMessage("eve")}\neve") is KeyExchangeResult.Failed)
        assertEquals(ViolationSeverity.CRITICAL.points, awaitValue { a.reputation.getViolationPoints(other.getPublicKeyString()).takeIf { it > 0 } })

        // An oversized key: OVERSIZED_PUBLIC_KEY (SEVERE)
        val huge = "A".repeat(400)
        assertTrue(exchange("KER:$huge\nsig\neve") is KeyExchangeResult.Failed)
        assertEquals(ViolationSeverity.SEVERE.points, awaitValue { a.reputation.getViolationPoints(huge).takeIf { it > 0 } })

        // Too short, not a key, too long a name: failed without a report
        assertTrue(exchange("KER:short\nsig\neve") is KeyExchangeResult.Failed)
        assertTrue(exchange("KER:${"B".repeat(124)}\nsig\neve") is KeyExchangeResult.Failed)
        assertTrue(exchange("KER:${other.getPublicKeyString()}\n${other.signMessage("x".repeat(31))}\n${"x".repeat(31)}") is KeyExchangeResult.Failed)
        assertEquals(ViolationSeverity.CRITICAL.points, a.reputation.getViolationPoints(other.getPublicKeyString()))
    }

    // ── Direct send with PING-before-send and ACK ────────────────────────────

    @Test
    fun pingSendChunkAckAndAckBetweenMeshPeers() {
        val a = node("alice")
        val b = node("bob")
        assertEquals(setOf(b.key), a.manager.getAllActivePeerPublicKeys())
        assertEquals(setOf(a.key), b.manager.getAllActivePeerPublicKeys())

        val pongs = mutableListOf<PeerHandle?>()
        a.manager.sendPingAndWait(b.key) { pongs += it }
        idle(10_000)
        assertEquals(1, pongs.size)
        assertEquals(b.key, a.manager.getPeerByHandle(pongs.single()!!)?.devicePublicKey)
        assertTrue(b.relayed.isEmpty())

        val confirmations = mutableListOf<Pair<String, String>>()
        val acks = mutableListOf<AckResult>()
        a.manager.setOnChunkDeliveryConfirmed { hash, key -> confirmations += hash to key }
        a.manager.setOnAckReceived { acks += it }
        val bytes = ByteArray(1000) { (it % 251).toByte() }
        assertEquals(listOf(b.key), a.manager.broadcastMessage(bytes, emptySet()))
        idle()

        val chunks = b.relayed.map { it.second }
        assertTrue(chunks.size > 1 && chunks.all { it[0] == '['.code.toByte() })
        assertTrue(bytes.contentEquals(chunks.map { it.copyOfRange(String(it).indexOf(']') + 1, it.size) }.reduce(ByteArray::plus)))
        val hash = String(chunks[0]).substringBefore(']').substringAfterLast(':')
        assertTrue(hash.matches(Regex("[a-f0-9-]+")) && String(chunks[0]).indexOf(']') < 40)

        val fromA = b.relayed[0].first
        b.manager.sendChunkAck("COMPLETE:$hash", fromA)
        b.manager.sendAck("message-1", fromA)
        idle()
        assertEquals(listOf(hash to b.key), confirmations)
        assertEquals("message-1", acks.single().messageId)
        assertEquals(b.key, acks.single().acknowledgerPublicKey)
        assertEquals(100.0, a.manager.getTransmissionStats().messageSuccessRate, 0.0)
    }

    @Test
    fun sendingRulesTimeoutMissingTransferIdExclusionAndBlocking() {
        val a = node("alice")
        val b = node("bob")
        val c = node("carol")

        // MISSING:<hash>:1 resends chunk 1 only, and a given transferId is the hash
        assertEquals(listOf(b.key), a.manager.broadcastMessage(ByteArray(400) { 7 }, setOf(c.key), "abc-123"))
        idle()
        assertTrue(b.relayed.all { String(it.second).startsWith("[") && String(it.second).contains(":abc-123]") })
        assertTrue(c.relayed.isEmpty())
        val first = b.relayed.toList()
        b.relayed.clear()
        b.manager.sendChunkAck("MISSING:abc-123:1", first[0].first)
        idle()
        assertEquals(listOf(String(first[1].second)), b.relayed.map { String(it.second) })

        a.manager.updateBlockedPeers(setOf(b.key))
        assertEquals(listOf(c.key), a.manager.broadcastMessage("x".toByteArray(), emptySet()))

        // Out of range: the PING calls back null once, after the timeout
        WifiAwareAir.setInRange(c.phone.aware, false)
        val pongs = mutableListOf<PeerHandle?>()
        a.manager.sendPingAndWait(c.key) { pongs += it }
        idle(1_000)
        assertTrue(pongs.isEmpty())
        idle(30_000)
        assertEquals(listOf<PeerHandle?>(null), pongs)
        a.manager.sendPingAndWait("unknown key") { pongs += it }
        assertEquals(2, pongs.size)
    }

    @Test
    fun broadcastIsCappedAndRankedByViolationPointsThenNewestSeen() = runBlocking {
        val a = node("alice")
        val keys = (0..DralatoProtocol.MAX_ACTIVE_PEER_DEVICES).map { "peer$it-".padEnd(124, 'k') }
        keys.forEach { meshPeer(it); idle(); Thread.sleep(2) }
        idle()
        a.reputation.recordViolation(keys.last(), ViolationType.INVALID_JSON, ViolationSeverity.MINOR)

        val sent = a.manager.broadcastMessage("hello".toByteArray(), emptySet())
        // The newest peer has a violation point, so it is dropped by the cap; the rest come newest first
        assertEquals(DralatoProtocol.MAX_ACTIVE_PEER_DEVICES, sent.size)
        assertFalse(keys.last() in sent)
        assertEquals(keys[keys.size - 2], sent.first())
        assertEquals(keys.first(), sent.last())
    }

    // ── Receive ──────────────────────────────────────────────────────────────

    @Test
    fun unknownHandlesAreRejectedCountedAndAFloodRestartsTheSession() {
        val a = node("alice")
        val stranger = WifiAwareAir.publishTestPeer("elsewhere", null)
        val meshPublish = session(a, DralatoProtocol.WIFI_AWARE_MESSAGING_SERVICE_NAME, WifiAwareAir.Kind.PUBLISH).id

        stranger.send(meshPublish, "[0:1:abc]hello".toByteArray())
        idle()
        assertTrue(a.relayed.isEmpty())
        assertEquals(1, a.manager.getTransmissionStats().invalidPeersRejected)

        repeat(30) { stranger.send(meshPublish, "junk".toByteArray()) }
        idle()
        assertNotEquals(meshPublish, session(a, DralatoProtocol.WIFI_AWARE_MESSAGING_SERVICE_NAME, WifiAwareAir.Kind.PUBLISH).id)
        assertEquals(ConnectionState.Ready, a.manager.connectionState.value)
        assertTrue(a.manager.invalidPeerRejectionTimestamps.isEmpty() && a.manager.invalidHandleDenyCache.isEmpty())
    }

    // ── Reputation, rate limits, bans ────────────────────────────────────────

    @Test
    fun aTempBannedPeerIsSkippedByBroadcast() = runBlocking {
        val a = node("alice")
        val b = node("bob")
        repeat(4) { a.reputation.recordViolation(b.key, ViolationType.INVALID_SIGNATURE, ViolationSeverity.SEVERE) }
        assertTrue(a.reputation.getPeerPenalty(b.key) is PeerPenalty.Throttled)
        a.reputation.recordViolation(b.key, ViolationType.INVALID_SIGNATURE, ViolationSeverity.SEVERE)
        assertTrue(a.reputation.getPeerPenalty(b.key) is PeerPenalty.TempBanned)
        assertFalse(a.reputation.shouldAcceptMessage(b.key, isContact = false))

        assertEquals(emptyList<String>(), a.manager.broadcastMessage("x".toByteArray(), emptySet()))
    }

    // ── Session recovery ─────────────────────────────────────────────────────

    @Test
    fun awareComingBackReinitializesAfterOneSecond() {
        val a = node("alice", start = false)
        radio(a).setAvailable(false)
        val errors = mutableListOf<String>()
        var successes = 0
        a.manager.initialize({ successes++ }, { errors += it })
        assertEquals(1, errors.size)
        assertTrue(a.manager.connectionState.value is ConnectionState.Error)

        radio(a).setAvailable(true)
        a.phone.sendBroadcast(Intent(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED))
        idle(500)
        assertEquals(0, successes)
        idle(1_000)
        assertEquals(1, successes)
        assertEquals(ConnectionState.Ready, a.manager.connectionState.value)
    }

    @Test
    fun aSecondInitializeWhileAttachingSharesTheAttach() {
        val a = node("alice", start = false)
        var successes = 0
        a.manager.initialize({ successes++ }, {})
        a.manager.initialize({ successes++ }, {})
        idle()
        assertEquals(2, successes)
        assertEquals(2, WifiAwareAir.openSessions(a.phone.aware).size)
    }

    @Test
    fun healthCheckRefreshesPeersAndPostsARefreshOutsideTheCooldown() {
        val a = node("alice")
        node("bob")
        fun ageAllPeers() = a.manager.activePeers.replaceAll { _, info -> info.copy(discoveredAt = info.discoveredAt - 400_000L) }

        ageAllPeers()
        assertEquals(2, a.manager.logPeerHandleStalenessReport("test"))
        var healthy = 0
        a.manager.performHealthCheck(onComplete = { healthy++ }, onFailed = { throw AssertionError("unhealthy") })
        idle()
        assertEquals(1, healthy)
        val refreshedAt = a.manager.lastPeerRefreshTime
        assertTrue(refreshedAt > 0)
        assertEquals(0, a.manager.logPeerHandleStalenessReport("test"))

        ageAllPeers()
        a.manager.performHealthCheck(onComplete = { healthy++ }, onFailed = {})
        idle(20_000)
        assertEquals(2, healthy)
        assertEquals(refreshedAt, a.manager.lastPeerRefreshTime)

        // A test publish that fails reports unhealthy once
        radio(a).setAvailable(false)
        var unhealthy = 0
        a.manager.performHealthCheck(onComplete = {}, onFailed = { unhealthy++ })
        idle(20_000)
        assertEquals(1, unhealthy)
    }

    @Test
    fun onlySessionFailuresCountTowardTheRestartCap() {
        val a = node("alice")
        val failures = mutableListOf<String>()
        RestartFailureHandler(a.manager) { failures += it }("WiFi Aware not available")
        RestartFailureHandler(a.manager) { failures += it }("SecurityException: denied")
        assertEquals(0, a.manager.consecutiveRestartFailures)
        repeat(a.manager.MAX_RESTART_ATTEMPTS) { RestartFailureHandler(a.manager) { failures += it }("WiFi Aware attach failed") }
        assertEquals(a.manager.MAX_RESTART_ATTEMPTS, a.manager.consecutiveRestartFailures)

        var restarted = 0
        a.manager.restartSession(onRestarted = { restarted++ }, onRestartFailed = { failures += it })
        assertEquals(a.manager.MAX_RESTART_ATTEMPTS + 3, failures.size)
        assertEquals(a.manager.MAX_RESTART_ATTEMPTS, a.manager.consecutiveRestartFailures)

        a.manager.resetRestartFailureCounter()
        a.manager.restartSession(onRestarted = { restarted++ }, onRestartFailed = { failures += it })
        idle()
        assertEquals(1, restarted)
        assertEquals(ConnectionState.Ready, a.manager.connectionState.value)
    }

    @Test
    fun aSendFailureFloodRestartsTheSession() {
        val a = node("alice")
        val b = node("bob")
        val before = WifiAwareAir.openSessions(a.phone.aware).map { it.id }
        WifiAwareAir.setInRange(b.phone.aware, false)
        assertEquals(listOf(b.key), a.manager.broadcastMessage(ByteArray(3000), emptySet()))
        idle()
        assertTrue(WifiAwareAir.openSessions(a.phone.aware).none { it.id in before })
        assertEquals(ConnectionState.Ready, a.manager.connectionState.value)
        assertTrue(a.manager.messageSendFailureTimestamps.isEmpty())
        assertEquals(0.0, a.manager.getTransmissionStats().chunkSuccessRate, 0.0)
    }

    @Test
    fun subscribeOnlyRestartKeepsThePublishSessionAndFallsBackToAFullRestart() {
        val a = node("alice")
        node("bob")
        meshPeer("only-publishes".padEnd(124, 'k'))
        idle()
        assertEquals(WiFiAwareManager.PeerSessionStats(publishPeers = 1, subscribePeers = 2, totalPeers = 2), a.manager.getPeerSessionStats())

        val service = DralatoProtocol.WIFI_AWARE_MESSAGING_SERVICE_NAME
        val publish = session(a, service, WifiAwareAir.Kind.PUBLISH).id
        val subscribe = session(a, service, WifiAwareAir.Kind.SUBSCRIBE).id
        a.manager.restartSubscribeSessionOnly()
        idle()
        assertEquals(publish, session(a, service, WifiAwareAir.Kind.PUBLISH).id)
        assertNotEquals(subscribe, session(a, service, WifiAwareAir.Kind.SUBSCRIBE).id)
        assertEquals(2, a.manager.getPeerSessionStats().subscribePeers)

        radio(a).setAvailable(false)
        a.manager.restartSubscribeSessionOnly()
        idle(20_000)
        assertTrue(WifiAwareAir.openSessions(a.phone.aware).isEmpty())
        assertTrue(a.manager.connectionState.value is ConnectionState.Error)
    }
}
