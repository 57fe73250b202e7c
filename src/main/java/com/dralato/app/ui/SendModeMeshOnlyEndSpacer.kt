/*
 * Inserts a fixed 4 dp of vertical space; only the height is set, so it adds a gap without any
 * visible content.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SendModeMeshOnlyEndSpacer {
    @Composable
    fun invoke(item: LazyItemScope) {
        Spacer(modifier = Modifier.height(4.dp))
    }
}
