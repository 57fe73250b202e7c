/*
 * Shows a share icon button whose only effect is to set the caller-owned flag to true. The button
 * never sets it back to false, so the owner of that state has to reset it.
 */
package com.dralato.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun AccountSharePickerButton(showShowcaseSharePicker: MutableState<Boolean>) {
    // The click lambda is remembered per state object, so recompositions reuse one instance unless
    // a different MutableState is passed in.
    IconButton(
        onClick = remember(showShowcaseSharePicker) { { showShowcaseSharePicker.value = true } }
    ) {
        Icon(imageVector = Icons.Default.Share, contentDescription = null)
    }
}
