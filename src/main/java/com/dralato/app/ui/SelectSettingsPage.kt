/*
 * Callback that stores the given page as the current settings page, whatever page was current
 * before.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class SelectSettingsPage(
    private val settingsCurrentPage: MutableState<SettingsPage>
) : (SettingsPage) -> Unit {
    override operator fun invoke(it: SettingsPage) {
        settingsCurrentPage.value = it
    }
}
