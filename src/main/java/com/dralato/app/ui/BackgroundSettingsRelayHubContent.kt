/*
 * Draws the relay hub section of the background settings: a row with a bold title and a small
 * caption next to a switch, then a learn-more text button below. The switch shows
 * relayHubMode.value and passes each change to a RelayHubModeChanged built from the stats manager,
 * preferences, callback and that same state. Because the switch reads the shared state, its
 * position matches whatever value ends up in relayHubMode.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences

/**
 * Both MutableState fields are shared with the caller by reference. Any value written to them,
 * here or by their other holders, shows up on every side.
 */
internal class BackgroundSettingsRelayHubContent(
    private val showRelayHubLearnMore: MutableState<Boolean>,
    private val currentFontSize: String,
    private val relayHubMode: MutableState<Boolean>,
    private val statsManager: StatsManager,
    private val userPrefs: UserPreferences,
    private val onRelayHubModeChanged: () -> Unit,
) {
    /**
     * A new RelayHubModeChanged handler is built on each recomposition. The learn-more click
     * handler is remembered and is rebuilt only when a different showRelayHubLearnMore state
     * object is passed in.
     */
    @Composable
    operator fun invoke() {
        Column(verticalArrangement = Arrangement.Top) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column the width that the spacer and switch leave
                // free, so a long caption wraps instead of pushing the switch out of the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "Act as Relay Hub",
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = getBodyFontSize(currentFontSize),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Forward to 30 devices (vs 10 normal)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = getSmallFontSize(currentFontSize)
                    )
                }
                Spacer(modifier = Modifier.width(16.dp))
                // Reading relayHubMode.value here makes this composable recompose whenever that
                // state changes.
                Switch(
                    checked = relayHubMode.value,
                    onCheckedChange = RelayHubModeChanged(
                        statsManager, userPrefs, onRelayHubModeChanged, relayHubMode
                    )
                )
            }
            
            // The gap separates the switch row from the learn-more button. The button below is
            // shifted 8dp left of the column's start edge.
            Spacer(modifier = Modifier.height(8.dp))
            
            // Learn more link at bottom
            TextButton(
                onClick = remember(showRelayHubLearnMore) { ShowRelayHubLearnMore(showRelayHubLearnMore) },
                modifier = Modifier.offset(x = (-8).dp),
                content = { with(LearnMoreText(currentFontSize)) { invoke() } }
            )
        }
    }
}
