package com.dralato.app.util

import kotlinx.serialization.Serializable

/** Serializable form of one [AchievementState], keyed by [AchievementId] name in [AchievementSnapshot]. */
@Serializable
data class AchievementEntrySnapshot(
    val earned: Boolean = false,
    val progress: Long = 0,
    val earnedTimestamp: Long = 0,
)
