/*
 * Supplies the content of a row-scoped button, with the label Unban for a banned peer and Clear
 * otherwise.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class UnbanButtonLabel(
    private val isBanned: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(if (isBanned) "Unban" else "Clear")
    }
}
