/*
 * Holds the Cancel text shown on the fingerprint prompt's cancel button.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable

/**
 * The RowScope receiver matches the content slot type of Material 3 buttons.
 */
@JvmField
@Stable
val enableFingerprintPromptCancelButtonLabel: @Composable RowScope.() -> Unit =
    {
            Text(text = "Cancel")
        }
