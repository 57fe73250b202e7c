package com.dralato.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Material 3 alert dialog that is not drawn while the app is locked.
 *
 * A dialog is its own window and would sit above the lock screen the shell draws over the app.
 * The caller's show-flag stays set, so the dialog comes back once the app is unlocked.
 */
@Composable
fun SecureAlertDialog(
    isAppLocked: Boolean = false,
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    icon: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    if (isAppLocked) return
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        icon = icon,
        title = title,
        text = text,
    )
}
