/*
 * When invoked, resets the shared scroll-target setting state to null.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

class ClearScrollToSettingAction(
    private val scrollToSetting: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scrollToSetting.value = null
    }
}
