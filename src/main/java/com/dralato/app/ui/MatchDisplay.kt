/*
 * Holds the text, color and icon shown together for a match.
 */
package com.dralato.app.ui

internal data class MatchDisplay(
    val text: String,
    val color: androidx.compose.ui.graphics.Color,
    val icon: androidx.compose.ui.graphics.vector.ImageVector
)
