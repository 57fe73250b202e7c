/*
 * Shows one fixed message as composable content, tinted with the current Material theme's error
 * color.
 */
package com.dralato.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PinSetupErrorText(private val message: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(text = this.message, color = MaterialTheme.colorScheme.error)
    }
}
