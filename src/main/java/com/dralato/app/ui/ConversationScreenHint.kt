/*
 * Placeholder text for the message field, showing a relay-hub notice when isRelayHubMode was set
 * at construction.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlin.jvm.internal.Lambda

internal class ConversationScreenHint(
    private val isRelayHubMode: Boolean
) : Lambda<Unit>(2) {

    @Composable
    fun invoke() {
        Text(if (isRelayHubMode) "Relay hub mode - messaging disabled" else "Drop a message into the void...")
    }
}
