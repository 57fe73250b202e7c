/*
 * Row content lambda that draws label as plain Text. It takes a RowScope so an instance fits a row
 * content slot.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SlotLabelText(
    private val label: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(text = label)
    }
}
