/*
 * Shows a "Peer Reputation" menu card as a lazy list item, and tapping the card runs the
 * peer-violations callback.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class PeerReputationItem(
    private val currentFontSize: String,
    private val hasActiveViolations: Boolean,
    private val onShowPeerViolations: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The tint is red while hasActiveViolations is true; otherwise null is passed, so MenuCard
        // decides the colour.
        MenuCard(
            "Peer Reputation",
            currentFontSize,
            tint = if (hasActiveViolations) Color.Red else null,
            onClick = onShowPeerViolations
        )
    }
}
