/*
 * Handles the persistent notification toggle by saving the value to preferences and then copying
 * it into Compose state, the reverse order of KeepScreenOnChange.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class PersistentNotificationChange(private val userPrefs: UserPreferences, private val persistentNotification: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        userPrefs.setPersistentNotificationEnabled(enabled)
        persistentNotification.value = enabled
    }

}
