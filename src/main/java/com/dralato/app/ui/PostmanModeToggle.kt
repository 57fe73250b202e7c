/*
 * Acts as a Boolean callback: it passes the value to setPostmanModeEnabled on the preferences,
 * then copies it into the shared Compose state so readers of that state recompose.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

internal class PostmanModeToggle(
    private val userPrefs: UserPreferences,
    private val postmanModeState: MutableState<Boolean>,
) : Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        userPrefs.setPostmanModeEnabled(enabled)
        postmanModeState.value = enabled
    }
}
