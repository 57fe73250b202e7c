/*
 * Applies a tips switch change to the caller's state and to preferences. Only when tips are turned
 * off does it also notify statsManager.
 */
package com.dralato.app.ui

import com.dralato.app.util.UserPreferences

internal class TipsEnabledChange(
    private val onTipsEnabledChange: (Boolean) -> Unit,
    private val userPrefs: UserPreferences,
    private val viewModel: DralatoViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onTipsEnabledChange(enabled)
        userPrefs.setTipsEnabled(enabled)
        if (!enabled) viewModel.statsManager.onTipsDisabled()
    }
}
