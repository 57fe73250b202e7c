/*
 * Callback that raises the backup screen flag; it never sets it back to false.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class ShowBackupScreen(
    private val showBackupScreen: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showBackupScreen.value = true
    }
}
