/*
 * Sends a message to nearby Wi-Fi Aware peers after deciding which peers may receive it. transmit
 * reads the stored send mode and builds an exclusion set from it. It filters the active peers
 * against that set and pings the rest in parallel through pingPeersInParallel. It then passes the
 * JSON-encoded message to broadcastMessage, together with a peer set built from the exclusions and
 * the peers that did not answer. When no ping is answered, it may ask for a peer discovery
 * refresh, rate-limited by a shared volatile timestamp.
 */
package com.dralato.app.messaging

import android.content.Context
import android.content.Intent
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.service.RelayForegroundService
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume

class MessageTransmitter(
    private val context: Context,
    private val wifiAwareManager: WiFiAwareManager
) {
    // Emergency peer refresh tracking
    @Volatile
    private var lastEmergencyPeerRefreshTime = 0L
    /**
     * Because the timestamp starts at 0L, the first stale-peer failure refreshes at once. After
     * that, refreshes need at least 30000 ms between them: a failure 20000 ms after the last
     * refresh is skipped, and one at 30000 ms goes through.
     */
    private val EMERGENCY_PEER_REFRESH_COOLDOWN_MS = 30_000L // 30 seconds

    /**
     * Ghost peers are dropped first. Each remaining key gets its own async child, which suspends
     * until the sendPingAndWait callback fires; a non-null handle maps back to that key. The
     * result holds only the keys that answered, and an empty input gives an empty set.
     */
    private suspend fun pingPeersInParallel(peerPublicKeys: Set<String>): Set<String> = withContext(Dispatchers.IO) {
        // Filter out ghost peers before pinging
        val healthyPeers = peerPublicKeys.filter { !wifiAwareManager.isGhostPeer(it) }
        val ghostCount = peerPublicKeys.size - healthyPeers.size
        if (ghostCount > 0) {
            DebugLogger.d("MessageTransmitter", "Skipping $ghostCount ghost peer(s)")
        }

        healthyPeers.map { peerPublicKey ->
            async {
                suspendCancellableCoroutine<String?> { continuation ->
                    wifiAwareManager.sendPingAndWait(peerPublicKey) { peerHandle ->
                        continuation.resume(if (peerHandle != null) peerPublicKey else null)
                    }
                }
            }
        }.awaitAll().filterNotNull().toSet()
    }
    /**
     * This only checks that the manager currently knows a peer for the key; no ping is sent here.
     */
    fun isRecipientOnline(recipientPublicKey: String): Boolean {
        val peer = wifiAwareManager.getPeerByPublicKey(recipientPublicKey)
        return peer != null
    }

    /**
     * Returns the peers broadcastMessage reports as successful. Every failure path, including any
     * exception other than cancellation, returns an empty list and does not throw.
     */
    suspend fun transmit(message: DralatoMessage, alreadySentPeers: Set<String> = emptySet(), recipientOnly: Boolean = false): Collection<String> = withContext(Dispatchers.IO) {
        try {
            val userPrefs = UserPreferences(context)
            val sendMode = userPrefs.getSendMode()
            val excludeFromBroadcast = mutableSetOf<String>()
            // In direct_only, the method returns nothing when the recipient is unknown; otherwise
            // it excludes every other active peer. In mesh_only, only the recipient is excluded.
            // Any other stored value adds no exclusions beyond alreadySentPeers.
            when (sendMode) {
                "direct_only" -> {
                    val recipientOnline = isRecipientOnline(message.recipientPublicKey)
                    if (!recipientOnline) {
                        DebugLogger.d("Outbox", "DIRECT_ONLY: Recipient offline - skipping")
                        return@withContext emptyList()
                    }
                    val allPeers = wifiAwareManager.getAllActivePeerPublicKeys(); excludeFromBroadcast.addAll(allPeers.filter { it != message.recipientPublicKey })
                }
                "mesh_only" -> {
                    DebugLogger.d("Outbox", "MESH_ONLY: Excluding recipient")
                    excludeFromBroadcast.add(message.recipientPublicKey)
                }
                else -> {}
            }
            excludeFromBroadcast.addAll(alreadySentPeers)

            // Diagnostic logging for peer exclusion
            if (alreadySentPeers.isNotEmpty()) {
                DebugLogger.d("Outbox", "Excluding ${alreadySentPeers.size} peer(s) with prior ACK")
            }

            val availablePeers = wifiAwareManager.getAllActivePeerPublicKeys()
                .filter { peerPk ->
                    // Skip excluded peers, matched by the full key or by its 58..66 segment
                    if (excludeFromBroadcast.contains(peerPk)) return@filter false
                    // A key of at least 66 characters is also excluded when its eight characters
                    // at indexes 58 through 65 appear in the exclusion set. This lets a short
                    // entry match a full key.
                    if (peerPk.length >= 66 && excludeFromBroadcast.contains(peerPk.substring(58, 66))) return@filter false
                    true
                }.let { if (recipientOnly) it.filter { peerPk -> peerPk == message.recipientPublicKey } else it }.toSet()

            // With recipientOnly, the list has been narrowed to the recipient alone, so it is
            // empty when the recipient is inactive or excluded.
            if (availablePeers.isEmpty()) {
                if (recipientOnly) {
                    DebugLogger.d("Outbox", "Relay threshold met - recipient not online, waiting")
                } else {
                    DebugLogger.d("Outbox", "No peers to PING")
                }
                return@withContext emptyList()
            }
            DebugLogger.d("Outbox", "PING-> ${availablePeers.size} peers")
            val responsivePeers = pingPeersInParallel(availablePeers)
            if (responsivePeers.isNotEmpty()) {
                // Integer division truncates the rate: 2 of 3 peers responding logs 66%.
                val successRate = (responsivePeers.size * 100 / availablePeers.size)
                DebugLogger.i("Outbox", "PING OK: ${responsivePeers.size}/${availablePeers.size} alive (${successRate}%)")
            } else {
                // Log when all PINGs fail
                DebugLogger.w("Outbox", "PING failed: 0/${availablePeers.size} responded")

                // Detect stale peers and trigger emergency refresh
                val stalePeers = wifiAwareManager.logPeerHandleStalenessReport("PING Failure")
                // A refresh happens only when the staleness report counts at least one stale peer
                // and the cooldown has passed. Either way, this branch returns an empty list.
                if (stalePeers > 0) {
                    val now = System.currentTimeMillis()
                    val timeSinceLastRefresh = now - lastEmergencyPeerRefreshTime

                    if (timeSinceLastRefresh >= EMERGENCY_PEER_REFRESH_COOLDOWN_MS) {
                        DebugLogger.w("Outbox", "Stale peers ($stalePeers) - refreshing NOW")
                        lastEmergencyPeerRefreshTime = now
                        wifiAwareManager.refreshPeerDiscovery()
                    }
                }

                return@withContext emptyList()
            }
            // peersToSend is the exclusion set plus every active peer that did not answer the
            // PING (or was never pinged: excluded by short hash, or not the recipient in
            // recipient-only mode), and is passed to broadcastMessage; in direct_only that set
            // holds every active peer except the recipient.
            val peersToSend = (excludeFromBroadcast + (wifiAwareManager.getAllActivePeerPublicKeys() - responsivePeers))
            // The message is converted to its DTO and sent as UTF-8 JSON bytes.
            val messageDto = DralatoMessageDto.fromDralatoMessage(message)
            val jsonString = Json.encodeToString(DralatoMessageDto.serializer(), messageDto)
            val jsonBytes = jsonString.toByteArray(Charsets.UTF_8)
            val successfulPeers = wifiAwareManager.broadcastMessage(jsonBytes, peersToSend)
            if (successfulPeers.isNotEmpty()) {
                // A failure to start the service is only logged, and the peers already sent to are
                // still returned.
                try {
                    val intent = Intent(context, RelayForegroundService::class.java)
                    intent.action = "com.dralato.app.service.MESSAGE_ACTIVITY"
                    context.startService(intent)
                } catch (e: Exception) {
                    DebugLogger.e("MessageTransmitter", "Failed to notify message activity", e)
                }
            }
            return@withContext successfulPeers
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still cancels, rather than the
            // generic catch below turning it into an empty result.
            throw e
        } catch (e: Exception) {
            DebugLogger.e("MessageTransmitter", "Exception during transmit", e)
            return@withContext emptyList()
        }
    }
}
