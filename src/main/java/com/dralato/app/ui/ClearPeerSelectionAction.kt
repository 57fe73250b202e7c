/*
 * Resets the selected peer to null, so no peer is pending a clear.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ClearPeerSelectionAction(
    private val peerToClearDelegate: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        peerToClearDelegate.value = null
    }
}
