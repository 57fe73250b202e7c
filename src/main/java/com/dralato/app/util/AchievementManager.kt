package com.dralato.app.util

import android.content.Context
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.serialization.json.Json

/**
 * Earned achievements and the profile showcase.
 *
 * Everything survives app restarts via SharedPreferences, stored as an [AchievementSnapshot].
 * The first [award] of an id marks it earned with the current time and emits it once on
 * [newlyAwarded]; awards made before anyone collects are buffered until the UI does.
 */
class AchievementManager(private val context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private val _state = MutableStateFlow<Map<AchievementId, AchievementState>>(emptyMap())
    val state: StateFlow<Map<AchievementId, AchievementState>> = _state.asStateFlow()

    private val newlyAwardedChannel = Channel<AchievementId>(Channel.UNLIMITED)
    /** Each newly earned id, delivered once, for the badge popup. */
    val newlyAwarded: Flow<AchievementId> = newlyAwardedChannel.receiveAsFlow()

    private val _showcaseSlotIds = MutableStateFlow<List<AchievementId?>>(List(SHOWCASE_SLOT_COUNT) { null })
    /** The showcase slots in order; null is an empty slot. */
    val showcaseSlotIds: StateFlow<List<AchievementId?>> = _showcaseSlotIds.asStateFlow()

    init {
        loadFromDisk()
    }

    fun isEarned(id: AchievementId): Boolean = _state.value[id]?.earned == true

    /** Marks [id] earned now and emits it on [newlyAwarded]; does nothing if it is already earned. */
    @Synchronized
    fun award(id: AchievementId) {
        if (isEarned(id)) return
        val updated = _state.value.toMutableMap()
        updated[id] = (updated[id] ?: AchievementState()).copy(earned = true, earnedTimestamp = System.currentTimeMillis())
        _state.value = updated
        saveToDisk()
        DebugLogger.i("Achievements", "Awarded ${id.name}")
        newlyAwardedChannel.trySend(id)
    }

    @Synchronized
    fun saveShowcaseSlot(slot: Int, id: AchievementId?) {
        val updated = _showcaseSlotIds.value.toMutableList()
        updated[slot] = id
        _showcaseSlotIds.value = updated
        saveToDisk()
    }

    /**
     * Awards Early Adopter when the app was first installed before [EARLY_ADOPTER_CUTOFF_MS]
     * (2027-01-01 00:00 UTC).
     */
    fun checkEarlyAdopter() {
        if (isEarned(AchievementId.EARLY_ADOPTER)) return
        val firstInstallTime = try {
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } catch (e: Exception) {
            DebugLogger.w("Achievements", "Could not read the install time: ${e.message}")
            return
        }
        if (firstInstallTime < EARLY_ADOPTER_CUTOFF_MS) award(AchievementId.EARLY_ADOPTER)
    }

    // ── Backup ────────────────────────────────────────────────────────────────

    /** Builds a snapshot of earned state (keyed by [AchievementId] name) and slots (wire ids, -1 = empty). */
    fun toSnapshot(): AchievementSnapshot = AchievementSnapshot(
        achievements = _state.value.entries.associate { (id, state) ->
            id.name to AchievementEntrySnapshot(state.earned, state.progress, state.earnedTimestamp)
        },
        showcaseSlots = _showcaseSlotIds.value.map { it?.wireId?.toInt() ?: -1 },
    )

    /**
     * Replaces earned state and slots with the snapshot's (unknown names and ids are skipped) and
     * persists them. Nothing is emitted on [newlyAwarded].
     */
    @Synchronized
    fun restoreFromSnapshot(snapshot: AchievementSnapshot) {
        applySnapshot(snapshot)
        saveToDisk()
    }

    /** Clears every earned achievement and showcase slot (duress wipe). */
    @Synchronized
    fun wipeAll() {
        prefs.edit().remove(KEY_SNAPSHOT).apply()
        _state.value = emptyMap()
        _showcaseSlotIds.value = List(SHOWCASE_SLOT_COUNT) { null }
    }

    private fun applySnapshot(snapshot: AchievementSnapshot) {
        _state.value = snapshot.achievements.mapNotNull { (name, entry) ->
            runCatching {
                AchievementId.valueOf(name) to AchievementState(entry.earned, entry.progress, entry.earnedTimestamp)
            }.getOrNull()
        }.toMap()
        _showcaseSlotIds.value = List(SHOWCASE_SLOT_COUNT) { slot ->
            val wireId = snapshot.showcaseSlots.getOrNull(slot) ?: -1
            AchievementId.entries.firstOrNull { it.wireId.toInt() == wireId }
        }
    }

    private fun loadFromDisk() {
        // A missing or unreadable snapshot leaves everything unearned rather than failing construction.
        val raw = prefs.getString(KEY_SNAPSHOT, null) ?: return
        val snapshot = runCatching { json.decodeFromString(AchievementSnapshot.serializer(), raw) }.getOrNull() ?: return
        applySnapshot(snapshot)
    }

    private fun saveToDisk() {
        prefs.edit()
            .putString(KEY_SNAPSHOT, json.encodeToString(AchievementSnapshot.serializer(), toSnapshot()))
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "dralato_achievements"
        private const val KEY_SNAPSHOT = "achievement_snapshot"
        private const val SHOWCASE_SLOT_COUNT = 3
        private const val EARLY_ADOPTER_CUTOFF_MS = 1_798_761_600_000L // 2027-01-01T00:00:00Z
    }
}
