/*
 * Shows a fixed prompt asking the user to turn on the fingerprint option that Two-Factor Unlock
 * depends on.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EnableFingerprintPromptText {
    @Composable
    fun invoke() {
        Text(text = "Two-Factor Unlock requires fingerprint authentication to be enabled. Would you like to enable the \"Use Fingerprint\" option now?")
    }
}
