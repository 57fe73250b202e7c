/*
 * Renders the hybrid mode's detail bullets as one bodyMedium text block, shaped as a lazy-list
 * item body. Its layout matches the battery saver details, so the two read alike.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object HybridModeDetails {

    /**
     * The newlines sit inside one string, so all bullets stay in a single Text and take up one
     * list item.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            "• Battery: Good (~960 min/day with locks)\n" +
            "• Reliability: Good - WiFi Aware stays alive with minimal gaps\n" +
            "• Messages: Work reliably with brief occasional delays\n" +
            "• REQUIRES: SCHEDULE_EXACT_ALARM permission on Android 12+\n" +
            "• Use case: Better battery than Balanced with good reliability\n" +
            "• Best for: Users who prioritize battery but need reliability",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
