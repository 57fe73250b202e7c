/*
 * Renders the Maximum mode bullet list as one lazy-list item, a single Text block in the theme's
 * bodyMedium style.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * trimIndent strips the shared leading indentation and the blank first and last lines, so the
 * bullets sit flush left despite how deeply the literal is indented.
 */
internal val MaximumModeDetails: @Composable LazyItemScope.() -> Unit = {
    Text(text = """
                                • Battery: Highest consumption (~1440 min/day with locks)
                                • Reliability: Maximum - WiFi Aware always active
                                • Messages: Work perfectly at all times
                                • Use case: Critical mesh nodes, dedicated relay devices
                                • Best for: Devices on chargers or when reliability is critical
                            """.trimIndent(),
        style = MaterialTheme.typography.bodyMedium)
}
