/*
 * Selects the stats overnight mode by writing the same string to preferences and to the observed
 * Compose state.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class OvernightStatsModeAction(private val userPrefs: UserPreferences, private val overnightDisplayMode: MutableState<String>) : () -> Unit {
    override fun invoke() {
        userPrefs.overnightDisplayMode = "stats"
        overnightDisplayMode.value = "stats"
    }

}
