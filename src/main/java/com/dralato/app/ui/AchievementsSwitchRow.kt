/*
 * Draws a full-width row for hiding achievements, with the label at the left edge and the switch
 * at the right, centred vertically. The switch only mirrors achievementsHidden as passed in. A
 * toggle appears on screen only once the caller's callback changes that state and the row
 * recomposes with the new value.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.CoroutineScope

internal class AchievementsSwitchRow(
    private val currentFontSize: String,
    private val achievementsHidden: Boolean,
    private val viewModel: DralatoViewModel,
    private val scope: CoroutineScope,
    private val onAchievementsHiddenChange: (Boolean) -> Unit,
    private val userPrefs: UserPreferences
) {
    @Composable
    fun content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Hide achievement badges and popups", fontSize = getBodyFontSize(currentFontSize))
            // The handler is rebuilt from this row's fields on each composition. It decides by
            // itself whether hiding happens at once or waits for the award delay.
            Switch(
                checked = achievementsHidden,
                onCheckedChange = AchievementsHiddenChange(viewModel, scope, onAchievementsHiddenChange, userPrefs)
            )
        }
    }
}
