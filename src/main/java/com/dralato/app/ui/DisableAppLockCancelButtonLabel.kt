/*
 * Supplies the "Cancel" label as a RowScope composable, the shape Material 3 button content slots
 * accept.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DisableAppLockCancelButtonLabel {
    val content: @Composable RowScope.() -> Unit = {
                    Text("Cancel")
            }
}
