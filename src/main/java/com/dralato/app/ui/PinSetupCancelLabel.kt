/*
 * Renders row-scoped label content whose text follows the shared step state: only step 2 shows
 * Back, and any other value shows Cancel.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PinSetupCancelLabel(private val step: MutableState<Int>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(textButtonScope: RowScope) {
        Text(if (this.step.value == 2) "Back" else "Cancel")
    }
}
