/*
 * Copies each toggle value into includeUsername, the flag ShareAchievementsAction reads when
 * building its share URL.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

// Helper callback for include username change
internal class IncludeUsernameChangeCallback(
    private val includeUsername: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        includeUsername.value = checked
    }
}
