/*
 * Holds the "Enable Fingerprint" text shown on the fingerprint prompt's confirm button.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

/**
 * Declared with a RowScope receiver so it fits a button's content slot.
 */
@JvmField
@Stable
val enableFingerprintPromptConfirmButtonLabel: @Composable RowScope.() -> Unit =
    {
            Text(text = "Enable Fingerprint")
        }
