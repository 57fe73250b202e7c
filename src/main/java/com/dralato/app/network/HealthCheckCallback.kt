/*
 * Handles the result of a one-off test publish that serves as a WiFi Aware health check, and
 * reports healthy or unhealthy through the two supplied callbacks. A shared boolean reference lets
 * only the first callback to fire take effect. On success it scans the manager's active peers and
 * counts those older than five minutes. It stamps every peer with the current time and may post a
 * peer-discovery refresh to the manager's handler if the refresh cooldown has passed. It then
 * closes the test session and reports healthy.
 */
package com.dralato.app.network

import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PublishDiscoverySession

import com.dralato.app.util.DebugLogger

import kotlin.jvm.internal.Ref

class HealthCheckCallback(
    private val healthCheckCompleted: Ref.BooleanRef,
    private val manager: WiFiAwareManager,
    private val onHealthy: () -> Unit,
    private val onUnhealthy: () -> Unit,
) : DiscoverySessionCallback() {
    override fun onPublishStarted(testSession: PublishDiscoverySession) {
        // Once the check has been decided, any later callback returns here, so onHealthy or
        // onUnhealthy runs at most once for each flag.
        if (healthCheckCompleted.element) return
        // The flag is set before any further work, so a callback arriving during this method is
        // ignored.
        healthCheckCompleted.element = true
        DebugLogger.d("WiFiAwareManager", "Health check PASSED: Test session created successfully")

        val now = System.currentTimeMillis()
        // The count is taken before the loop, so the logged number still includes peers removed
        // while the loop runs.
        val count = manager.activePeers.size
        var staleHandleCount = 0
        // The loop iterates over a copy of the keys; a peer removed in the meantime reads back as
        // null and is skipped.
        manager.activePeers.keys.toList().forEach { peerHandle ->
            val peerInfo = manager.activePeers[peerHandle]
            if (peerInfo != null) {
                val ageMs = now - peerInfo.discoveredAt
                // Handles older than five minutes may be stale
                if (ageMs > 300000L) {
                    staleHandleCount++
                    val ageMinutes = ageMs / 60000
                    DebugLogger.w(
                        "WiFiAwareManager",
                        "Health check: PeerHandle $peerHandle is ${ageMinutes}min old (potentially stale)"
                    )
                    DebugLogger.w("WiFiAware", "Health check found stale handle: ${ageMinutes}min old")
                }
                // Every remaining peer has discoveredAt reset to now, so ages start over and the
                // next check flags only peers that have gone unseen again; the staleness of each
                // peer was counted before the reset.
                manager.activePeers[peerHandle] = peerInfo.copy(discoveredAt = now)
            }
        }
        // When there are no peers, nothing is logged and no refresh is considered.
        if (count > 0) {
            DebugLogger.d("WiFiAwareManager", "Health check: Refreshed lastSeen for $count peer(s)")
            DebugLogger.d("WiFiAware", "Health check: Refreshed $count peer(s) lastSeen")

            if (staleHandleCount > 0) {
                val timeSinceLastRefresh = now - manager.lastPeerRefreshTime
                // This callback reads lastPeerRefreshTime but never updates it.
                if (timeSinceLastRefresh >= manager.PEER_REFRESH_COOLDOWN_MS) {
                    DebugLogger.w(
                        "WiFiAwareManager",
                        "Health check: Found $staleHandleCount stale PeerHandle(s) - AUTO-TRIGGERING refreshPeerDiscovery()"
                    )
                    DebugLogger.w("WiFiAware", "Health check: $staleHandleCount stale handle(s) detected - refreshing")
                    // The refresh is posted to the handler rather than called directly from inside
                    // this session callback.
                    manager.handler.post { manager.refreshPeerDiscovery() }
                } else {
                    // The remainder is truncated to whole seconds; for example, a 60000 ms
                    // cooldown with 45500 ms elapsed is logged as 14s.
                    val remainingCooldown =
                        (manager.PEER_REFRESH_COOLDOWN_MS - timeSinceLastRefresh) / 1000
                    DebugLogger.w(
                        "WiFiAwareManager",
                        "Health check: Found $staleHandleCount stale PeerHandle(s) - refresh on cooldown (${remainingCooldown}s remaining)"
                    )
                    DebugLogger.w(
                        "WiFiAware",
                        "Health check: $staleHandleCount stale handle(s) - cooldown ${remainingCooldown}s"
                    )
                }
            }
        }

        // If close throws IllegalStateException, the exception is logged and ignored, so onHealthy
        // is still reached.
        try {
            testSession.close()
        } catch (e: IllegalStateException) {
            DebugLogger.w("WiFiAwareManager", "Test session cleanup: ${e.message} (benign)")
        }
        onHealthy()
    }

    override fun onSessionConfigFailed() {
        if (healthCheckCompleted.element) return
        healthCheckCompleted.element = true
        DebugLogger.w("WiFiAwareManager", "Health check FAILED: Test session config failed")
        onUnhealthy()
    }
}
