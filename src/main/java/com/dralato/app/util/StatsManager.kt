package com.dralato.app.util

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlin.math.min

/**
 * Persisted gamification counters for the Achievements journey.
 *
 * All values survive app restarts via SharedPreferences. Achievement awards are
 * checked inline via [achievementManager] after each counter mutation.
 *
 * Time-tracking methods ([onAppOpen], [onAppStop]) accumulate:
 * - install date → [StatKey.INSTALL_EPOCH_DAY]
 * - current streak → [StatKey.CURRENT_STREAK_DAYS] + [StatKey.LONGEST_ACTIVE_STREAK_DAYS]
 * - session length → [StatKey.TOTAL_SESSION_SECONDS]
 */
class StatsManager(
    private val context: Context,
    private val achievementManager: AchievementManager,
) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val _stats = MutableStateFlow<Map<StatKey, Long>>(emptyMap())
    val stats: StateFlow<Map<StatKey, Long>> = _stats.asStateFlow()

    /** String-valued stats. */
    private val _stringStats = MutableStateFlow<Map<StatKey, String>>(emptyMap())
    val stringStats: StateFlow<Map<StatKey, String>> = _stringStats.asStateFlow()

    // Tracks the in-memory start time for session duration calculation.
    private var sessionStartElapsed = 0L

    init {
        loadFromDisk()
    }

    // ── Read ──────────────────────────────────────────────────────────────────

    fun get(key: StatKey): Long = _stats.value[key] ?: 0L
    fun getString(key: StatKey): String? = _stringStats.value[key]

    // ── Write ─────────────────────────────────────────────────────────────────

    @Synchronized
    fun increment(key: StatKey, delta: Long = 1L) {
        // Read before writing so the relay-uptime case can compare hour buckets across the change.
        val currentBefore = get(key)
        set(key, currentBefore + delta)

        // Mesh Score: award rank points as a side-effect of the events that
        // drive the growth achievements.
        val scoreDelta = when (key) {
            StatKey.MESSAGES_SENT -> delta
            StatKey.MESSAGES_RELAYED -> delta * 3L
            StatKey.UNIQUE_PEERS_EVER -> delta * 15L
            // Points follow whole-hour boundaries crossed, not the raw delta. Example: 3 500 s
            // plus 200 s goes from bucket 0 to bucket 1 and awards 1 point; 200 s plus 200 s
            // awards 0.
            StatKey.TOTAL_RELAY_UPTIME_SECONDS -> {
                // Award 1 pt per full *hour* relayed (converted from seconds).
                (((currentBefore + delta) / 3600L) - (currentBefore / 3600L)).coerceAtLeast(0L)
            }
            else -> 0L
        }
        // A negative delta never deducts score; only positive amounts are awarded.
        if (scoreDelta > 0) awardMeshScore(scoreDelta)
    }

    @Synchronized
    fun set(key: StatKey, value: Long) {
        // A new map is assigned rather than mutating the old one so StateFlow sees a different
        // value and emits it.
        val updated = _stats.value.toMutableMap()
        updated[key] = value
        _stats.value = updated
        saveToDisk()
        // May recurse into set or setMax for derived keys (MESSAGES_SENT stamps the last-message
        // day, MESSAGES_SENT_TODAY updates the daily record); @Synchronized is reentrant so this
        // does not deadlock.
        checkAchievements(key, value)
    }

    /** Only updates [key] if [value] is greater than the current stored value. */
    @Synchronized
    fun setMax(key: StatKey, value: Long) {
        if (value > get(key)) set(key, value)
    }

    /** Only updates [key] if [value] is less than the current stored value (or unset). */
    @Synchronized
    fun setMin(key: StatKey, value: Long) {
        // A missing key counts as unset rather than 0, so the first recorded value is always
        // stored even when larger than zero.
        val current = _stats.value[key]
        if (current == null || value < current) set(key, value)
    }

    @Synchronized
    fun setString(key: StatKey, value: String) {
        val updated = _stringStats.value.toMutableMap()
        updated[key] = value
        _stringStats.value = updated
        saveToDisk()
    }

    // ── Session / streak tracking ─────────────────────────────────────────────

    /**
     * Call when the app comes to the foreground.
     *
     * All streak and relative-time maths uses the wall clock. The wall clock can be
     * manipulated (manual time changes, timezone shifts), so a second signal
     * guards every change: [SystemClock.elapsedRealtime], which is monotonic
     * across foreground sessions but resets when the device reboots.
     *
     * Rules:
     * - No usable history → fresh start, baseline the disk to today.
     * - Both signals available and they disagree by more than two hours →
     *   distrust the wall delta, substitute the elapsedRealtime delta.
     * - Only the wall clock is available (post-reboot) → cap the delta at two
     *   days.
     *
     * Streak increments are idempotent on the stored [StatKey.LAST_ACTIVE_EPOCH_DAY]:
     * a time jump landing on the already-recorded day is a no-op, while
     * a forward jump of 2+ days reads as a lapsed streak and resets it to 1.
     */
    @Synchronized
    fun onAppOpen() {
        val wallNow = System.currentTimeMillis()
        val uptimeNow = SystemClock.elapsedRealtime()

        val lastWall = prefs.getLong(KEY_LAST_WALL_MS, 0L)
        val lastUptime = prefs.getLong(KEY_LAST_UPTIME_MS, 0L)

        val wallDeltaMs = when {
            lastWall == 0L -> 0L // first launch
            // The monotonic delta is used only when it is plausibly from the same boot: a stored
            // uptime that exceeds the current one means a reboot happened, so the branch falls
            // through to the capped wall delta. Example: last open at uptime 10 000 000 and now 10
            // 360 000 gives a 360 000 ms uptime delta; a wall delta of 90 000 000 differs by more
            // than two hours, so 360 000 is used instead.
            lastUptime > 0L && uptimeNow >= lastUptime -> {
                // Two signals available: distrust the wall delta when it disagrees
                // with the monotonic clock by more than two hours (clock jumped).
                val wallDelta = wallNow - lastWall
                val uptimeDelta = uptimeNow - lastUptime
                // Either direction counts as a jump: a clock set forward would fake a streak
                // extension and a clock set back would fake a same-day open. Inside the two-hour
                // window the wall delta is kept, so ordinary drift and small timezone adjustments
                // pass through.
                if (wallDelta > uptimeDelta + TOLERANCE_MS ||
                    wallDelta < uptimeDelta - TOLERANCE_MS
                ) {
                    uptimeDelta
                } else {
                    wallDelta
                }
            }
            else -> min(wallNow - lastWall, MS_PER_DAY * 2)
        }

        // The day is rebuilt from the stored wall time plus the trusted delta rather than from
        // wallNow, so a manipulated clock cannot move the day index. Example: lastWall at day 19
        // 000 plus a 25-hour delta lands on day 19 001, a consecutive day.
        val effectiveDay = if (lastWall == 0L) {
            wallNow / MS_PER_DAY
        } else {
            (lastWall + wallDeltaMs) / MS_PER_DAY
        }

        // Count a launch only once the 5-min cooldown has elapsed since the last session.
        val lastSessionMs = prefs.getLong(KEY_LAST_SESSION_MS, 0L)
        // Uses raw wallNow, not the corrected delta, so a backward clock change can suppress
        // counting until wall time passes the stored session stamp again. On first launch
        // lastSessionMs is 0, so the first open is always counted.
        if (wallNow - lastSessionMs >= SESSION_COOLDOWN_MS) {
            increment(StatKey.TOTAL_APP_SESSIONS)
        }

        // Persist the new baselines for the next open.
        prefs.edit()
            .putLong(KEY_LAST_WALL_MS, if (lastWall == 0L) wallNow else lastWall + wallDeltaMs)
            .putLong(KEY_LAST_UPTIME_MS, uptimeNow)
            .putLong(KEY_LAST_SESSION_MS, wallNow)
            .apply()

        // Start measuring session duration.
        sessionStartElapsed = SystemClock.elapsedRealtime()

        // ── Daily streak ──────────────────────────────────────────────────────
        val lastDay = get(StatKey.LAST_ACTIVE_EPOCH_DAY)
        // Zero doubles as "never opened"; it cannot collide with a real day because effectiveDay
        // is days since the epoch.
        if (lastDay == 0L) {
            // First-ever open: start the streak and stamp the install date.
            set(StatKey.LAST_ACTIVE_EPOCH_DAY, effectiveDay)
            set(StatKey.INSTALL_EPOCH_DAY, effectiveDay)
            set(StatKey.CURRENT_STREAK_DAYS, 1L)
            setMax(StatKey.LONGEST_ACTIVE_STREAK_DAYS, 1L)
            awardMeshScore(5L) // daily check-in
        } else if (lastDay != effectiveDay) {
            // Only an exact one-day step extends the streak; any larger gap, including one
            // produced by the two-day cap after a reboot, falls into the reset branch.
            if (lastDay == effectiveDay - 1) {
                // Consecutive day — extend the streak.
                val next = get(StatKey.CURRENT_STREAK_DAYS) + 1
                set(StatKey.CURRENT_STREAK_DAYS, next)
                setMax(StatKey.LONGEST_ACTIVE_STREAK_DAYS, next)
                set(StatKey.LAST_ACTIVE_EPOCH_DAY, effectiveDay)
                // Must run before MESSAGES_SENT_TODAY is zeroed below, because it reads the
                // counters for the day that just ended.
                evaluateGhostDay()
                // A fresh day starts a fresh daily run.
                set(StatKey.MESSAGES_SENT_TODAY, 0L)
                awardMeshScore(5L) // daily check-in
            } else {
                // Gap of 2+ days — reset.
                if (effectiveDay - lastDay >= 14) {
                    // Measured against the corrected day, so after a reboot with a large
                    // wall-clock jump the gap is at most two days and this cannot fire.
                    achievementManager.award(AchievementId.COMEBACK_KID)
                }
                set(StatKey.CURRENT_STREAK_DAYS, 1L)
                set(StatKey.LAST_ACTIVE_EPOCH_DAY, effectiveDay)
                // A broken streak is not a Ghost-Mode day.
                set(StatKey.GHOST_CURRENT_STREAK_DAYS, 0L)
                set(StatKey.GHOST_RECEIVED_TODAY, 0L)
                // A broken streak starts a fresh run of the daily counter.
                set(StatKey.MESSAGES_SENT_TODAY, 0L)
                awardMeshScore(5L) // daily check-in
            }
        }

        // Long Timer: check for the 365-day milestone since install.
        val install = get(StatKey.INSTALL_EPOCH_DAY)
        // Checked on every open, not only on day rolls; award is called again each open once the
        // threshold is passed.
        if (install > 0L && effectiveDay - install >= 365L) {
            achievementManager.award(AchievementId.LONG_TIMER)
        }

        // The Lurker: active 30+ day streak but no messages for 30+ days.
        val currentStreak = get(StatKey.CURRENT_STREAK_DAYS)
        if (currentStreak >= 30L) {
            val lastMsgDay = get(StatKey.LAST_MESSAGE_SENT_EPOCH_DAY)
            // A zero day means no message was ever recorded, which counts as silence for the whole
            // streak.
            if (lastMsgDay == 0L || effectiveDay - lastMsgDay > 30L) {
                achievementManager.award(AchievementId.THE_LURKER)
            }
        }
    }

    /**
     * Called once per day-roll in [onAppOpen]. The counters describe the day that
     * just ended.
     */
    private fun evaluateGhostDay() {
        val sentToday = get(StatKey.MESSAGES_SENT_TODAY)
        val receivedToday = get(StatKey.GHOST_RECEIVED_TODAY)

        // Ghost Mode: +1 per consecutive day with nothing sent and the received
        // marker set; any other day breaks the streak.
        if (sentToday == 0L && receivedToday == 1L) {
            // The received marker is compared to exactly 1, so it acts as a flag rather than a
            // count.
            val streak = get(StatKey.GHOST_CURRENT_STREAK_DAYS) + 1
            set(StatKey.GHOST_CURRENT_STREAK_DAYS, streak)
            setMax(StatKey.GHOST_MODE_RECORD_DAYS, streak)
        } else {
            set(StatKey.GHOST_CURRENT_STREAK_DAYS, 0L)
        }

        set(StatKey.GHOST_RECEIVED_TODAY, 0L)
    }

    @Synchronized
    fun onAppStop() {
        val start = sessionStartElapsed
        // Zero means no session is open, so a stop without a matching open, or a second stop, adds
        // nothing.
        if (start == 0L) return
        val durationSeconds = (SystemClock.elapsedRealtime() - start) / 1000L
        sessionStartElapsed = 0L
        // Sessions under one second are not counted toward the average either.
        if (durationSeconds > 0) {
            increment(StatKey.TOTAL_SESSION_SECONDS, durationSeconds)
            increment(StatKey.SESSION_COUNT_FOR_AVG)
        }
    }

    // ── Event callbacks ───────────────────────────────────────────────────────

    /**
     * Call when a backup is created.
     * Awards Safe Keeper and evaluates Doomsday Prepper.
     */
    @Synchronized
    fun onBackupCreated() {
        achievementManager.award(AchievementId.SAFE_KEEPER)
        checkDoomsdayPrepper()
    }

    /**
     * Call when a message is sent late at night.
     * Records the current epoch day; awards The Night Crawler after 7 consecutive days.
     */
    @Synchronized
    fun onLateNightMessageSent() {
        // Uses the raw wall clock without the jump guard used in onAppOpen.
        val todayDay = System.currentTimeMillis() / MS_PER_DAY
        val lastDay = get(StatKey.NIGHT_CRAWL_LAST_EPOCH_DAY)
        when {
            // Repeated late-night messages on the same day leave the streak unchanged.
            lastDay == todayDay -> return // already recorded today
            lastDay == todayDay - 1 -> {
                val next = get(StatKey.NIGHT_CRAWL_STREAK_DAYS) + 1
                set(StatKey.NIGHT_CRAWL_STREAK_DAYS, next)
            }
            else -> set(StatKey.NIGHT_CRAWL_STREAK_DAYS, 1L)
        }
        set(StatKey.NIGHT_CRAWL_LAST_EPOCH_DAY, todayDay)
        if (get(StatKey.NIGHT_CRAWL_STREAK_DAYS) >= 7) {
            achievementManager.award(AchievementId.NIGHT_CRAWLER)
        }
    }

    /**
     * Call after any operation that changes the outbox queue size.
     * Awards The Hoarder at 1 000.
     */
    @Synchronized
    fun onOutboxCountUpdated(count: Int) {
        if (count >= 1_000) achievementManager.award(AchievementId.HOARDER)
    }

    /**
     * Call after any operation that changes the global unread message count.
     * Awards Ninety Nine Problems at 99.
     */
    @Synchronized
    fun onUnreadCountUpdated(count: Int) {
        if (count >= 99) achievementManager.award(AchievementId.NINETY_NINE_PROBLEMS)
    }

    /**
     * Call when a peer is reached for the first time.
     * Awards Persistence if [firstPeerMs] lies at least 24 hours in the past.
     */
    @Synchronized
    fun onFirstPeerReached(firstPeerMs: Long) {
        // A future timestamp gives a negative difference and does not award.
        if (System.currentTimeMillis() - firstPeerMs >= 24 * 60 * 60 * 1000L)
            achievementManager.award(AchievementId.PERSISTENCE)
    }

    /**
     * Call when the dark theme is enabled.
     * Awards The Dark Side.
     */
    @Synchronized
    fun onDarkModeEnabled() {
        achievementManager.award(AchievementId.THE_DARK_SIDE)
    }

    /**
     * Call when tips are disabled.
     * Awards No Instructions Required.
     */
    @Synchronized
    fun onTipsDisabled() {
        achievementManager.award(AchievementId.NO_INSTRUCTIONS)
    }

    /**
     * Call when the App Lock is enabled.
     * Awards The Privacy Guru and evaluates Doomsday Prepper.
     */
    @Synchronized
    fun onAppLockEnabled() {
        achievementManager.award(AchievementId.PRIVACY_GURU)
        checkDoomsdayPrepper()
    }

    /**
     * Call when the archivist option is enabled.
     * Awards The Archivist and evaluates Doomsday Prepper.
     */
    @Synchronized
    fun onArchivistEnabled() {
        achievementManager.award(AchievementId.THE_ARCHIVIST)
        checkDoomsdayPrepper()
    }

    /**
     * After a backup, app lock, or archivist event — award Doomsday Prepper if all three
     * conditions are met: a backup file exists on disk, app lock is enabled, and
     * retention is set to keep forever.
     */
    private fun checkDoomsdayPrepper() {
        // Reads current preference and backup state each time, so any of the three triggering
        // events can complete the set.
        val preferences = UserPreferences(context)
        if (BackupFileManager(context).getBackupCount() > 0 && preferences.isAppLockEnabled &&
            preferences.getRetentionKeepForever()
        )
            achievementManager.award(AchievementId.DOOMSDAY_PREPPER)
    }

    /**
     * Call when an overnight relay completes.
     * Awards The Night Shift.
     */
    @Synchronized
    fun onOvernightRelayCompleted() {
        achievementManager.award(AchievementId.NIGHT_SHIFT)
    }

    // ── Resets ─────────────────────────────────────────────────────────────

    /** Clears all counters and the persisted snapshot and clock baselines. */
    @Synchronized
    fun wipeAll() {
        // Only the listed keys are removed; the in-memory maps are then emptied without a save, so
        // the next write persists an empty snapshot plus new values.
        prefs.edit()
            .remove(KEY_SNAPSHOT)
            .remove(KEY_LAST_WALL_MS)
            .remove(KEY_LAST_UPTIME_MS)
            .remove(KEY_LAST_SESSION_MS)
            .apply()
        _stats.value = emptyMap()
        _stringStats.value = emptyMap()
    }

    // ── Mesh Score / rank ────────────────────────────────────────────────────

    /** The current rank, derived from [StatKey.MESH_SCORE]. */
    fun getRank(): Rank =
        Rank.entries.lastOrNull { get(StatKey.MESH_SCORE) >= it.threshold } ?: Rank.NEWCOMER

    /**
     * Points still needed to reach the next rank from the current score.
     * Returns null if the user is already at the highest rank.
     */
    fun pointsToNextRank(): Long? {
        val score = get(StatKey.MESH_SCORE)
        // Relies on Rank.entries being ordered by ascending threshold, as getRank does with
        // lastOrNull.
        val next = Rank.entries.firstOrNull { score < it.threshold }
        return if (next != null) next.threshold - score else null
    }

    /**
     * Replaces the current counters and string stats with the snapshot's values
     * (unknown keys are skipped) and persists them.
     */
    @Synchronized
    fun restoreFromSnapshot(snapshot: StatsSnapshot) {
        // Names that are not current StatKey entries make valueOf throw and are dropped instead of
        // failing the whole restore.
        _stats.value = snapshot.counters.mapNotNull { (key, value) ->
            runCatching { StatKey.valueOf(key) to value }.getOrNull()
        }.toMap()
        _stringStats.value = snapshot.strings.mapNotNull { (key, value) ->
            runCatching { StatKey.valueOf(key) to value }.getOrNull()
        }.toMap()
        saveToDisk()
    }

    /** Builds a snapshot of all current counters for serialization. */
    fun toSnapshot(): StatsSnapshot = StatsSnapshot(
        counters = _stats.value.entries.associate { (key, value) -> key.name to value },
        strings = _stringStats.value.entries.associate { (key, value) -> key.name to value },
    )

    /** Awards Mesh Score points and runs the rank check. */
    private fun awardMeshScore(points: Long) {
        // Written directly instead of via set so MESH_SCORE changes do not re-enter increment's
        // scoring.
        val updated = _stats.value.toMutableMap()
        updated[StatKey.MESH_SCORE] = (updated[StatKey.MESH_SCORE] ?: 0L) + points
        _stats.value = updated
        saveToDisk()
        val meshScore = updated[StatKey.MESH_SCORE] ?: 0L
        checkAchievements(StatKey.MESH_SCORE, meshScore)
    }

    /**
     * Awards any [AchievementId] whose threshold is now met based on [StatKey] [key] with
     * new value [value]. Called after every [set] so growth axes
     * always stay in sync with their stat counters.
     */
    private fun checkAchievements(key: StatKey, value: Long) {
        when (key) {
            // ── Social ───────────────────────────────────────────────────────
            StatKey.MESSAGES_SENT -> {
                // Every change to MESSAGES_SENT, including a reset via set, stamps today as the
                // last-message day.
                if (value >= 100) achievementManager.award(AchievementId.ONE_HUNDRED_MESSAGES)
                set(StatKey.LAST_MESSAGE_SENT_EPOCH_DAY, System.currentTimeMillis() / MS_PER_DAY)
            }
            StatKey.MESSAGES_RELAYED -> {
                if (value >= 1_000) achievementManager.award(AchievementId.RELAY_NODE)
            }
            StatKey.UNIQUE_PEERS_EVER -> {
                if (value >= 1_000) achievementManager.award(AchievementId.MESH_PIONEER)
            }
            // ── Endurance ────────────────────────────────────────────────────
            StatKey.TOTAL_RELAY_UPTIME_SECONDS -> {
                if (value >= 100 * 3_600L) achievementManager.award(AchievementId.MESH_HELPER)
                if (value >= 300 * 3_600L) achievementManager.award(AchievementId.MARATHON_RUNNER)
            }
            // ── Community ────────────────────────────────────────────────────
            StatKey.MOST_EVER_CONTACTS -> {
                if (value >= 1) achievementManager.award(AchievementId.FIRST_CONTACT)
                if (value >= 20) achievementManager.award(AchievementId.SOCIAL_BUTTERFLY)
            }
            StatKey.POSTMAN_MODE_MESSAGES_SENT -> {
                if (value >= 1_000) achievementManager.award(AchievementId.POSTMAN)
            }
            StatKey.MESSAGES_SENT_TODAY -> {
                setMax(StatKey.MOST_MESSAGES_IN_A_DAY, value)
                if (value >= 50)
                    achievementManager.award(AchievementId.CHATTERBOX)
            }
            StatKey.MESSAGES_RECEIVED -> {
                if (value >= 500) achievementManager.award(AchievementId.READ_RECEIPTS)
                if (value >= 1000) achievementManager.award(AchievementId.POSTMASTER)
            }
            StatKey.RELAY_SUCCESS_COUNT -> {
                val total = get(StatKey.RELAY_TOTAL_COUNT)
                // Skips until 500 relays so the division never runs with a zero total. Example:
                // 495 successes of 500 gives 99 and awards; integer division truncates, so 494
                // gives 98.
                if (total >= 500 && value * 100 / total >= 99) {
                    achievementManager.award(AchievementId.TRUSTED_RELAY)
                }
            }
            StatKey.INVALID_PEERS_REJECTED -> {
                if (value >= 250) achievementManager.award(AchievementId.GUARDIAN)
            }
            // ── Messaging ────────────────────────────────────────────────────
            StatKey.LATE_NIGHT_MESSAGES -> {
                if (value >= 250) achievementManager.award(AchievementId.NIGHT_OWL)
            }
            StatKey.LONGEST_MESSAGE_CHARS -> {
                if (value >= 500) achievementManager.award(AchievementId.NOVELIST)
            }
            StatKey.TOTAL_CHARS_SENT -> {
                if (value >= 50_000) achievementManager.award(AchievementId.VERBOSE)
                if (value >= 1_000_000) achievementManager.award(AchievementId.WAR_AND_PEACE)
            }
            StatKey.FASTEST_REPLY_MS -> {
                // Lower is better here, so both checks test at or below the limit.
                if (value <= 5_000) achievementManager.award(AchievementId.SPEED_DEMON)
                if (value <= 1_000) achievementManager.award(AchievementId.SPEED_OF_LIGHT)
            }
            // ── Messaging expert ────────────────────────────────────────────
            StatKey.GROUPS_CREATED -> {
                if (value >= 1) achievementManager.award(AchievementId.PACK_LEADER)
            }
            StatKey.CONVERSATIONS_STARTED -> {
                if (value >= 75) achievementManager.award(AchievementId.GAS_BAG)
            }
            // ── Day-count milestones ─────────────────────────────────────────
            StatKey.LONGEST_ACTIVE_STREAK_DAYS -> {
                if (value >= 30) achievementManager.award(AchievementId.UNBROKEN)
                if (value >= 180) achievementManager.award(AchievementId.STEADFAST)
                if (value >= 365) achievementManager.award(AchievementId.THE_PHOENIX)
                if (value >= 730) achievementManager.award(AchievementId.VETERAN)
            }
            StatKey.TOTAL_DATA_RELAYED_BYTES -> {
                if (value >= 100_000_000L) achievementManager.award(AchievementId.DATA_MULE)
            }
            StatKey.MESH_SCORE -> {
                if (value >= 75_000) achievementManager.award(AchievementId.HIGH_ROLLER)
            }
            StatKey.LONGEST_RELAY_CHAIN_HOPS -> {
                if (value >= 10) achievementManager.award(AchievementId.LINK_MASTER)
            }
            StatKey.RELAY_LAST_HOP_COUNT -> {
                if (value >= 1) achievementManager.award(AchievementId.LAST_HOP_HERO)
            }
            // ── Privacy & peace of mind ──────────────────────────────────────
            StatKey.GHOST_MODE_RECORD_DAYS -> {
                if (value >= 7) achievementManager.award(AchievementId.GHOST)
                if (value >= 30) achievementManager.award(AchievementId.THE_HERMIT)
            }
            // ── Discovery & curiosity ────────────────────────────────────────
            StatKey.SEARCH_RESULTS_OPENED -> {
                if (value >= 20) achievementManager.award(AchievementId.SUPER_SLEUTH)
            }
            StatKey.ABOUT_LINK_OPENED -> {
                if (value >= 1) achievementManager.award(AchievementId.WEB_BROWSER)
            }
            // NAV_TABS_VISITED_MASK — The Explorer
            StatKey.NAV_TABS_VISITED_MASK -> {
                // All five tab bits set.
                if (value == 31L) achievementManager.award(AchievementId.THE_EXPLORER)
            }
            // ── Burn Later ───────────────────────────────────────────────────
            StatKey.BURN_MESSAGES_SENT -> {
                if (value >= 50) achievementManager.award(AchievementId.FIRE_STARTER)
            }
            StatKey.BURN_MESSAGES_READ -> {
                if (value >= 50) achievementManager.award(AchievementId.AFTERBURNER)
            }
            else -> Unit // No achievement wired to this key.
        }
    }

    private fun loadFromDisk() {
        // A missing or unreadable snapshot leaves both maps empty rather than failing
        // construction.
        val raw = prefs.getString(KEY_SNAPSHOT, null) ?: return
        val snapshot: StatsSnapshot? = runCatching {
            json.decodeFromString(StatsSnapshot.serializer(), raw)
        }.getOrNull()
        if (snapshot == null) return

        // Restore counters (skip any unknown keys gracefully)
        _stats.value = snapshot.counters.mapNotNull { (key, value) ->
            runCatching { StatKey.valueOf(key) to value }.getOrNull()
        }.toMap()

        // Restore string stats
        _stringStats.value = snapshot.strings.mapNotNull { (key, value) ->
            runCatching { StatKey.valueOf(key) to value }.getOrNull()
        }.toMap()
    }

    private fun saveToDisk() {
        val snapshot = StatsSnapshot(
            counters = _stats.value.entries.associate { (key, value) -> key.name to value },
            strings = _stringStats.value.entries.associate { (key, value) -> key.name to value },
        )
        // apply writes asynchronously, so a process kill right after a change can lose it.
        prefs.edit()
            .putString(KEY_SNAPSHOT, json.encodeToString(StatsSnapshot.serializer(), snapshot))
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "dralato_stats"
        private const val KEY_SNAPSHOT = "stats_snapshot"
        private const val KEY_LAST_WALL_MS = "last_wall_ms"
        private const val KEY_LAST_UPTIME_MS = "last_uptime_ms"
        private const val KEY_LAST_SESSION_MS = "last_session_ms"

        /** Minimum gap between app-open counted sessions (5 min debounce). */
        private const val SESSION_COOLDOWN_MS = 5 * 60 * 1_000L
        private const val MS_PER_DAY = 24L * 60L * 60L * 1_000L
        /**
         * Two hours, the allowed disagreement between wall and uptime deltas.
         */
        private const val TOLERANCE_MS = 2L * 60L * 60L * 1_000L
    }

    // ── Hop checks ────────────────────────────────────────────────────────────

    fun checkHopMilestone(hops: Int) {
        // Exact match, so a hop count that skips past 250 never awards.
        if (hops == 250) achievementManager.award(AchievementId.HALFWAY_HOUSE)
    }

    fun checkSixDegrees(hops: Int) {
        if (hops == 6) achievementManager.award(AchievementId.KEVIN_BACON)
    }

}
