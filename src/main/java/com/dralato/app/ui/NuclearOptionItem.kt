/*
 * Renders a settings card with one switch for the nuclear option, which the user sees described as
 * killing and relaunching the app after WiFi Aware recovery runs out of retries. The switch state
 * lives in a remembered Compose value that starts from UserPreferences and is written back to it
 * on every toggle.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

@Composable
fun LazyItemScope.NuclearOptionItem(currentFontSize: String, userPrefs: UserPreferences) {
    // The initial value is read from preferences only on first composition, and remember keeps it
    // after that. A change made to the preference elsewhere is therefore not shown while this item
    // stays composed.
    var nuclearOptionEnabled by remember { mutableStateOf(userPrefs.isNuclearOptionEnabled()) }

    SettingsCard(title = "Nuclear Option", currentFontSize = currentFontSize) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the leftover width, so the long description wraps
            // and the switch stays at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Force restart when stuck",
                    fontSize = getBodyFontSize(currentFontSize),
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "As a last resort, kills and restarts the entire app if WiFi Aware recovery exhausts all retry attempts. The app will briefly disappear and relaunch automatically.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = getSmallFontSize(currentFontSize),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A fixed gap keeps wrapped description text off the switch.
            Spacer(modifier = Modifier.width(16.dp))
            // Each toggle sets local state first, so the switch redraws at once, then persists the
            // same value.
            Switch(
                checked = nuclearOptionEnabled,
                onCheckedChange = { enabled ->
                    nuclearOptionEnabled = enabled
                    userPrefs.setNuclearOptionEnabled(enabled)
                }
            )
        }
    }
}
