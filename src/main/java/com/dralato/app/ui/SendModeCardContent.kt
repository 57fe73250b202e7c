package com.dralato.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences
import kotlin.jvm.internal.Lambda

internal class SendModeCardContent(
    private val currentFontSize: String,
    private val showSendModeLearnMoreState: MutableState<Boolean>,
    private val sendModeState: MutableState<String>,
    private val userPrefs: UserPreferences,
) : Lambda(2), Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // The mode is read once per composition, so the label and all three chip selections agree.
        val sendMode = sendModeValue(sendModeState)
        // Any stored value other than the three known modes still shows "Both", yet no chip is
        // selected below, since each chip matches only its exact mode string.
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
                        sendModeLearnMoreClick(showSendModeLearnMoreState)
                    },
                    content = sendModeTextButtonContent(
                        currentFontSize,
                    ),
                )
            }

            androidx.compose.foundation.layout.Spacer(modifier = Modifier.height(8.dp))

            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceEvenly,
            ) {
                // Exactly one chip is selected when the mode is one of the three known strings;
                // each click handler receives both the preferences and the state so the choice is
                // stored and the card redraws.
                FilterChip(
                    selected = sendMode == "direct_only",
                    onClick = directOnlyChipClick(userPrefs, sendModeState),
                    label = directOnlyChipLabel(currentFontSize),
                )
                FilterChip(
                    selected = sendMode == "mesh_only",
                    onClick = meshOnlyChipClick(userPrefs, sendModeState),
                    label = meshOnlyChipLabel(currentFontSize),
                )
                FilterChip(
                    selected = sendMode == "both",
                    onClick = bothChipClick(userPrefs, sendModeState),
                    label = BothChipLabelContent(currentFontSize),
                )
            }
        }
    }
}
