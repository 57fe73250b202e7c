/*
 * Shows the stuck-message text as a lazy-list card in the theme's error colours, and hands the
 * text itself to StuckMessagesTextContent.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AttentionNeededCard(
    private val stuckMessages: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Alpha 0.3f keeps the error container at 30% opacity, which gives a light tint rather
        // than a solid fill.
        SettingsCard(
            title = "Attention Needed",
            accentColor = MaterialTheme.colorScheme.error,
            containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f),
            content = { StuckMessagesTextContent(stuckMessages)() },
        )
    }
}
