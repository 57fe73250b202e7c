/*
 * Renders the fixed text "OK". Because its receiver is RowScope, it can only be called inside row
 * content.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

@androidx.compose.runtime.Composable
internal fun RowScope.SosSentOkButtonLabel() {
    Text("OK")
}
