/*
 * Returns a callback that saves SOS as enabled in the preferences, sets sosEnabled to match, and
 * then closes the confirm dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

fun EnableSosAction(
    userPrefs: UserPreferences,
    sosEnabled: MutableState<Boolean>,
    showSOSEnableConfirmDialog: MutableState<Boolean>
): () -> Unit = invoke@{
    userPrefs.setSosEnabled(true)
    sosEnabled.value = true
    showSOSEnableConfirmDialog.value = false
}
