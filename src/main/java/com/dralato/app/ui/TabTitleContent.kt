/*
 * Renders the given title as small 10 sp text kept to a single line.
 */
package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class TabTitleContent(
    private val title: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(title, fontSize = 10.sp, maxLines = 1)
    }
}
