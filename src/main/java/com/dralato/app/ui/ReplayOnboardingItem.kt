/*
 * Shows a "Replay Onboarding" menu card as a lazy list item, and tapping the card runs the replay
 * callback.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ReplayOnboardingItem(
    private val currentFontSize: String,
    private val onReplayOnboarding: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MenuCard("Replay Onboarding", currentFontSize, onClick = onReplayOnboarding)
    }
}
