/*
 * Renders one lazy-list entry: a SettingsCard titled Postman Mode holding a two-line text column
 * and a Switch. The switch shows postmanModeState.value and passes changes to a PostmanModeToggle
 * built from userPrefs and that same state, so its position follows whatever the state holds at
 * recomposition.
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

// List item with the Postman Mode settings card and its toggle.
internal class PostmanModeItem(
    private val currentFontSize: String,
    private val postmanModeState: MutableState<Boolean>,
    private val userPrefs: UserPreferences
) {
    @Composable
    fun LazyItemScope.invoke() {
        SettingsCard(
            title = "Postman Mode",
            currentFontSize = currentFontSize
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text column all width left after the spacer and switch, so
                // long descriptions wrap rather than push the switch out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Carry messages for contacts",
                        fontSize = getBodyFontSize(currentFontSize),
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = "Keep messages for contacts until direct delivery",
                        fontSize = getSmallFontSize(currentFontSize),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                Spacer(modifier = Modifier.width(16.dp))
                // checked reads the MutableState, so the switch redraws when that state changes; a
                // new toggle object is built on every recomposition.
                Switch(
                    checked = postmanModeState.value,
                    onCheckedChange = PostmanModeToggle(userPrefs, postmanModeState)
                )
            }
        }
    }
}
