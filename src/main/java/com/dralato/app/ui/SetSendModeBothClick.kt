/*
 * Click handler that persists send mode "both" via UserPreferences, then mirrors it into sendMode
 * state for recomposition.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

internal class SetSendModeBothClick(
    private val userPrefs: UserPreferences,
    private val sendMode: MutableState<String>
) : () -> Unit {
    override fun invoke() { userPrefs.setSendMode("both"); sendMode.value = "both" }
}
