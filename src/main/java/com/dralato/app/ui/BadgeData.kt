package com.dralato.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Badge data class for display
 */
data class BadgeData(
    val name: String,
    val icon: ImageVector,
    val color: Color,
    val earned: Boolean,
    val description: String = "",
    val howToEarn: String = "",
    val hidden: Boolean = false,
    val earnedDate: Long = 0L, // Timestamp when badge was earned
    val rarity: BadgeRarity = BadgeRarity.COMMON // Rarity tier of the badge
)
