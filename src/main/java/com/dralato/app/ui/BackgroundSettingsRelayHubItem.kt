/*
 * Wraps the relay hub content in a SettingsCard titled "Relay Hub Mode", using the theme's primary
 * container color when highlightRelayHub is set. Every field is passed straight through to a
 * BackgroundSettingsRelayHubContent, which is created and invoked inside the card's content
 * lambda.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences

internal class BackgroundSettingsRelayHubItem(
    private val currentFontSize: String,
    private val highlightRelayHub: Boolean,
    private val showRelayHubLearnMore: MutableState<Boolean>,
    private val relayHubMode: MutableState<Boolean>,
    private val statsManager: StatsManager,
    private val userPrefs: UserPreferences,
    private val onRelayHubModeChanged: () -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SettingsCard(
            title = "Relay Hub Mode",
            currentFontSize = currentFontSize,
            containerColor = if (highlightRelayHub) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                // When the card isn't highlighted, null is passed, so SettingsCard chooses the
                // container color itself.
                null
            },
            content = {
                BackgroundSettingsRelayHubContent(
                    showRelayHubLearnMore,
                    currentFontSize,
                    relayHubMode,
                    statsManager,
                    userPrefs,
                    onRelayHubModeChanged
                ).invoke()
            }
        )
    }
}
