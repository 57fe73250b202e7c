/*
 * Adapts the send-mode settings to a lazy list item. When invoked with a LazyItemScope, it renders
 * a SettingsCard titled "Send Mode". The card's content is a SendModeCardContent built from the
 * same font size, learn-more flag, send-mode state and preferences. All state objects are passed
 * through unchanged, so the card and its content share them.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

internal class SendModeCardItem(
    private val currentFontSize: String,
    private val showSendModeLearnMoreState: MutableState<Boolean>,
    private val sendModeState: MutableState<String>,
    private val userPrefs: UserPreferences,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        SettingsCard(
            "Send Mode",
            currentFontSize,
            content = { SendModeCardContent(
                currentFontSize = currentFontSize,
                showSendModeLearnMoreState = showSendModeLearnMoreState,
                sendModeState = sendModeState,
                userPrefs = userPrefs,
            )() },
        )
    }
}
