/*
 * Persists "direct_only" via UserPreferences, then mirrors the same literal into sendMode state so
 * the shown selection recomposes.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

/**
 * Send-mode selector — Direct Only.
 */
internal class SetSendModeDirectOnlyClick(
    private val userPrefs: UserPreferences,
    private val sendMode: MutableState<String>
) : () -> Unit {
    override fun invoke() { userPrefs.setSendMode("direct_only"); sendMode.value = "direct_only" }
}
