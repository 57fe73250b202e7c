/*
 * Handles the SOS switch asymmetrically. Turning it on only opens a confirm dialog and changes no
 * setting, while turning it off writes false to preferences and sosEnabled at once.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

internal class SosEnabledChange(
    private val userPrefs: UserPreferences,
    private val showSosEnableConfirmDialog: MutableState<Boolean>,
    private val sosEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        if (enabled) {
            showSosEnableConfirmDialog.value = true
        } else {
            userPrefs.setSosEnabled(false)
            sosEnabled.value = false
        }
    }
}
