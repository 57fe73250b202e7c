/*
 * Shows the persistent-notification toggle inside a SettingsCard, with a text column explaining
 * the option and a Switch bound to a MutableState<Boolean> that the caller owns. The Switch
 * position reflects that state. Toggle events go to a PersistentNotificationChange built from the
 * same userPrefs and state, so this class never writes the setting itself.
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

class PersistentNotificationItem(
    private val currentFontSize: String,
    private val persistentNotification: MutableState<Boolean>,
    private val userPrefs: UserPreferences
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        SettingsCard(
            title = "Persistent Notification",
            currentFontSize = currentFontSize
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all the width left after the spacer and the
                // Switch, so a long description wraps instead of pushing the Switch off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Keep notification visible",
                        fontSize = getBodyFontSize(currentFontSize),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Recreates the background service notification when you open the app, helping keep Dralato active",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = getSmallFontSize(currentFontSize),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // This fixed gap keeps wrapped description text from running into the Switch.
                Spacer(modifier = Modifier.width(16.dp))
                // checked reads persistentNotification.value, so the Switch moves only when that
                // state is written. A new PersistentNotificationChange is created on each
                // recomposition.
                Switch(
                    checked = persistentNotification.value,
                    onCheckedChange = PersistentNotificationChange(userPrefs, persistentNotification)
                )
            }
        }
    }
}
