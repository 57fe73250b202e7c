/*
 * Labels the PIN setup button "Next" while step is 1 and "Confirm" for any other step value.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.PinSetupButtonLabel(step: MutableState<Int>) {
    Text(if (step.value == 1) "Next" else "Confirm")
}
