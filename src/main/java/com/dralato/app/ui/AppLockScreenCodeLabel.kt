/*
 * Supplies the field label: "PIN" for a PIN lock and "Code" otherwise.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class AppLockScreenCodeLabel(private val isPinLock: Boolean) {
    @Composable
    operator fun invoke() {
        Text(if (isPinLock) "PIN" else "Code")
    }
}
