/*
 * Puts the chunk-size editor inside a titled settings card for a lazy list, passing the shared
 * text state and preferences straight through to the content.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class WifiAwareChunkSizeItem(
    private val currentFontSize: String,
    private val chunkSizeText: MutableState<String>,
    private val userPrefs: UserPreferences
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The content lambda builds a new WifiAwareChunkSizeContent and invokes it at once
        // whenever the card composes its slot.
        SettingsCard(
            title = "WiFi Aware Chunk Size",
            currentFontSize = currentFontSize,
            content = { WifiAwareChunkSizeContent(currentFontSize, chunkSizeText, userPrefs)() }
        )
    }
}
