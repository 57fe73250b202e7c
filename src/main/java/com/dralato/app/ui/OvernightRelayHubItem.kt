/*
 * Supplies the Overnight Relay Hub entry for a lazy list as a SettingsCard whose body is the relay
 * hub settings content. Each state holder is passed on unchanged, so the card's controls read and
 * write the same MutableState objects the caller owns.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class OvernightRelayHubItem(private val currentFontSize: String, private val showOvernightLearnMore: MutableState<Boolean>, private val overnightRelayHubEnabled: MutableState<Boolean>, private val userPrefs: UserPreferences, private val showStartTimePicker: MutableState<Boolean>, private val overnightStartHour: MutableState<Int>, private val overnightStartMinute: MutableState<Int>, private val showEndTimePicker: MutableState<Boolean>, private val overnightEndHour: MutableState<Int>, private val overnightEndMinute: MutableState<Int>, private val overnightDisplayMode: MutableState<String>, private val keepScreenOn: MutableState<Boolean>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        // The content lambda builds a new OvernightRelayHubSettingsContent each time the card body
        // runs and calls it at once. The arguments must stay in that class's constructor order.
        SettingsCard(title = "Overnight Relay Hub", currentFontSize = currentFontSize, content = { OvernightRelayHubSettingsContent(currentFontSize, showOvernightLearnMore, overnightRelayHubEnabled, userPrefs, showStartTimePicker, overnightStartHour, overnightStartMinute, showEndTimePicker, overnightEndHour, overnightEndMinute, overnightDisplayMode, keepScreenOn)() })
    }

}
