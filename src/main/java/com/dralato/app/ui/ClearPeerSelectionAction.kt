package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Drops the selected peer without changing any violation record.
 */
private class ClearPeerSelectionAction(
    private val peerToClearDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        PeerViolationsScreenLambda14(peerToClearDelegate, null)
    }
}
