/*
 * Renders the battery saver mode's detail bullets as one bodyMedium text block. The block is held
 * as a composable lambda with a lazy-list item receiver, so a list can pass it directly as an item
 * body.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object BatterySaverModeDetails {

    /**
     * The bullets are joined with newline characters into a single string, so the whole set wraps
     * and scrolls as one item.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            "• Battery: Best (~360 min/day with locks, ~1.4% battery over 6 hours)\n" +
            "• Reliability: Good - Messages delivered with acceptable delays\n" +
            "• Messages: Sent/received during 90s maintenance windows every 4 minutes\n" +
            "• REQUIRES: SCHEDULE_EXACT_ALARM permission on Android 12+\n" +
            "• Use case: Default mode - excellent battery with acceptable performance\n" +
            "• Best for: Most users prioritizing battery life",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
