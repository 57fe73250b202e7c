package com.dralato.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds a 4dp vertical gap between stacked texts inside a lazy list item.
 */
internal object BatterySaverModeEndSpacer {

    /**
     * Identical to HybridModeEndSpacer, so changing the gap here leaves the other one
     * unchanged.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(4.dp))
    }
}
