/*
 * Renders the Medium mode bullet list as one lazy-list item, a single Text block in the theme's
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
internal val MediumModeDetails: @Composable LazyItemScope.() -> Unit = {
    Text(text = """
                                • Battery: Good balance (~750 min/day with locks, 48% better than original)
                                • Reliability: Excellent - WiFi Aware stays alive when needed
                                • Messages: Work reliably when screen OFF
                                • Use case: Normal usage, overnight relay hub
                                • Best for: Most users - balances battery and reliability
                            """.trimIndent(),
        style = MaterialTheme.typography.bodyMedium)
}
