/*
 * Handles the overnight relay hub switch. It saves the new value to user preferences first, then
 * writes it into the shared state that the UI reads.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

import com.dralato.app.util.UserPreferences

import kotlin.jvm.internal.Lambda

internal class OvernightRelayHubToggle(
    private val userPrefs: UserPreferences,
    private val overnightRelayHubEnabled: MutableState<Boolean>,
) : Lambda<Unit>(1), (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        userPrefs.setOvernightRelayHubEnabled(enabled)
        overnightRelayHubEnabled.value = enabled
    }
}
