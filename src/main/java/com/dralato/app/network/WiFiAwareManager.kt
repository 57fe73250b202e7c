package com.dralato.app.network

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.DiscoverySession
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.PublishDiscoverySession
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.SubscribeDiscoverySession
import android.net.wifi.aware.WifiAwareManager
import android.net.wifi.aware.WifiAwareSession
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.core.content.ContextCompat
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * Wi-Fi Aware layer: wraps the system [WifiAwareManager] with one mesh publish and one mesh
 * subscribe session (messaging between phones) and, while pairing runs, a ranged pairing publish
 * and subscribe (nearby devices and key exchange).
 *
 * Data goes out in chunks `[chunkIndex:chunkCount:hash]payload`; control messages (PING/PONG, ACK,
 * chunk ACK, identity, key exchange) are handled here, everything else from a known peer
 * goes to the relay handler.
 */
class WiFiAwareManager(
    private val context: Context,
    private val cryptographyManager: CryptographyManager
) {

    companion object {
        private const val TAG = "WiFiAwareManager"

        // Control message markers on the wire; data messages always start with '['
        private const val IDENTITY_PREFIX = "ID:"
        private const val ACK_PREFIX = "ACK:"
        private const val CHUNK_ACK_PREFIX = "CACK:"
        private const val KEY_EXCHANGE_REQUEST_PREFIX = "KEQ:"
        private const val KEY_EXCHANGE_RESPONSE_PREFIX = "KER:"

        private const val HEALTH_CHECK_SERVICE_NAME = "_dralato-hc._tcp"

        private const val PING_TIMEOUT_MS = 5_000L
        private const val GHOST_UNANSWERED_PINGS = 3
        private const val KEY_EXCHANGE_TIMEOUT_MS = 15_000L
        private const val MAX_PEER_PUBLIC_KEY_BASE64_LENGTH = 200
        private const val HEALTH_CHECK_TIMEOUT_MS = 10_000L
        private const val SUBSCRIBE_START_TIMEOUT_MS = 10_000L
        private const val OUTGOING_TRANSFER_TIMEOUT_MS = 300_000L
        private const val STALE_HANDLE_AGE_MS = 300_000L
        private const val MESSAGE_SEND_FAILURE_FLOOD_COUNT = 10
        private const val INVALID_PEER_FLOOD_COUNT = 20
        private const val TRANSFER_HASH_LENGTH = 24
        private const val DEFAULT_MAX_MESSAGE_LENGTH = 255
    }

    /**
     * One discovered peer handle. The same phone may stand under one handle per session kind.
     */
    data class PeerInfo(
        val discoveredAt: Long,
        val discoverySession: DiscoverySession?,
        val devicePublicKey: String?,
        val sessionType: SessionType
    )

    /** Which of our mesh sessions a peer handle belongs to. */
    enum class SessionType { PUBLISH, SUBSCRIBE }

    data class PeerSessionStats(val publishPeers: Int, val subscribePeers: Int, val totalPeers: Int)

    enum class RestartFailureType { RADIO_OFF, PERMISSION_ENFORCEMENT, SESSION_FAILURE }

    private class OutgoingTransfer(
        val chunks: List<ByteArray>,
        val targets: MutableSet<String>,
        val createdAt: Long
    )

    private class PendingPing(val publicKey: String, val callback: (PeerHandle?) -> Unit)

    private class PendingKeyExchange(val device: NearbyDevice, val callback: (KeyExchangeResult) -> Unit)

    internal val handler = Handler(Looper.getMainLooper())
    internal val wifiAwareManager: WifiAwareManager? =
        context.getSystemService(Context.WIFI_AWARE_SERVICE) as? WifiAwareManager

    @Volatile internal var isInitialized = false
    @Volatile internal var wifiAwareSession: WifiAwareSession? = null
    internal var pendingInitCallbacks: Pair<() -> Unit, (String) -> Unit>? = null

    internal var lastPeerRefreshTime = 0L
    internal val PEER_REFRESH_COOLDOWN_MS = 60_000L
    internal val DUPLICATE_DISCOVERY_COOLDOWN_MS = 30_000L
    internal val MESSAGE_SEND_FAILURE_WINDOW_MS = 60_000L
    internal val INVALID_PEER_REJECTION_WINDOW_MS = 60_000L
    internal val MAX_RESTART_ATTEMPTS = 5

    internal val messageSendFailureTimestamps: MutableList<Long> = mutableListOf()
    internal val invalidPeerRejectionTimestamps: MutableList<Long> = mutableListOf()
    internal val invalidHandleDenyCache: MutableSet<PeerHandle> = ConcurrentHashMap.newKeySet()

    @Volatile internal var consecutiveRestartFailures = 0
    @Volatile internal var isSessionRestartInProgress = false

    internal val activePeers: MutableMap<PeerHandle, PeerInfo> = ConcurrentHashMap()

    private val userPreferences by lazy { UserPreferences(context) }
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val secureRandom = SecureRandom()

    private var username: String? = null
    private var usernameSignature: String? = null
    private var peerReputationManager: PeerReputationManager? = null
    private var statsManager: StatsManager? = null

    private var relayMessageHandler: ((PeerHandle, ByteArray) -> Unit)? = null
    private var onNewPeerDiscovered: ((String) -> Unit)? = null
    private var onChunkDeliveryConfirmed: ((String, String) -> Unit)? = null
    private var onAckReceived: ((AckResult) -> Unit)? = null

    private var stateChangeReceiver: StateChangeReceiver? = null
    private var attachWaiters: MutableList<Pair<() -> Unit, (String) -> Unit>>? = null
    private var meshPublishSession: PublishDiscoverySession? = null
    private var meshSubscribeSession: SubscribeDiscoverySession? = null
    private var pairingPublishSession: PublishDiscoverySession? = null
    private var pairingSubscribeSession: SubscribeDiscoverySession? = null
    private var pairingActive = false

    private val recentDiscoveries = ConcurrentHashMap<String, Long>()
    @Volatile private var blockedPeers: Set<String> = emptySet()
    private val unansweredPings = ConcurrentHashMap<String, Int>()
    private val pendingPings = ConcurrentHashMap<String, PendingPing>()
    private val pendingKeyExchanges = ConcurrentHashMap<PeerHandle, PendingKeyExchange>()
    private val verifiedKeyExchanges = ConcurrentHashMap<PeerHandle, NearbyDevice>()
    private val outgoingTransfers = ConcurrentHashMap<String, OutgoingTransfer>()
    private val chunkMessageIds: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    private val nextMessageId = AtomicInteger(1)

    private val chunksSucceeded = AtomicInteger(0)
    private val chunksFailed = AtomicInteger(0)
    private val chunksSent = AtomicInteger(0)
    private val transfersSent = AtomicInteger(0)
    private val confirmedTransfers: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val invalidPeersRejected = AtomicInteger(0)
    private var maxMessageLength = 0

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _lastPeerDiscoveryTime = MutableStateFlow<Long?>(null)
    val lastPeerDiscoveryTime: StateFlow<Long?> = _lastPeerDiscoveryTime

    private val _nearbyDevices = MutableStateFlow<List<NearbyDevice>>(emptyList())
    val nearbyDevices: StateFlow<List<NearbyDevice>> = _nearbyDevices

    private val _rangingSupported = MutableStateFlow(
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)
    )
    val rangingSupported: StateFlow<Boolean> = _rangingSupported

    private val _currentDiscoverableName = MutableStateFlow<String?>(null)
    val currentDiscoverableName: StateFlow<String?> = _currentDiscoverableName

    private val _duplicateIdentityDetected = MutableStateFlow(false)
    val duplicateIdentityDetected: StateFlow<Boolean> = _duplicateIdentityDetected

    private val _waitingForGroupInvite = MutableStateFlow(false)
    val waitingForGroupInvite: StateFlow<Boolean> = _waitingForGroupInvite

    @Volatile var isCastingActive = false
        private set

    // ──────────────────────────────────────────────────────────────────────────
    // Setup
    // ──────────────────────────────────────────────────────────────────────────

    /** Our identity for the pairing advertisement and the key-exchange payload. */
    fun setUsernameAndSignature(username: String, signature: String) {
        this.username = username
        this.usernameSignature = signature
    }

    fun setPeerReputationManager(manager: PeerReputationManager) {
        peerReputationManager = manager
    }

    fun setStatsManager(sm: StatsManager) {
        statsManager = sm
    }

    fun setRelayMessageHandler(handler: (PeerHandle, ByteArray) -> Unit) {
        relayMessageHandler = handler
    }

    fun setOnNewPeerDiscovered(callback: (String) -> Unit) {
        onNewPeerDiscovered = callback
    }

    fun setOnChunkDeliveryConfirmed(callback: (String, String) -> Unit) {
        onChunkDeliveryConfirmed = callback
    }

    /** Hands each received ACK to the outbox. */
    fun setOnAckReceived(callback: (AckResult) -> Unit) {
        onAckReceived = callback
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Lifecycle and recovery
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Attaches to Wi-Fi Aware and starts the mesh sessions. The callbacks are kept so the
     * state-change receiver can re-initialize with them once Aware becomes available again.
     */
    fun initialize(onSuccess: () -> Unit, onError: (String) -> Unit) {
        pendingInitCallbacks = onSuccess to onError
        registerStateChangeReceiver()
        if (isInitialized) {
            DebugLogger.d(TAG, "Already initialized")
            onSuccess()
            return
        }
        // An attach already under way answers this caller too
        attachWaiters?.let {
            it += onSuccess to onError
            return
        }
        attachAndStart(onSuccess, onError)
    }

    private fun registerStateChangeReceiver() {
        if (stateChangeReceiver != null) return
        val receiver = StateChangeReceiver(this)
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(WifiAwareManager.ACTION_WIFI_AWARE_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        stateChangeReceiver = receiver
    }

    private fun attachAndStart(onSuccess: () -> Unit, onError: (String) -> Unit) {
        val manager = wifiAwareManager
        if (manager == null || !manager.isAvailable) {
            fail("WiFi Aware not available", onError)
            return
        }
        val waiters = mutableListOf<Pair<() -> Unit, (String) -> Unit>>()
        attachWaiters = waiters
        try {
            manager.attach(object : AttachCallback() {
                override fun onAttached(session: WifiAwareSession) {
                    DebugLogger.i(TAG, "WiFi Aware attached")
                    attachWaiters = null
                    wifiAwareSession = session
                    startMeshSessions(session)
                    isInitialized = true
                    _connectionState.value = ConnectionState.Ready
                    onSuccess()
                    waiters.forEach { it.first() }
                }

                override fun onAttachFailed() {
                    attachWaiters = null
                    fail("WiFi Aware attach failed", onError)
                    waiters.forEach { it.second("WiFi Aware attach failed") }
                }
            }, handler)
        } catch (e: SecurityException) {
            attachWaiters = null
            fail("SecurityException: ${e.message}", onError)
        }
    }

    private fun fail(message: String, onError: (String) -> Unit) {
        DebugLogger.e(TAG, message)
        _connectionState.value = ConnectionState.Error(message)
        onError(message)
    }

    internal fun classifyRestartFailure(error: String): RestartFailureType = when {
        error.contains("not available", ignoreCase = true) -> RestartFailureType.RADIO_OFF
        error.contains("SecurityException") -> RestartFailureType.PERMISSION_ENFORCEMENT
        else -> RestartFailureType.SESSION_FAILURE
    }

    /**
     * Closes every session and attaches again. Refused at once while a restart runs or after
     * [MAX_RESTART_ATTEMPTS] counted failures.
     */
    fun restartSession(onRestarted: () -> Unit, onRestartFailed: (String) -> Unit) {
        if (isSessionRestartInProgress) {
            onRestartFailed("Session restart already in progress")
            return
        }
        if (consecutiveRestartFailures >= MAX_RESTART_ATTEMPTS) {
            onRestartFailed("Restart retry cap reached ($consecutiveRestartFailures/$MAX_RESTART_ATTEMPTS)")
            return
        }
        DebugLogger.w(TAG, "Restarting WiFi Aware session")
        isSessionRestartInProgress = true
        closeSessions()
        attachAndStart(RestartSucceeded(this, onRestarted), RestartFailureHandler(this, onRestartFailed))
    }

    fun resetRestartFailureCounter() {
        consecutiveRestartFailures = 0
    }

    /** Re-creates only the mesh subscribe session; falls back to a full restart where it cannot. */
    fun restartSubscribeSessionOnly() {
        val session = wifiAwareSession
        if (session == null) {
            DebugLogger.w(TAG, "Subscribe-only restart: no attach session - full restart")
            restartSession(NoAttachSessionFullRestartSuccessLogger, NoAttachSessionFullRestartFailureLogger)
            return
        }
        try {
            meshSubscribeSession?.close()
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Subscribe-only restart: closing old session failed - full restart", e)
            restartSession(SubscribeCloseFailedFullRestartSuccessLogger, SubscribeCloseFailedFullRestartFailureLogger)
            return
        }
        meshSubscribeSession = null
        activePeers.entries.removeAll { it.value.sessionType == SessionType.SUBSCRIBE }

        val outcome = Ref.BooleanRef()
        val callback = MeshSessionCallback(SessionType.SUBSCRIBE, onStarted = { outcome.element = true }) {
            outcome.element = true
            restartSession(SubscribeConfigFailedFullRestartSuccessLogger, SubscribeConfigFailedFullRestartFailureLogger)
        }
        try {
            session.subscribe(meshSubscribeConfig(), callback, handler)
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Subscribe-only restart: subscribe threw - full restart", e)
            restartSession(SubscribeThrewFullRestartSuccessLogger, SubscribeThrewFullRestartFailureLogger)
            return
        }
        handler.postDelayed({
            if (!outcome.element) {
                outcome.element = true
                DebugLogger.w(TAG, "Subscribe-only restart: session did not start in time - full restart")
                restartSession(SubscribeStartTimeoutFullRestartSuccessLogger, SubscribeStartTimeoutFullRestartFailureLogger)
            }
        }, SUBSCRIBE_START_TIMEOUT_MS)
    }

    /** Publishes a throwaway test session; healthy when it starts, unhealthy otherwise (once). */
    fun performHealthCheck(onComplete: () -> Unit, onFailed: () -> Unit) {
        val session = wifiAwareSession
        if (session == null) {
            onFailed()
            return
        }
        val completed = Ref.BooleanRef()
        try {
            session.publish(
                PublishConfig.Builder().setServiceName(HEALTH_CHECK_SERVICE_NAME).build(),
                HealthCheckCallback(completed, this, onComplete, onFailed),
                handler
            )
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Health check publish failed", e)
            completed.element = true
            onFailed()
            return
        }
        handler.postDelayed({
            if (!completed.element) {
                completed.element = true
                DebugLogger.w(TAG, "Health check FAILED: no answer within ${HEALTH_CHECK_TIMEOUT_MS}ms")
                onFailed()
            }
        }, HEALTH_CHECK_TIMEOUT_MS)
    }

    fun pauseForCasting() {
        DebugLogger.i(TAG, "Pausing WiFi Aware while casting")
        isCastingActive = true
        closeSessions()
        _connectionState.value = ConnectionState.Idle
    }

    fun resumeFromCasting() {
        DebugLogger.i(TAG, "Resuming WiFi Aware after casting")
        isCastingActive = false
        val (onSuccess, onError) = pendingInitCallbacks ?: (AutoReinitSuccessLogger to AutoReinitFailureLogger)
        initialize(onSuccess, onError)
    }

    /** Restarts the mesh subscribe so peers come back with fresh handles, at most once per cooldown. */
    fun refreshPeerDiscovery() {
        val now = System.currentTimeMillis()
        if (now - lastPeerRefreshTime < PEER_REFRESH_COOLDOWN_MS) {
            DebugLogger.d(TAG, "Peer refresh on cooldown")
            return
        }
        val session = wifiAwareSession ?: return
        lastPeerRefreshTime = now
        DebugLogger.i(TAG, "Refreshing peer discovery")
        try {
            meshSubscribeSession?.close()
        } catch (e: Exception) {
            DebugLogger.w(TAG, "Closing subscribe session for refresh: ${e.message}")
        }
        meshSubscribeSession = null
        activePeers.entries.removeAll { it.value.sessionType == SessionType.SUBSCRIBE }
        session.subscribe(meshSubscribeConfig(), MeshSessionCallback(SessionType.SUBSCRIBE), handler)
    }

    private fun startMeshSessions(session: WifiAwareSession) {
        val publishConfig = PublishConfig.Builder()
            .setServiceName(DralatoProtocol.WIFI_AWARE_MESSAGING_SERVICE_NAME)
            .setServiceSpecificInfo(cryptographyManager.getPublicKeyString().toByteArray(Charsets.UTF_8))
            .build()
        session.publish(publishConfig, MeshSessionCallback(SessionType.PUBLISH), handler)
        session.subscribe(meshSubscribeConfig(), MeshSessionCallback(SessionType.SUBSCRIBE), handler)
    }

    private fun meshSubscribeConfig(): SubscribeConfig = SubscribeConfig.Builder()
        .setServiceName(DralatoProtocol.WIFI_AWARE_MESSAGING_SERVICE_NAME)
        .build()

    private fun closeSessions() {
        listOf(pairingPublishSession, pairingSubscribeSession, meshPublishSession, meshSubscribeSession).forEach {
            try {
                it?.close()
            } catch (e: Exception) {
                DebugLogger.w(TAG, "Closing session: ${e.message}")
            }
        }
        try {
            wifiAwareSession?.close()
        } catch (e: Exception) {
            DebugLogger.w(TAG, "Closing attach session: ${e.message}")
        }
        pairingPublishSession = null
        pairingSubscribeSession = null
        meshPublishSession = null
        meshSubscribeSession = null
        wifiAwareSession = null
        isInitialized = false
        activePeers.clear()
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Pairing discovery and key exchange
    // ──────────────────────────────────────────────────────────────────────────

    /** Advertises our pairing info and runs a (ranged) pairing subscribe. */
    fun startDiscovery() {
        val session = wifiAwareSession
        if (session == null) {
            DebugLogger.w(TAG, "startDiscovery: WiFi Aware not attached")
            return
        }
        pairingActive = true
        _currentDiscoverableName.value = username
        if (pairingPublishSession == null) startPairingPublish(session)
        if (pairingSubscribeSession == null) {
            val builder = SubscribeConfig.Builder().setServiceName(DralatoProtocol.WIFI_AWARE_SERVICE_NAME)
            if (_rangingSupported.value) {
                builder.setMaxDistanceMm((DralatoProtocol.MAX_PAIRING_DISTANCE_METERS * 1000).toInt())
            }
            session.subscribe(builder.build(), PairingSessionCallback(), handler)
        }
        _connectionState.value = ConnectionState.Discovering
    }

    fun stopDiscovery() {
        pairingActive = false
        try {
            pairingSubscribeSession?.close()
            if (!_waitingForGroupInvite.value) pairingPublishSession?.close()
        } catch (e: Exception) {
            DebugLogger.w(TAG, "Closing pairing session: ${e.message}")
        }
        pairingSubscribeSession = null
        if (!_waitingForGroupInvite.value) pairingPublishSession = null
        _nearbyDevices.value = emptyList()
        _currentDiscoverableName.value = null
        restoreReadyState()
    }

    /** Restarts the pairing discovery, so phones still in range are found and emitted again. */
    fun refreshDiscovery() {
        stopDiscovery()
        startDiscovery()
    }

    /** Re-advertises the group-invite flag; a waiting phone advertises even without discovery. */
    fun setWaitingForGroupInvite(waiting: Boolean) {
        _waitingForGroupInvite.value = waiting
        val publish = pairingPublishSession
        if (publish != null) {
            if (waiting || pairingActive) {
                publish.updatePublish(pairingPublishConfig())
            } else {
                publish.close()
                pairingPublishSession = null
            }
        } else if (waiting) {
            wifiAwareSession?.let { startPairingPublish(it) }
        }
    }

    private fun startPairingPublish(session: WifiAwareSession) {
        session.publish(pairingPublishConfig(), PairingSessionCallback(), handler)
    }

    private fun pairingPublishConfig(): PublishConfig {
        val name = username ?: ""
        val info = listOf(
            name,
            name,
            usernameSignature ?: "",
            if (_waitingForGroupInvite.value) "1" else "0",
            userPreferences.getOrCreateDeviceNonce()
        ).joinToString("\n")
        return PublishConfig.Builder()
            .setServiceName(DralatoProtocol.WIFI_AWARE_SERVICE_NAME)
            .setServiceSpecificInfo(info.toByteArray(Charsets.UTF_8))
            .setRangingEnabled(_rangingSupported.value)
            .build()
    }

    private fun onPairingPeerDiscovered(
        peerHandle: PeerHandle,
        serviceSpecificInfo: ByteArray?,
        distanceMeters: Double,
        session: DiscoverySession?
    ) {
        val parts = String(serviceSpecificInfo ?: return, Charsets.UTF_8).split("\n")
        if (parts.size < 5) return
        val (discoverableName, actualUsername, signature, invite, nonce) = parts
        if (actualUsername == username &&
            cryptographyManager.verifySignature(actualUsername, signature, cryptographyManager.getPublicKeyString())
        ) {
            if (nonce != userPreferences.getOrCreateDeviceNonce()) {
                DebugLogger.w(TAG, "Duplicate identity detected: another device advertises our identity")
                _duplicateIdentityDetected.value = true
            }
            return
        }
        val device = NearbyDevice(
            peerHandle = peerHandle,
            discoverableName = discoverableName,
            actualUsername = actualUsername,
            usernameSignature = signature,
            publicKey = null,
            distanceMeters = distanceMeters,
            discoveredAt = System.currentTimeMillis(),
            waitingForGroupInvite = invite == "1",
            discoverySession = session
        )
        _nearbyDevices.value = _nearbyDevices.value.filter { it.usernameSignature != signature } + device
    }

    /** Sends our key, username and signature to the device and checks its answer. */
    fun initiateKeyExchange(device: NearbyDevice, callback: (KeyExchangeResult) -> Unit) {
        _connectionState.value = ConnectionState.ExchangingKeys(device)
        val session = device.discoverySession ?: pairingSubscribeSession
        if (session == null) {
            restoreReadyState()
            callback(KeyExchangeResult.Failed("No discovery session for device"))
            return
        }
        val pending = PendingKeyExchange(device, callback)
        pendingKeyExchanges.put(device.peerHandle, pending)?.callback?.invoke(KeyExchangeResult.Failed("Superseded by a new key exchange"))
        sendControl(session, device.peerHandle, KEY_EXCHANGE_REQUEST_PREFIX + identityPayload())
        handler.postDelayed({
            if (pendingKeyExchanges.remove(device.peerHandle, pending)) {
                DebugLogger.w(TAG, "Key exchange with ${device.discoverableName} timed out")
                scope.launch { peerReputationManager?.reportKeyExchangeTimeout(device.usernameSignature) }
                restoreReadyState()
                callback(KeyExchangeResult.Failed("No response from device"))
            }
        }, KEY_EXCHANGE_TIMEOUT_MS)
    }

    /** The user accepted the code: hands back the verified device so the contact can be saved. */
    fun confirmKeyExchange(device: NearbyDevice, callback: (KeyExchangeResult) -> Unit) {
        val verified = verifiedKeyExchanges.remove(device.peerHandle)
        restoreReadyState()
        if (verified == null) {
            callback(KeyExchangeResult.Failed("No verified key exchange pending for this device"))
        } else {
            callback(KeyExchangeResult.Success(verified))
        }
    }

    private fun identityPayload(): String =
        listOf(cryptographyManager.getPublicKeyString(), usernameSignature ?: "", username ?: "").joinToString("\n")

    private fun onKeyExchangeResponse(peerHandle: PeerHandle, payload: String) {
        val pending = pendingKeyExchanges.remove(peerHandle) ?: return
        val result = checkKeyExchangeAnswer(pending.device, payload)
        if (result is KeyExchangeResult.VerificationRequired) {
            verifiedKeyExchanges[peerHandle] = result.device
        } else {
            restoreReadyState()
        }
        pending.callback(result)
    }

    private fun checkKeyExchangeAnswer(device: NearbyDevice, payload: String): KeyExchangeResult {
        val parts = payload.split("\n", limit = 3)
        if (parts.size < 3) return KeyExchangeResult.Failed("Malformed key exchange answer")
        val (key, signature, peerUsername) = parts
        if (key.length < DralatoProtocol.MIN_PEER_PUBLIC_KEY_BASE64_LENGTH) {
            return KeyExchangeResult.Failed("Public key too short")
        }
        if (key.length > MAX_PEER_PUBLIC_KEY_BASE64_LENGTH) {
            scope.launch { peerReputationManager?.reportOversizedPublicKey(key) }
            return KeyExchangeResult.Failed("Public key too large")
        }
        val isKey = try {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.NO_WRAP)))
            true
        } catch (e: Exception) {
            false
        }
        if (!isKey) return KeyExchangeResult.Failed("Invalid public key")
        if (peerUsername.length > DralatoProtocol.MAX_USERNAME_LENGTH) {
            return KeyExchangeResult.Failed("Username too long")
        }
        if (!cryptographyManager.verifySignature(peerUsername, signature, key)) {
            scope.launch { peerReputationManager?.reportKeySignatureMismatch(key) }
            return KeyExchangeResult.Failed("Username signature does not match the public key")
        }
        val verified = device.copy(publicKey = key, actualUsername = peerUsername, usernameSignature = signature)
        return KeyExchangeResult.VerificationRequired(verified, verificationCode(cryptographyManager.getPublicKeyString(), key))
    }

    /** Six digits from both public keys, the same on both phones whichever one started. */
    private fun verificationCode(keyA: String, keyB: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(listOf(keyA, keyB).sorted().joinToString("").toByteArray(Charsets.UTF_8))
        val number = ((digest[0].toLong() and 0xff) shl 24) or ((digest[1].toLong() and 0xff) shl 16) or
            ((digest[2].toLong() and 0xff) shl 8) or (digest[3].toLong() and 0xff)
        return "%06d".format(number % 1_000_000)
    }

    private fun restoreReadyState() {
        _connectionState.value = when {
            pairingActive -> ConnectionState.Discovering
            isInitialized -> ConnectionState.Ready
            else -> ConnectionState.Idle
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Peer table
    // ──────────────────────────────────────────────────────────────────────────

    fun getActivePeerCount(): Int = getAllActivePeerPublicKeys().size

    fun getAllActivePeerPublicKeys(): Set<String> = activePeers.values.mapNotNull { it.devicePublicKey }.toSet()

    fun getPeerByHandle(handle: PeerHandle): PeerInfo? = activePeers[handle]

    fun getPeerByPublicKey(publicKey: String): PeerInfo? = newestEntry(publicKey)?.value

    /** A peer whose last PINGs all went unanswered, with nothing heard from it since. */
    fun isGhostPeer(publicKey: String): Boolean = (unansweredPings[publicKey] ?: 0) >= GHOST_UNANSWERED_PINGS

    fun updateBlockedPeers(keys: Set<String>) {
        blockedPeers = keys
    }

    /** Logs every handle's age; returns how many are older than five minutes. */
    fun logPeerHandleStalenessReport(reason: String): Int {
        val now = System.currentTimeMillis()
        var stale = 0
        DebugLogger.d(TAG, "PeerHandle staleness report ($reason): ${activePeers.size} handle(s)")
        activePeers.forEach { (handle, info) ->
            val ageMs = now - info.discoveredAt
            if (ageMs > STALE_HANDLE_AGE_MS) stale++
            DebugLogger.d(TAG, "  $handle (${info.sessionType}) age ${ageMs / 1000}s")
        }
        return stale
    }

    /** Keeps the newest handle per public key and session kind. */
    fun cleanupDuplicatePeerHandles() {
        activePeers.entries.filter { it.value.devicePublicKey != null }
            .groupBy { it.value.devicePublicKey to it.value.sessionType }
            .values.filter { it.size > 1 }
            .forEach { entries ->
                val newest = entries.map { it.key.hashCode().toString() to it.value.discoveredAt }
                    .sortedWith(DuplicatePeerHandleComparator()).first().first
                entries.filter { it.key.hashCode().toString() != newest }.forEach { activePeers.remove(it.key) }
            }
    }

    fun getPeerSessionStats(): PeerSessionStats {
        val entries = activePeers.values.filter { it.devicePublicKey != null }
        return PeerSessionStats(
            publishPeers = entries.filter { it.sessionType == SessionType.PUBLISH }.map { it.devicePublicKey }.toSet().size,
            subscribePeers = entries.filter { it.sessionType == SessionType.SUBSCRIBE }.map { it.devicePublicKey }.toSet().size,
            totalPeers = entries.map { it.devicePublicKey }.toSet().size
        )
    }

    fun getTransmissionStats(): TransmissionStats {
        val succeeded = chunksSucceeded.get()
        val chunkOutcomes = succeeded + chunksFailed.get()
        val sent = transfersSent.get()
        return TransmissionStats(
            chunkSuccessRate = if (chunkOutcomes == 0) 0.0 else succeeded * 100.0 / chunkOutcomes,
            messageSuccessRate = if (sent == 0) 0.0 else confirmedTransfers.size * 100.0 / sent,
            totalChunks = chunksSent.get(),
            totalMessages = sent,
            invalidPeersRejected = invalidPeersRejected.get()
        )
    }

    private fun newestEntry(publicKey: String): Map.Entry<PeerHandle, PeerInfo>? =
        activePeers.entries.filter { it.value.devicePublicKey == publicKey && it.value.discoverySession != null }
            .maxByOrNull { it.value.discoveredAt }

    private fun addPeer(handle: PeerHandle, session: DiscoverySession, publicKey: String, type: SessionType) {
        val now = System.currentTimeMillis()
        activePeers[handle] = PeerInfo(now, session, publicKey, type)
        invalidHandleDenyCache.remove(handle)
        _lastPeerDiscoveryTime.value = now
        recentDiscoveries.entries.removeAll(DuplicateCooldownFilter(now, this))
        if (recentDiscoveries.containsKey(publicKey)) return
        recentDiscoveries[publicKey] = now
        DebugLogger.i(TAG, "New mesh peer ...${DralatoProtocol.getShortHash(publicKey)} ($type)")
        onNewPeerDiscovered?.invoke(publicKey)
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Sending
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Sends the bytes in chunks to every eligible peer, ranked by [PeerScore]; returns the keys
     * of the peers to which every chunk was handed to the radio.
     */
    fun broadcastMessage(bytes: ByteArray, excludePeers: Set<String>, transferId: String? = null): List<String> {
        activePeers.entries.removeAll(BroadcastMessageFilter)
        val newestSeen = HashMap<String, Long>()
        activePeers.values.forEach { info ->
            val key = info.devicePublicKey ?: return@forEach
            newestSeen[key] = maxOf(newestSeen[key] ?: 0L, info.discoveredAt)
        }
        val reputation = peerReputationManager
        val targets = newestSeen.keys
            .filter { it !in excludePeers && it !in blockedPeers && (reputation?.isBroadcastTarget(it) ?: true) }
            .map { PeerScore(it, reputation?.getViolationPoints(it) ?: 0, newestSeen.getValue(it)) }
            .sortedWith(compareBy(PeerPointsKey, PeerNewestSeenKey))
            .take(DralatoProtocol.MAX_ACTIVE_PEER_DEVICES)
        if (targets.isEmpty()) return emptyList()

        val hash = transferId ?: newTransferHash(bytes)
        val chunks = buildChunks(bytes, hash)
        val sentTo = targets.map { it.key }.filter { sendChunks(it, chunks) }
        if (sentTo.isNotEmpty()) {
            outgoingTransfers[hash] = OutgoingTransfer(chunks, sentTo.toMutableSet(), System.currentTimeMillis())
            transfersSent.incrementAndGet()
        }
        DebugLogger.d(TAG, "Broadcast $hash: ${chunks.size} chunk(s) to ${sentTo.size}/${targets.size} peer(s)")
        return sentTo
    }

    /** Sends the bytes in chunks to one peer; false when that peer is not active. */
    fun sendMessageToSinglePeer(publicKey: String, bytes: ByteArray): Boolean {
        if (newestEntry(publicKey) == null) return false
        val hash = newTransferHash(bytes)
        val chunks = buildChunks(bytes, hash)
        if (!sendChunks(publicKey, chunks)) return false
        outgoingTransfers[hash] = OutgoingTransfer(chunks, mutableSetOf(publicKey), System.currentTimeMillis())
        transfersSent.incrementAndGet()
        return true
    }

    private fun newTransferHash(bytes: ByteArray): String {
        val salt = ByteArray(16).also { secureRandom.nextBytes(it) }
        return MessageDigest.getInstance("SHA-256").digest(bytes + salt)
            .joinToString("") { "%02x".format(it) }.take(TRANSFER_HASH_LENGTH)
    }

    private fun buildChunks(bytes: ByteArray, hash: String): List<ByteArray> {
        val maxLength = maxMessageLength()
        var payloadSize = userPreferences.wifiAwareChunkSize
        var count: Int
        while (true) {
            count = maxOf(1, (bytes.size + payloadSize - 1) / payloadSize)
            val fit = maxLength - "[${count - 1}:$count:$hash]".length
            if (payloadSize <= fit) break
            payloadSize = fit
        }
        return (0 until count).map { index ->
            val end = minOf(bytes.size, (index + 1) * payloadSize)
            "[$index:$count:$hash]".toByteArray(Charsets.UTF_8) + bytes.copyOfRange(index * payloadSize, end)
        }
    }

    private fun maxMessageLength(): Int {
        if (maxMessageLength == 0) {
            maxMessageLength = try {
                wifiAwareManager?.characteristics?.maxServiceSpecificInfoLength
            } catch (e: Exception) {
                null
            } ?: DEFAULT_MAX_MESSAGE_LENGTH
        }
        return maxMessageLength
    }

    private fun sendChunks(publicKey: String, chunks: List<ByteArray>): Boolean {
        val entry = newestEntry(publicKey) ?: return false
        val session = entry.value.discoverySession ?: return false
        return try {
            chunks.forEach { chunk ->
                val id = nextMessageId.getAndIncrement()
                chunkMessageIds.add(id)
                chunksSent.incrementAndGet()
                session.sendMessage(entry.key, id, chunk)
            }
            true
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Sending chunks to ...${DralatoProtocol.getShortHash(publicKey)} failed", e)
            false
        }
    }

    private fun sendControl(session: DiscoverySession, peerHandle: PeerHandle, text: String) {
        try {
            session.sendMessage(peerHandle, nextMessageId.getAndIncrement(), text.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Sending control message failed", e)
        }
    }

    private fun sendControl(peerHandle: PeerHandle, text: String) {
        val session = activePeers[peerHandle]?.discoverySession
        if (session == null) {
            DebugLogger.w(TAG, "No session for $peerHandle - control message dropped")
            return
        }
        sendControl(session, peerHandle, text)
    }

    /** PINGs the peer; calls back once with the handle that answered, or null. */
    fun sendPingAndWait(peerPublicKey: String, callback: (PeerHandle?) -> Unit) {
        val entry = newestEntry(peerPublicKey)
        val session = entry?.value?.discoverySession
        if (entry == null || session == null) {
            callback(null)
            return
        }
        val token = ByteArray(8).also { secureRandom.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        pendingPings[token] = PendingPing(peerPublicKey, callback)
        sendControl(session, entry.key, DralatoProtocol.PING_PREFIX + token)
        handler.postDelayed({
            val pending = pendingPings.remove(token) ?: return@postDelayed
            unansweredPings.merge(peerPublicKey, 1, Int::plus)
            DebugLogger.d(TAG, "PING to ...${DralatoProtocol.getShortHash(peerPublicKey)} timed out")
            pending.callback(null)
        }, PING_TIMEOUT_MS)
    }

    fun sendAck(messageId: String, peerHandle: PeerHandle) {
        sendControl(peerHandle, ACK_PREFIX + messageId)
    }

    /** Payload is `COMPLETE:<hash>` or `MISSING:<hash>:<i,j,…>`. */
    fun sendChunkAck(payload: String, peerHandle: PeerHandle) {
        sendControl(peerHandle, CHUNK_ACK_PREFIX + payload)
    }

    /** Drops outgoing transfers older than the transfer timeout. */
    fun cleanupTimedOutChunks() {
        val cutoff = System.currentTimeMillis() - OUTGOING_TRANSFER_TIMEOUT_MS
        outgoingTransfers.entries.removeAll { it.value.createdAt < cutoff }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Receiving
    // ──────────────────────────────────────────────────────────────────────────

    private fun onMessage(session: DiscoverySession?, type: SessionType?, peerHandle: PeerHandle, message: ByteArray) {
        val text = if (message.isNotEmpty() && message[0] != '['.code.toByte()) String(message, Charsets.UTF_8) else ""

        when {
            text.startsWith(KEY_EXCHANGE_REQUEST_PREFIX) -> {
                session?.let { sendControl(it, peerHandle, KEY_EXCHANGE_RESPONSE_PREFIX + identityPayload()) }
                return
            }
            text.startsWith(KEY_EXCHANGE_RESPONSE_PREFIX) -> {
                onKeyExchangeResponse(peerHandle, text.removePrefix(KEY_EXCHANGE_RESPONSE_PREFIX))
                return
            }
            text.startsWith(IDENTITY_PREFIX) && session != null && type != null -> {
                val key = text.removePrefix(IDENTITY_PREFIX)
                if (key.length >= DralatoProtocol.MIN_PEER_PUBLIC_KEY_BASE64_LENGTH) {
                    addPeer(peerHandle, session, key, type)
                }
                return
            }
        }

        val peer = activePeers[peerHandle]
        val peerKey = peer?.devicePublicKey
        if (type == null || peerKey == null || peerHandle in invalidHandleDenyCache) {
            rejectInvalidPeer(peerHandle)
            return
        }
        unansweredPings.remove(peerKey)

        when {
            text.startsWith(DralatoProtocol.PING_PREFIX) -> {
                activePeers[peerHandle] = peer.copy(discoveredAt = System.currentTimeMillis())
                sendControl(peerHandle, DralatoProtocol.PONG_PREFIX + text.removePrefix(DralatoProtocol.PING_PREFIX))
            }
            text.startsWith(DralatoProtocol.PONG_PREFIX) || text.startsWith(DralatoProtocol.PONG_WITH_MESSAGE_PREFIX) -> {
                val token = text.substringAfter(':')
                val pending = pendingPings[token]
                if (pending != null && pending.publicKey == peerKey && pendingPings.remove(token, pending)) {
                    activePeers[peerHandle] = peer.copy(discoveredAt = System.currentTimeMillis())
                    pending.callback(peerHandle)
                }
            }
            text.startsWith(ACK_PREFIX) ->
                onAckReceived?.invoke(AckResult(text.removePrefix(ACK_PREFIX), peerKey, System.currentTimeMillis()))
            text.startsWith(CHUNK_ACK_PREFIX) -> onChunkAck(peerHandle, peerKey, text.removePrefix(CHUNK_ACK_PREFIX))
            else -> relayMessageHandler?.invoke(peerHandle, message)
        }
    }

    private fun onChunkAck(peerHandle: PeerHandle, peerKey: String, payload: String) {
        val parts = payload.split(":")
        if (parts.size < 2) return
        val hash = parts[1]
        val transfer = outgoingTransfers[hash]
        when (parts[0]) {
            "COMPLETE" -> {
                if (transfer != null) {
                    confirmedTransfers.add(hash)
                    transfer.targets.remove(peerKey)
                    if (transfer.targets.isEmpty()) outgoingTransfers.remove(hash)
                }
                onChunkDeliveryConfirmed?.invoke(hash, peerKey)
            }
            "MISSING" -> {
                if (transfer == null || parts.size < 3) return
                val session = activePeers[peerHandle]?.discoverySession ?: return
                parts[2].split(",").mapNotNull { it.trim().toIntOrNull() }
                    .filter { it in transfer.chunks.indices }
                    .forEach { index ->
                        val id = nextMessageId.getAndIncrement()
                        chunkMessageIds.add(id)
                        chunksSent.incrementAndGet()
                        session.sendMessage(peerHandle, id, transfer.chunks[index])
                    }
            }
        }
    }

    private fun rejectInvalidPeer(peerHandle: PeerHandle) {
        invalidHandleDenyCache.add(peerHandle)
        val now = System.currentTimeMillis()
        invalidPeerRejectionTimestamps.add(now)
        invalidPeerRejectionTimestamps.removeAll(InvalidPeerRejectionExpired(now, this))
        invalidPeersRejected.incrementAndGet()
        statsManager?.increment(StatKey.INVALID_PEERS_REJECTED)
        DebugLogger.w(TAG, "Rejected message from unknown peer handle $peerHandle")
        if (invalidPeerRejectionTimestamps.size >= INVALID_PEER_FLOOD_COUNT && !isSessionRestartInProgress) {
            DebugLogger.e(TAG, "Invalid peer flood (${invalidPeerRejectionTimestamps.size}) - restarting session")
            restartSession(InvalidPeerFloodRecovered(this), InvalidPeerFloodRecoveryFailed)
        }
    }

    private fun onSendOutcome(messageId: Int, succeeded: Boolean, type: SessionType) {
        if (chunkMessageIds.remove(messageId)) {
            if (succeeded) chunksSucceeded.incrementAndGet() else chunksFailed.incrementAndGet()
        }
        if (succeeded) return
        val now = System.currentTimeMillis()
        messageSendFailureTimestamps.add(now)
        messageSendFailureTimestamps.removeAll(MessageSendFailureExpired(now, this))
        if (messageSendFailureTimestamps.size >= MESSAGE_SEND_FAILURE_FLOOD_COUNT && !isSessionRestartInProgress) {
            DebugLogger.e(TAG, "Send failure flood (${messageSendFailureTimestamps.size}) - restarting session")
            if (type == SessionType.PUBLISH) {
                restartSession(PublishSendFailureRecovered(this), PublishSendFailureRecoveryFailed)
            } else {
                restartSession(SubscribeSendFailureRecovered(this), SubscribeSendFailureRecoveryFailed)
            }
        }
    }

    /** Callback of the mesh publish and subscribe sessions. */
    private inner class MeshSessionCallback(
        private val type: SessionType,
        private val onStarted: () -> Unit = {},
        private val onConfigFailed: () -> Unit = {
            restartSession(SubscribeConfigFailedSuccess, SubscribeConfigFailedError)
        }
    ) : DiscoverySessionCallback() {
        private var session: DiscoverySession? = null

        override fun onPublishStarted(session: PublishDiscoverySession) {
            this.session = session
            meshPublishSession = session
            onStarted()
        }

        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            this.session = session
            meshSubscribeSession = session
            onStarted()
        }

        override fun onSessionConfigFailed() {
            DebugLogger.e(TAG, "Mesh $type session config failed")
            if (type == SessionType.SUBSCRIBE) onConfigFailed()
        }

        override fun onSessionTerminated() {
            DebugLogger.w(TAG, "Mesh $type session terminated")
            if (type == SessionType.PUBLISH && meshPublishSession === session) meshPublishSession = null
            if (type == SessionType.SUBSCRIBE && meshSubscribeSession === session) meshSubscribeSession = null
        }

        override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>?) {
            val current = session ?: return
            val key = serviceSpecificInfo?.toString(Charsets.UTF_8) ?: return
            if (key.length < DralatoProtocol.MIN_PEER_PUBLIC_KEY_BASE64_LENGTH) return
            val ownKey = cryptographyManager.getPublicKeyString()
            if (key == ownKey) return
            addPeer(peerHandle, current, key, SessionType.SUBSCRIBE)
            // The publisher learns our handle only from our messages
            sendControl(current, peerHandle, IDENTITY_PREFIX + ownKey)
        }

        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            onMessage(session, type, peerHandle, message)
        }

        override fun onMessageSendSucceeded(messageId: Int) = onSendOutcome(messageId, true, type)

        override fun onMessageSendFailed(messageId: Int) = onSendOutcome(messageId, false, type)
    }

    /** Callback of the pairing publish and subscribe sessions. */
    private inner class PairingSessionCallback : DiscoverySessionCallback() {
        private var session: DiscoverySession? = null

        override fun onPublishStarted(session: PublishDiscoverySession) {
            this.session = session
            pairingPublishSession = session
        }

        override fun onSubscribeStarted(session: SubscribeDiscoverySession) {
            this.session = session
            pairingSubscribeSession = session
        }

        override fun onSessionConfigFailed() {
            DebugLogger.e(TAG, "Pairing session config failed")
        }

        override fun onServiceDiscovered(peerHandle: PeerHandle, serviceSpecificInfo: ByteArray?, matchFilter: List<ByteArray>?) {
            onPairingPeerDiscovered(peerHandle, serviceSpecificInfo, -1.0, session)
        }

        override fun onServiceDiscoveredWithinRange(
            peerHandle: PeerHandle,
            serviceSpecificInfo: ByteArray?,
            matchFilter: List<ByteArray>?,
            distanceMm: Int
        ) {
            val meters = distanceMm / 1000.0
            if (_rangingSupported.value && meters > DralatoProtocol.MAX_PAIRING_DISTANCE_METERS) return
            onPairingPeerDiscovered(peerHandle, serviceSpecificInfo, meters, session)
        }

        override fun onMessageReceived(peerHandle: PeerHandle, message: ByteArray) {
            onMessage(session, null, peerHandle, message)
        }
    }
}
