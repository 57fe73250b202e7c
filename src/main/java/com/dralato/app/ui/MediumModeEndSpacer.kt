/*
 * Supplies a fixed 4 dp vertical gap as a lazy-list item, with no content of its own, to close off
 * the Medium mode block.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val MediumModeEndSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(4.dp))
}
