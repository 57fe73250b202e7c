/*
 * Close label text; its RowScope receiver lets it fill Row-scoped content slots such as a Material
 * Button's content.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AddMemberDialogCloseButtonLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Close")
}
