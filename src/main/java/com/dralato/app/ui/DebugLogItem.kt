/*
 * Shows a "Debug Log" menu card as a lazy list item, and tapping the card runs the supplied
 * callback.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class DebugLogItem(
    private val currentFontSize: String,
    private val onShowDebugLog: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        MenuCard("Debug Log", currentFontSize, onClick = onShowDebugLog)
    }
}
