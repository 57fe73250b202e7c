package com.dralato.app.util

/**
 * Data class representing an achievement's state.
 */
data class AchievementState(
    val earned: Boolean = false,
    val progress: Long = 0,
    val earnedTimestamp: Long = 0,
)
