/*
 * Copies the relay hub mode flag from user preferences into shared state when invoked, so the UI
 * shows the stored value.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class LoadRelayHubModeAction(
    private val userPrefs: UserPreferences,
    private val isRelayHubMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isRelayHubMode.value = userPrefs.isRelayHubModeEnabled()
    }
}
