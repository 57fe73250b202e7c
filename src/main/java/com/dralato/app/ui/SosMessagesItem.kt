/*
 * Supplies a lazy-list item that shows an SOS settings card with explanatory text above a row that
 * pairs a label with a switch. The switch displays sosEnabled, and SosEnabledChange builds its
 * change handler from the preferences, the shared sosEnabled state and the
 * showSOSEnableConfirmDialog flag, which EnableSosAction and DismissSosDialogAction both reset to
 * false.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

fun SosMessagesItem(
    currentFontSize: String,
    sosEnabled: MutableState<Boolean>,
    userPrefs: UserPreferences,
    showSOSEnableConfirmDialog: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = invoke@{
    SettingsCard(title = "SOS Messages", currentFontSize = currentFontSize) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Allow sending SOS Message to your emergency contacts via the mesh network.",
                fontSize = getBodyFontSize(currentFontSize)
            )
            // SpaceBetween pushes the label to the start of the full-width row and the switch to
            // its end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Enable SOS Messages",
                    fontSize = getBodyFontSize(currentFontSize),
                    fontWeight = FontWeight.Medium
                )
                // Because checked reads sosEnabled.value, the switch position changes only when
                // that state is written, as EnableSosAction does.
                Switch(
                    checked = sosEnabled.value,
                    onCheckedChange = SosEnabledChange(userPrefs, showSOSEnableConfirmDialog, sosEnabled)
                )
            }
        }
    }
}
