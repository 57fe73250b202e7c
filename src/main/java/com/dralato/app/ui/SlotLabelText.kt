package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Row content that shows only the given label; the RowScope and change flags are not used.
 */
private class SlotLabelText(
    private val label: String
) : kotlin.jvm.functions.Function3<RowScope, Composer?, Int, Unit> {
    @Composable
    override fun invoke(rowScope: RowScope, `$composer`: Composer?, `$changed`: Int) {
        Text(text = label)
    }
}
