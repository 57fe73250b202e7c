/*
 * Builds the overnight relay hub block of a settings screen as a Compose layout driven entirely by
 * state holders and a preferences object supplied by the caller. A top switch decides whether the
 * active-hours buttons and the display-mode chips are composed at all, while the keep-screen-on
 * switch and the learn-more link always appear. Every user action is delegated to a small action
 * object that receives userPrefs and the matching MutableState, so this class only reads state and
 * never assigns it directly. Text sizes all come from getBodyFontSize or getSmallFontSize applied
 * to currentFontSize.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

/**
 * Holds no state of its own: every MutableState is owned by the caller, and reading its value
 * inside invoke makes this composable recompose when the caller or an action changes it.
 */
internal class OvernightRelayHubSettingsContent(
    private val currentFontSize: String,
    private val showOvernightLearnMore: MutableState<Boolean>,
    private val overnightRelayHubEnabled: MutableState<Boolean>,
    private val userPrefs: UserPreferences,
    private val showStartTimePicker: MutableState<Boolean>,
    private val overnightStartHour: MutableState<Int>,
    private val overnightStartMinute: MutableState<Int>,
    private val showEndTimePicker: MutableState<Boolean>,
    private val overnightEndHour: MutableState<Int>,
    private val overnightEndMinute: MutableState<Int>,
    private val overnightDisplayMode: MutableState<String>,
    private val keepScreenOn: MutableState<Boolean>
) {
    /**
     * Declared as an operator so a caller can compose it as
     * OvernightRelayHubSettingsContent(...)(); the opt-in covers the Material 3 FilterChip used
     * for the display modes.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        Column {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all width left after the spacer and switch, so
                // long descriptions wrap instead of pushing the switch off the row's right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "Enable During Charging",
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = getBodyFontSize(currentFontSize),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Auto-enable relay hub mode when charging",
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = getSmallFontSize(currentFontSize),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.width(16.dp))
                // The Switch does not flip itself; what it shows changes only if
                // OvernightRelayHubToggle changes overnightRelayHubEnabled, which also decides
                // whether the schedule section below is composed.
                Switch(
                    checked = overnightRelayHubEnabled.value,
                    onCheckedChange = OvernightRelayHubToggle(userPrefs, overnightRelayHubEnabled)
                )
            }
            // Schedule and display options only apply while the relay hub mode is enabled
            if (overnightRelayHubEnabled.value) {
                // Spacer, divider, spacer is the separator pattern repeated before each
                // sub-section, giving 16dp of space on both sides of the line.
                Spacer(Modifier.height(16.dp))
                Divider()
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Active Hours",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "Start",
                            style = MaterialTheme.typography.bodySmall,
                            fontSize = getSmallFontSize(currentFontSize),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // No time picker is composed in this class, so handing showStartTimePicker
                        // to ShowStartTimePickerAction is the only link from this button to one.
                        OutlinedButton(
                            onClick = ShowStartTimePickerAction(showStartTimePicker)
                        ) {
                            // A fresh label object is built on every recomposition from the
                            // current hour and minute states and then invoked, so the button text
                            // follows those states as they change.
                            with(OvernightStartTimeLabel(currentFontSize, overnightStartHour, overnightStartMinute)) { invoke() }
                        }
                    }
                    // ArrowBack turned 180 degrees points right, reading as start to end, and the
                    // description "to" lets a screen reader announce the row as Start, to, End.
                    Icon(
                        Icons.Filled.ArrowBack,
                        contentDescription = "to",
                        modifier = Modifier.rotate(180f)
                    )
                    Column(
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "End",
                            style = MaterialTheme.typography.bodySmall,
                            fontSize = getSmallFontSize(currentFontSize),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // Mirrors the Start button, but with the end-time flag and end hour and
                        // minute states.
                        OutlinedButton(
                            onClick = ShowEndTimePickerAction(showEndTimePicker)
                        ) {
                            with(OvernightEndTimeLabel(currentFontSize, overnightEndHour, overnightEndMinute)) { invoke() }
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                Divider()
                Spacer(Modifier.height(16.dp))
                Column {
                    Text(
                        text = "Display Mode",
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = getBodyFontSize(currentFontSize),
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly
                    ) {
                        // Selection is a plain string comparison, so exactly one chip is
                        // highlighted when the mode is one of "stats", "digital_clock",
                        // "analog_clock" or "radar", and none is highlighted for any other value,
                        // including an empty string.
                        FilterChip(
                            selected = overnightDisplayMode.value == "stats",
                            onClick = OvernightStatsModeAction(userPrefs, overnightDisplayMode),
                            label = { OvernightStatsModeLabel(currentFontSize)() }
                        )
                        FilterChip(
                            selected = overnightDisplayMode.value == "digital_clock",
                            onClick = OvernightDigitalClockModeAction(userPrefs, overnightDisplayMode),
                            label = { OvernightDigitalClockModeLabel(currentFontSize)() }
                        )
                        FilterChip(
                            selected = overnightDisplayMode.value == "analog_clock",
                            onClick = OvernightAnalogClockModeAction(userPrefs, overnightDisplayMode),
                            label = { OvernightAnalogClockModeLabel(currentFontSize)() }
                        )
                        FilterChip(
                            selected = overnightDisplayMode.value == "radar",
                            onClick = OvernightRadarModeAction(userPrefs, overnightDisplayMode),
                            label = { OvernightRadarModeLabel(currentFontSize)() }
                        )
                    }
                }
            }
            // This row sits outside the enabled check, so keep-screen-on can be changed even while
            // the relay hub mode itself is switched off.
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "Keep Screen On",
                        style = MaterialTheme.typography.bodyMedium,
                        fontSize = getBodyFontSize(currentFontSize)
                    )
                    Spacer(Modifier.height(4.dp))
                    // The description uses onSurface at 0.6 alpha rather than the onSurfaceVariant
                    // colour of the earlier subtitle, so the two secondary texts may differ
                    // slightly in tone.
                    Text(
                        text = "Prevents the screen from turning off while the relay hub display is active",
                        style = MaterialTheme.typography.bodySmall,
                        fontSize = getSmallFontSize(currentFontSize),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
                // Like the top switch, the shown value changes only through KeepScreenOnChange,
                // which gets both userPrefs and the keepScreenOn holder.
                Switch(
                    checked = keepScreenOn.value,
                    onCheckedChange = KeepScreenOnChange(userPrefs, keepScreenOn)
                )
            }
            Spacer(Modifier.height(8.dp))
            // Shifting the button 8dp left offsets the TextButton's own inner padding, so the
            // "Learn more" text lines up with the left edge of the labels above; the click only
            // passes the showOvernightLearnMore flag to its action.
            TextButton(
                onClick = ShowOvernightLearnMoreAction(showOvernightLearnMore),
                modifier = Modifier.offset(x = (-8).dp)
            ) {
                Text(
                    text = "Learn more",
                    style = MaterialTheme.typography.bodySmall,
                    fontSize = getSmallFontSize(currentFontSize),
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
