/*
 * Renders three privacy settings as stateless UI: a switch row for locking on screen off, a switch
 * row for locking when leaving the app, and a row of chips for the auto-lock timeout. All values
 * come in as parameters and every user action is reported only through the matching callback, so
 * nothing changes on screen until the caller stores the new value and recomposes with it. Every
 * text size is taken from currentFontSize through getBodyFontSize or getSmallFontSize.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The caller owns all three settings, and each pair of value and callback must stay in step: the
 * callback has to update the value passed back in, or the control snaps back to its old state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PrivacySettingsContent(
    lockOnScreenOff: Boolean,
    onLockOnScreenOffChange: (Boolean) -> Unit,
    currentFontSize: String,
    lockWhenLeavingApp: Boolean,
    onLockWhenLeavingAppChange: (Boolean) -> Unit,
    autoLockTimeout: Long,
    onAutoLockTimeoutChange: (Long) -> Unit
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the text column take all width left after the spacer and switch, so
            // long text wraps instead of pushing the switch out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Lock on Screen Off",
                    fontSize = getBodyFontSize(currentFontSize),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Lock app when screen turns off",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = getSmallFontSize(currentFontSize),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.width(16.dp))
            // The switch does not flip by itself; it shows lockOnScreenOff and only forwards the
            // requested new state to the callback.
            Switch(
                checked = lockOnScreenOff,
                onCheckedChange = onLockOnScreenOffChange
            )
        }
        // The same spacer, divider and spacer sequence separates each pair of sections, giving
        // 16dp above and below each divider.
        Spacer(Modifier.height(16.dp))
        Divider()
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Lock when Leaving App",
                    fontSize = getBodyFontSize(currentFontSize),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    "Lock app when switching to another app",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = getSmallFontSize(currentFontSize),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Spacer(Modifier.width(16.dp))
            Switch(
                checked = lockWhenLeavingApp,
                onCheckedChange = onLockWhenLeavingAppChange
            )
        }
        Spacer(Modifier.height(16.dp))
        Divider()
        Spacer(Modifier.height(16.dp))
        Column {
            Text(
                "Auto-lock Timeout",
                fontSize = getBodyFontSize(currentFontSize),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(8.dp))
            // The chips are mutually exclusive only by value: each is selected when
            // autoLockTimeout equals its constant exactly, so a value such as 45_000L leaves every
            // chip unselected.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly
            ) {
                // remember keyed on the callback builds this click handler once and reuses it
                // until a callback of different identity is passed in; a caller that creates a
                // fresh lambda on each recomposition causes a new handler to be built each time.
                FilterChip(
                    selected = autoLockTimeout == 60_000L,
                    onClick = remember(onAutoLockTimeoutChange) { autoLockOneMinuteOptionSelect(onAutoLockTimeoutChange) },
                    label = { AutoLockOneMinuteOptionLabel(currentFontSize) }
                )
                FilterChip(
                    selected = autoLockTimeout == 300_000L,
                    onClick = remember(onAutoLockTimeoutChange) { autoLockFiveMinutesOptionSelect(onAutoLockTimeoutChange) },
                    label = { AutoLockFiveMinutesOptionLabel(currentFontSize) }
                )
                FilterChip(
                    selected = autoLockTimeout == 900_000L,
                    onClick = remember(onAutoLockTimeoutChange) { autoLockFifteenMinutesOptionSelect(onAutoLockTimeoutChange) },
                    label = { AutoLockFifteenMinutesOptionLabel(currentFontSize) }
                )
                FilterChip(
                    selected = autoLockTimeout == 1_800_000L,
                    onClick = remember(onAutoLockTimeoutChange) { autoLockThirtyMinutesOptionSelect(onAutoLockTimeoutChange) },
                    label = { AutoLockThirtyMinutesOptionLabel(currentFontSize) }
                )
                // Unlike the other chips, this handler is written inline and passes -1L, the same
                // value that marks this chip as selected.
                FilterChip(
                    selected = autoLockTimeout == -1L,
                    onClick = remember(onAutoLockTimeoutChange) { { onAutoLockTimeoutChange(-1L) } },
                    label = { NeverLabel(currentFontSize) }
                )
            }
        }
    }
}
