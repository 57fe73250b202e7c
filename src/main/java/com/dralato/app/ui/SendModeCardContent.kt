/*
 * Draws the body of the send-mode settings card from a shared string state: a bold label for the
 * current mode next to a Learn More button, then a row of three filter chips. Reading
 * sendModeState.value during composition subscribes this content, so when that state changes, the
 * label and the chip selection recompose together. The learn-more flag is not read here; it is
 * only handed to the button's click handler.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

internal class SendModeCardContent(
    private val currentFontSize: String,
    private val showSendModeLearnMoreState: MutableState<Boolean>,
    private val sendModeState: MutableState<String>,
    private val userPrefs: UserPreferences,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Read once so the label and every chip's selected flag see the same value within one
        // composition.
        val sendMode = sendModeState.value
        // Any value outside the three known keys shows "Both" without "(Default)"; for example
        // "legacy" gives "Both" while all three chips stay unselected, since each chip compares
        // against an exact key.
        val sendModeLabel =
            when (sendMode) {
                "mesh_only" -> "Mesh Only"
                "direct_only" -> "Direct Only"
                "both" -> "Both (Default)"
                else -> "Both"
            }
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = sendModeLabel,
                    fontSize = getBodyFontSize(
                        currentFontSize,
                    ),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )

                TextButton(
                    onClick = remember(showSendModeLearnMoreState) {
                        SendModeLearnMoreOnClick(showSendModeLearnMoreState)
                    },
                    content = { LearnMoreLabel(
                        currentFontSize,
                    )(this) },
                )
            }

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))

            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
            ) {
                // Chip order is Direct Only, Mesh Only, Both; each onClick object receives the
                // preferences and the shared state, and each selected flag tests one exact key.
                FilterChip(
                    selected = sendMode == "direct_only",
                    onClick = SetSendModeDirectOnlyClick(userPrefs, sendModeState),
                    label = { DirectOnlyLabel(currentFontSize)() },
                )
                FilterChip(
                    selected = sendMode == "mesh_only",
                    onClick = SetSendModeMeshOnlyClick(userPrefs, sendModeState),
                    label = { MeshOnlyLabel(currentFontSize)() },
                )
                FilterChip(
                    selected = sendMode == "both",
                    onClick = SetSendModeBothClick(userPrefs, sendModeState),
                    label = { BothChipLabelContent(currentFontSize)() },
                )
            }
        }
    }
}
