/*
 * Immutable value describing one badge for a popup; callers may omit hidden and rarity, which
 * default to false and COMMON.
 */
package com.dralato.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class BadgePopupInfo(
    val name: String,
    val description: String,
    val icon: ImageVector,
    val color: Color,
    val hidden: Boolean = false,
    val rarity: BadgeRarity = BadgeRarity.COMMON
)
