package com.dralato.app.util

import kotlinx.serialization.Serializable

/**
 * Snapshot of achievement state.
 */
@Serializable
data class AchievementSnapshot(
    val achievements: Map<String, AchievementEntrySnapshot> = emptyMap(),
    val showcaseSlots: List<Int> = emptyList(),
)
