/*
 * Handles a Boolean toggle for keeping the screen on overnight by updating the Compose state first
 * and then saving the preference.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class KeepScreenOnChange(private val userPrefs: UserPreferences, private val keepScreenOn: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        keepScreenOn.value = enabled
        userPrefs.setOvernightKeepScreenOn(enabled)
    }

}
