package com.dralato.app.network

import android.content.Context
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.PeerViolationEntity
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Peer Reputation & Violation Tracking System
 */
class PeerReputationManager(
    private val context: Context,
    private val repository: DralatoRepository
) {

    companion object {
        private const val CONTACT_WARN_POINTS = 10
        private const val CONTACT_THROTTLE_POINTS = 20
        private const val CONTACT_TEMPBAN_POINTS = 50
        private const val CONTACT_PERM_BAN_POINTS = 100
        private const val TEMP_BAN_DURATION_MS = 3_600_000L
        private const val TEMP_BAN_POINT_RESET = 49
        private const val MESSAGE_THROTTLE_MS = 60_000L
        private const val DECAY_POINTS_PER_TICK = 1
        private const val DECAY_INTERVAL_MS = 600_000L
    }

    private var statsManager: StatsManager? = null
    
    /**
     * SupervisorJob keeps one failed child, such as a throwing decay tick or a broadcast reset,
     * from cancelling the decay loop and other launched work.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // In-memory cache of violation records (loaded from DB on init)
    private val violationCache = LinkedHashMap<String, PeerViolationRecord>()
    private val cacheLock = Any()
    
    // Throttling: Track last message time per peer
    private val lastMessageTime = LinkedHashMap<String, Long>()

    // Reactive flag: true when any peer has accumulated violations.
    // Updated after loading and whenever recordViolation(), clearViolations() or clearAllViolations() is called.
    private val _hasActiveViolations = MutableStateFlow(false)
    val hasActiveViolations: StateFlow<Boolean> = _hasActiveViolations

    /**
     * Loading must finish before the flag is computed and decay starts; otherwise decay could tick
     * over an empty cache. These steps run in order within a single coroutine.
     */
    init {
        scope.launch {
            loadViolationsFromDatabase()
            updateHasActiveViolations()
            startDecayJob()
        }
    }

    fun setStatsManager(sm: StatsManager) {
        statsManager = sm
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Public API — Recording Violations
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Record a violation against a peer.
     *
     * Points accumulate. Penalty is re-evaluated after every new violation.
     * Contacts have doubled penalty thresholds (harder to ban a trusted peer).
     */
    suspend fun recordViolation(
        peerPublicKey: String,
        type: ViolationType,
        severity: ViolationSeverity,
        isContact: Boolean = false
    ) {
        val shortHash = getShortHash(peerPublicKey)
        var statsEvent: StatKey? = null

        // Reading, computing and writing the record happen under one lock, so two concurrent
        // violations for the same peer cannot both start from the same point total.
        val record = synchronized(cacheLock) {
            // A new record is put into the cache before the update, then replaced at the write
            // below. Its first and last violation times come from the current clock.
            val existing = violationCache[peerPublicKey] ?: PeerViolationRecord(
                peerPublicKey = peerPublicKey,
                violationPoints = 0,
                violationCount = 0,
                firstViolation = System.currentTimeMillis(),
                lastViolation = System.currentTimeMillis(),
                currentPenalty = PeerPenalty.None,
                isContact = isContact
            ).also { violationCache[peerPublicKey] = it }

            val newPoints = existing.violationPoints + severity.points
            val newCount  = existing.violationCount  + 1
            // The penalty always follows the new point total. It can fall as well as rise if
            // isContact differs from the previous call, because thresholds double for contacts.
            val newPenalty = calculatePenalty(newPoints, isContact)

            val updated = existing.copy(
                violationPoints = newPoints,
                violationCount = newCount,
                lastViolation = System.currentTimeMillis(),
                currentPenalty = newPenalty,
                isContact = isContact
            )
            violationCache[peerPublicKey] = updated

            logViolation(shortHash, type, severity, newPoints, newPenalty, existing.currentPenalty)

            // Capture stat event while still inside the lock so we read the
            // penalty before/after comparison atomically.
            if (newPenalty is PeerPenalty.Banned &&
                existing.currentPenalty !is PeerPenalty.Banned) {
                statsEvent = StatKey.INVALID_PEERS_REJECTED
            }

            updated
        }

        // The stat increment, database write and flag update run outside the lock, so the
        // suspending database call never holds cacheLock.
        statsEvent?.let { statsManager?.increment(it) }
        updateDatabase(record)
        updateHasActiveViolations()
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Public API — Message Filter
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Check if we should accept a message from this peer.
     *
     * Returns false only for: TempBanned (within window), Banned (permanent), Throttled (interval).
     * Returns true for: None, Warned (logged but not blocked).
     */
    suspend fun shouldAcceptMessage(peerPublicKey: String, isContact: Boolean): Boolean {
        // The copy only sets isContact on a local value. The cached record's contact flag is not
        // changed here, and penalty evaluation below uses the cached penalty.
        val record = synchronized(cacheLock) {
            // Local copy carrying the current contact status
            violationCache[peerPublicKey]?.copy(isContact = isContact)
        } ?: return true

        return when (val penalty = record.currentPenalty) {
            is PeerPenalty.None    -> true
            is PeerPenalty.Warned  -> true
            is PeerPenalty.Throttled -> checkThrottle(peerPublicKey, penalty.until)
            is PeerPenalty.TempBanned -> checkTempBan(peerPublicKey, penalty.until)
            is PeerPenalty.Banned  -> false
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Penalty calculation
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Calculate the appropriate penalty given a violation point total.
     * Contacts have doubled thresholds so they take 2× as many violations to reach the same tier.
     */
    private fun calculatePenalty(points: Int, isContact: Boolean): PeerPenalty {
        // The multiplier is applied to whole-number constants, so toInt() is exact: 10/20/50/100
        // become 20/40/100/200 for contacts.
        val multiplier  = if (isContact) 2.0 else 1.0
        val warnThresh  = (CONTACT_WARN_POINTS       * multiplier).toInt()
        val throttleThresh = (CONTACT_THROTTLE_POINTS * multiplier).toInt()
        val tempThresh  = (CONTACT_TEMPBAN_POINTS    * multiplier).toInt()
        val permThresh  = (CONTACT_PERM_BAN_POINTS   * multiplier).toInt()
        
        val now = System.currentTimeMillis()
        
        // Thresholds are checked from highest down so the first match is the strongest tier.
        // Example for a non-contact at 55 points: not >= 100, but >= 50, so TempBanned for one
        // hour. A contact at 55 gets Throttled, since its thresholds are 20/40/100/200.
        return when {
            points >= permThresh     -> PeerPenalty.Banned
            points >= tempThresh     -> PeerPenalty.TempBanned(now + TEMP_BAN_DURATION_MS)
            // Throttled and Warned reuse TEMP_BAN_DURATION_MS, so both tiers carry an expiry one
            // hour from the violation that set them.
            points >= throttleThresh -> PeerPenalty.Throttled(now + TEMP_BAN_DURATION_MS)
            points >= warnThresh     -> PeerPenalty.Warned(now + TEMP_BAN_DURATION_MS)
            else                     -> PeerPenalty.None
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Penalty enforcement helpers
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Enforce a TempBan.
     *
     * Once the ban's `until` timestamp has passed, the record is reset to
     * TEMP_BAN_POINT_RESET points and its penalty recalculated.
     *
     * Returns true  → ban has expired; peer is allowed to proceed.
     * Returns false → ban is still active; caller must drop the message.
     */
    private suspend fun checkTempBan(peerPublicKey: String, until: Long): Boolean {
        val now = System.currentTimeMillis()
        if (now <= until) {
            val remainingSeconds = (until - now) / 1000
            DebugLogger.d("PeerReputation", "Peer ...${getShortHash(peerPublicKey)} temp banned (${remainingSeconds}s remaining)")
            return false  // ban still active — drop message
        }

        // Ban has expired — reset the record back to a safe state.
        val updated = synchronized(cacheLock) {
            val record = violationCache[peerPublicKey] ?: return true
            val current = record.currentPenalty
            if (current !is PeerPenalty.TempBanned || now <= current.until) return true
            // After reset the peer sits at 49 points, one below the non-contact temp-ban threshold of
            // 50, so it re-evaluates to Throttled. Any new violation of at least one point bans it
            // again.
            val resetPenalty = calculatePenalty(TEMP_BAN_POINT_RESET, record.isContact)
            record.copy(
                violationPoints = TEMP_BAN_POINT_RESET,
                currentPenalty  = resetPenalty
            ).also { violationCache[peerPublicKey] = it }
        }
        updateDatabase(updated)
        DebugLogger.i("PeerReputation", "Peer ...${getShortHash(peerPublicKey)} temp ban expired, points reset to $TEMP_BAN_POINT_RESET")
        return true  // ban expired — allow message
    }

    /**
     * Enforce throttle interval.
     * Returns true if the minimum message interval has elapsed; updates the timer.
     * Returns false (message should be dropped) if called too soon.
     */
    private suspend fun checkThrottle(peerPublicKey: String, until: Long): Boolean {
        val now = System.currentTimeMillis()
        // While the throttle window lasts, at most one message per MESSAGE_THROTTLE_MS (60 s) is
        // accepted. A peer with no recorded time counts from 0, so its first message always
        // passes.
        if (now <= until) {
            val elapsed = synchronized(cacheLock) {
                val lastMsg = lastMessageTime[peerPublicKey] ?: 0L
                (now - lastMsg).also { if (it >= MESSAGE_THROTTLE_MS) lastMessageTime[peerPublicKey] = now }
            }
            if (elapsed >= MESSAGE_THROTTLE_MS) {
                return true
            }
            DebugLogger.d("PeerReputation", "Peer ...${getShortHash(peerPublicKey)} throttled (${elapsed}ms < ${MESSAGE_THROTTLE_MS}ms)")
            return false
        }

        // Throttle expired — clear penalty
        val updated = synchronized(cacheLock) {
            val record = violationCache[peerPublicKey] ?: return true
            val current = record.currentPenalty
            if (current !is PeerPenalty.Throttled || now <= current.until) return true
            // Once the penalty is None, the record no longer reaches checkThrottle. lastMessageTime
            // for this peer stays until a clear.
            record.copy(currentPenalty = PeerPenalty.None).also { violationCache[peerPublicKey] = it }
        }
        updateDatabase(updated)
        DebugLogger.i("PeerReputation", "Peer ...${getShortHash(peerPublicKey)} throttle expired")
        return true
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Decay job
    // ──────────────────────────────────────────────────────────────────────────

    /** Run decayViolationPoints() every DECAY_INTERVAL_MS while the scope is active. */
    private fun startDecayJob() {
        scope.launch {
            // The loop ends only when the scope is cancelled. The first decay happens one full
            // interval after startup, not immediately.
            while (isActive) {
                delay(DECAY_INTERVAL_MS)
                decayViolationPoints()
            }
        }
    }

    /**
     * Decay violation points on every decay tick (DECAY_INTERVAL_MS, 10 min).
     *
     * Rate: DECAY_POINTS_PER_TICK points per tick for random peers.
     * Contacts decay 2× faster than random peers.
     * When a peer reaches 0 points its reputation is fully cleared.
     */
    private suspend fun decayViolationPoints() {
        // Build changed records list synchronously (only lock for mutation),
        // then write all changed records to DB in one pass afterwards.
        val changed = mutableListOf<PeerViolationRecord>()

        synchronized(cacheLock) {
            for (record in violationCache.values) {
                // Records at zero points are skipped but kept in the cache. They still count
                // toward hasActiveViolations and getMetrics while violationCount is above zero.
                if (record.violationPoints <= 0) continue

                // Contacts decay 2× faster — trust is rebuilt more quickly
                val decayThisTick = if (record.isContact) DECAY_POINTS_PER_TICK * 2 else DECAY_POINTS_PER_TICK
                // A contact loses 2 points per 10-minute tick, a random peer 1. Example: a random
                // peer at 50 points needs 50 ticks, about 8 h 20 min, to reach 0. A contact at 100
                // points needs 50 ticks too.
                val newPoints = (record.violationPoints - decayThisTick).coerceAtLeast(0)

                // This check only matters if the point total cannot drop. With positive decay and
                // points above zero, newPoints is always lower.
                if (newPoints == record.violationPoints) continue  // nothing changed

                // Decay applies a recomputed penalty only when its tier is lower than the current
                // one, so the current expiry is kept and an expired penalty is not imposed again.
                val newPenalty = calculatePenalty(newPoints, record.isContact)
                    .let { if (penaltyRank(it) >= penaltyRank(record.currentPenalty)) record.currentPenalty else it }
                val previousPenalty = record.currentPenalty

                val updated = record.copy(
                    violationPoints = newPoints,
                    currentPenalty  = newPenalty
                )
                violationCache[record.peerPublicKey] = updated
                changed.add(updated)

                if (newPoints == 0) {
                    DebugLogger.i("PeerReputation", "Peer ...${getShortHash(record.peerPublicKey)} reputation cleared (good behavior)")
                } else if (newPenalty != previousPenalty) {
                    DebugLogger.i(
                        "PeerReputation",
                        "Peer ...${getShortHash(record.peerPublicKey)} penalty decayed: " +
                        "${previousPenalty::class.simpleName} → ${newPenalty::class.simpleName} " +
                        "($newPoints pts)"
                    )
                }
            }
        }

        // Write all changed records to DB outside the lock
        for (record in changed) {
            updateDatabase(record)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Startup
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * On startup: load persisted records and reset any TempBan whose `until` has already passed.
     */
    private suspend fun loadViolationsFromDatabase() {
        try {
            val records = repository.getAllPeerViolations()
            val now = System.currentTimeMillis()
            var tempBanResets = 0

            synchronized(cacheLock) {
                for (r in records) {
                    // An unknown stored type becomes None. Missing expiries for timed penalties
                    // fall back to now, which makes those penalties expire at once.
                    val penalty = parsePenalty(r.penaltyType, r.penaltyExpiry)

                    // If a TempBan has expired on startup (e.g. app was closed for hours),
                    // resolve it immediately before seeding the cache.
                    if (penalty is PeerPenalty.TempBanned && now > penalty.until) {
                        // Contact status is not stored, so the reset uses non-contact thresholds.
                        // 49 points then gives Throttled, not the Warned a contact would get.
                        val resetPenalty = calculatePenalty(TEMP_BAN_POINT_RESET, false) // safe: no contact data at startup
                        DebugLogger.i("PeerReputation", "Expired stale TempBan for ...${getShortHash(r.peerPublicKey)} on load (was banned until ${penalty.until}, resetting to ${TEMP_BAN_POINT_RESET} pts)")
                        tempBanResets++
                        violationCache[r.peerPublicKey] = PeerViolationRecord(
                            peerPublicKey  = r.peerPublicKey,
                            violationPoints = TEMP_BAN_POINT_RESET,
                            violationCount = r.violationCount,
                            firstViolation = r.firstViolation,
                            lastViolation  = r.lastViolation,
                            currentPenalty = resetPenalty,
                            isContact      = false
                        )
                        continue
                    }

                    violationCache[r.peerPublicKey] = PeerViolationRecord(
                        peerPublicKey  = r.peerPublicKey,
                        violationPoints = r.violationPoints,
                        violationCount = r.violationCount,
                        firstViolation = r.firstViolation,
                        lastViolation  = r.lastViolation,
                        currentPenalty = penalty,
                        isContact      = false  // contact status is not persisted
                    )
                }
            }
            val resetMsg = if (tempBanResets > 0) " ($tempBanResets expired TempBan(s) cleared)" else ""
            DebugLogger.i("PeerReputation", "Loaded ${records.size} violation records from database$resetMsg")

            // ── Startup visibility: report peers with active penalties ──────
            // Log every peer that still carries a penalty.
            synchronized(cacheLock) {
                val activePenalties = violationCache.values.filter {
                    it.currentPenalty !is PeerPenalty.None
                }
                for (r in activePenalties) {
                    val label = when (val p = r.currentPenalty) {
                        is PeerPenalty.Warned    -> "WARNED (expires in ${(p.until - now) / 1000}s)"
                        is PeerPenalty.Throttled -> "THROTTLED (expires in ${(p.until - now) / 1000}s)"
                        is PeerPenalty.TempBanned-> "TEMP_BANNED (expires in ${(p.until - now) / 1000}s)"
                        is PeerPenalty.Banned    -> "PERMANENTLY_BANNED"
                        else -> "NONE"
                    }
                    DebugLogger.w("PeerReputation", "Active penalty on startup: ...${getShortHash(r.peerPublicKey)} → $label (${r.violationPoints} pts, ${r.violationCount} violations)")
                }
            }
        } catch (e: Exception) {
            DebugLogger.e("PeerReputation", "Failed to load violations from database", e)
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Logging helpers
    // ──────────────────────────────────────────────────────────────────────────

    private fun logViolation(
        peerHash: String,
        type: ViolationType,
        severity: ViolationSeverity,
        totalPoints: Int,
        newPenalty: PeerPenalty,
        previousPenalty: PeerPenalty
    ) {
        val severityName = when (severity) {
            ViolationSeverity.MINOR    -> "MINOR"
            ViolationSeverity.MODERATE -> "MODERATE"
            ViolationSeverity.SEVERE   -> "SEVERE"
            ViolationSeverity.CRITICAL -> "CRITICAL"
        }
        DebugLogger.w("PeerReputation", "VIOLATION from ...$peerHash: ${type.name} ($severityName +${severity.points} pts) → Total: $totalPoints pts")
        if (newPenalty != previousPenalty) {
            val penaltyName = when (newPenalty) {
                is PeerPenalty.None      -> "NONE"
                is PeerPenalty.Warned    -> "WARNED"
                is PeerPenalty.Throttled -> "THROTTLED"
                is PeerPenalty.TempBanned -> "TEMP_BANNED"
                is PeerPenalty.Banned    -> "PERMANENTLY_BANNED"
            }
            DebugLogger.w("PeerReputation", "Peer ...$peerHash penalty escalated: ${previousPenalty::class.simpleName} → $penaltyName")
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Database helpers
    // ──────────────────────────────────────────────────────────────────────────

    /** Map a stored penalty type and expiry back to a PeerPenalty; unknown types become None. */
    private fun parsePenalty(type: String, expiry: Long?): PeerPenalty {
        return when (type) {
            "WARNED"      -> PeerPenalty.Warned(expiry ?: System.currentTimeMillis())
            "TEMP_BANNED" -> PeerPenalty.TempBanned(expiry ?: System.currentTimeMillis())
            "NONE"        -> PeerPenalty.None
            "THROTTLED"   -> PeerPenalty.Throttled(expiry ?: System.currentTimeMillis())
            "BANNED"      -> PeerPenalty.Banned
            else          -> PeerPenalty.None
        }
    }

    /** Map a PeerPenalty to its stored type name and expiry. */
    private fun serializePenalty(penalty: PeerPenalty): Pair<String, Long?> {
        return when (penalty) {
            is PeerPenalty.None       -> Pair("NONE", null)
            is PeerPenalty.Warned     -> Pair("WARNED", penalty.until)
            is PeerPenalty.Throttled  -> Pair("THROTTLED", penalty.until)
            is PeerPenalty.TempBanned -> Pair("TEMP_BANNED", penalty.until)
            is PeerPenalty.Banned     -> Pair("BANNED", null)
        }
    }

    private suspend fun updateDatabase(record: PeerViolationRecord) {
        try {
            // Contact status is not part of the stored entity, so it is lost on every reload.
            val (type, expiry) = serializePenalty(record.currentPenalty)
            repository.upsertPeerViolation(PeerViolationEntity(
                peerPublicKey  = record.peerPublicKey,
                violationPoints = record.violationPoints,
                violationCount = record.violationCount,
                firstViolation = record.firstViolation,
                lastViolation  = record.lastViolation,
                penaltyType    = type,
                penaltyExpiry  = expiry
            ))
        } catch (e: Exception) {
            DebugLogger.e("PeerReputation", "Failed to update database", e)
        }
    }

    /**
     * Recompute and emit the hasActiveViolations flag.
     */
    private fun updateHasActiveViolations() {
        // The flag tracks violationCount, not points or penalty, so it stays true after decay
        // brings a peer to zero. Only a clear removes the peer.
        val hasActive = synchronized(cacheLock) { violationCache.values.any { it.violationCount > 0 } }
        _hasActiveViolations.value = hasActive
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Clear / query helpers
    // ──────────────────────────────────────────────────────────────────────────

    /** Clear all violations for a specific peer. */
    suspend fun clearViolations(peerPublicKey: String) {
        // The cache and throttle timestamps are removed together under the lock before the
        // database delete. A concurrent recordViolation after this point starts a new record.
        synchronized(cacheLock) {
            violationCache.remove(peerPublicKey)
            lastMessageTime.remove(peerPublicKey)
        }
        repository.deletePeerViolation(peerPublicKey)
        updateHasActiveViolations()
        DebugLogger.w("PeerReputation", "Violations cleared for ...${getShortHash(peerPublicKey)}")
    }

    /** Clear the entire reputation table. Resets all peers to clean state. */
    suspend fun clearAllViolations() {
        synchronized(cacheLock) {
            violationCache.clear()
            lastMessageTime.clear()
        }
        repository.deleteAllPeerViolations()
        updateHasActiveViolations()
        DebugLogger.w("PeerReputation", "All violation records cleared")
    }

    /** Return a snapshot of all in-memory violation records, highest points first. */
    suspend fun getAllViolationRecords(): List<PeerViolationRecord> {
        // The result is a new sorted list. The records are immutable copies held by the cache, so
        // callers cannot change the cache through it.
        return synchronized(cacheLock) { violationCache.values.sortedByDescending { it.violationPoints }.toList() }
    }

    /**
     * Get aggregate metrics for diagnostics.
     */
    suspend fun getMetrics(): ViolationMetrics {
        return synchronized(cacheLock) {
            val all = violationCache.values
            ViolationMetrics(
                totalViolations   = all.sumOf { it.violationCount },
                uniqueViolators   = all.size,
                currentlyWarned   = all.count { it.currentPenalty is PeerPenalty.Warned },
                currentlyThrottled = all.count { it.currentPenalty is PeerPenalty.Throttled },
                currentlyTempBanned = all.count { it.currentPenalty is PeerPenalty.TempBanned },
                permanentlyBanned = all.count { it.currentPenalty is PeerPenalty.Banned },
                contactViolations = all.count { it.isContact && it.violationCount > 0 }
            )
        }
    }

    /** Get the current active penalty for a peer. */
    suspend fun getPeerPenalty(peerPublicKey: String): PeerPenalty {
        return synchronized(cacheLock) { violationCache[peerPublicKey]?.currentPenalty ?: PeerPenalty.None }
    }

    /** Current violation points of a peer, or 0 if it has no record. */
    fun getViolationPoints(peerPublicKey: String): Int {
        return synchronized(cacheLock) { violationCache[peerPublicKey]?.violationPoints ?: 0 }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Utility
    // ──────────────────────────────────────────────────────────────────────────

    private fun getShortHash(publicKey: String): String = DralatoProtocol.getShortHash(publicKey)

    private fun penaltyRank(p: PeerPenalty): Int = when (p) {
        is PeerPenalty.None       -> 0
        is PeerPenalty.Warned     -> 1
        is PeerPenalty.Throttled  -> 2
        is PeerPenalty.TempBanned -> 3
        is PeerPenalty.Banned     -> 4
    }
    
    // ──────────────────────────────────────────────────────────────────────────
    // Broadcast and connection target filter
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Check if a peer is eligible for broadcast or connection.
     *
     * Allows:
     * - Peers with no violations
     * - Peers with warnings (WARNED or THROTTLED)
     *
     * Excludes:
     * - Peers under TEMP_BAN (return false, retry later)
     * - Peers with PERMANENT_BAN (return false, indefinite)
     */
    fun isBroadcastTarget(peerPublicKey: String): Boolean {
        val record = synchronized(cacheLock) { violationCache[peerPublicKey] } ?: return true
        return when (val penalty = record.currentPenalty) {
            is PeerPenalty.None       -> true
            is PeerPenalty.Warned     -> true   // warn but allow
            is PeerPenalty.Throttled  -> true   // allow but throttled
            is PeerPenalty.TempBanned -> {
                val now = System.currentTimeMillis()
                // An expired temp ban is reported as allowed at once, but the cache is reset later
                // in a launched coroutine. Until that runs, other checks still see TempBanned.
                if (now > penalty.until) {
                    // Ban expired — update cache and allow, consistent with checkTempBan()
                    DebugLogger.i("PeerReputation", "Peer ...${getShortHash(peerPublicKey)} temp ban expired during broadcast check (${(now - penalty.until) / 1000}s ago) — allowing")
                    scope.launch {
                        // The record is re-read and the type checked again, because between the
                        // check and this coroutine a decay tick or new violation may have replaced
                        // it.
                        // The read, check and write share one lock, so a change made in between
                        // cannot be overwritten by this reset.
                        val reset = synchronized(cacheLock) {
                            val r = violationCache[peerPublicKey] ?: return@launch
                            val p = r.currentPenalty
                            if (p is PeerPenalty.TempBanned && System.currentTimeMillis() > p.until) {
                                r.copy(
                                    violationPoints = TEMP_BAN_POINT_RESET,
                                    currentPenalty  = calculatePenalty(TEMP_BAN_POINT_RESET, r.isContact)
                                ).also { violationCache[peerPublicKey] = it }
                            } else null
                        } ?: return@launch
                        updateDatabase(reset)
                    }
                    true
                } else {
                    val remaining = (penalty.until - now) / 1000
                    DebugLogger.d("PeerReputation", "Peer ...${getShortHash(peerPublicKey)} temp banned from broadcast (${remaining}s remaining)")
                    false
                }
            }
            is PeerPenalty.Banned     -> {
                DebugLogger.w("PeerReputation", "Peer ...${getShortHash(peerPublicKey)} permanently banned from broadcast")
                false
            }
        }
    }

    /**
     * Check if a peer is currently restricted.
     */
    suspend fun isPeerBanned(peerPublicKey: String): Boolean {
        val record = synchronized(cacheLock) { violationCache[peerPublicKey] } ?: return false
        // Only the cached penalty type is checked, not its expiry, so an expired TempBanned still
        // counts as banned until some check resets it.
        return record.currentPenalty is PeerPenalty.TempBanned ||
               record.currentPenalty is PeerPenalty.Banned
    }
}
