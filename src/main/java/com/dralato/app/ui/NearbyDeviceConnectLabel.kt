/*
 * Labels the connect button, switching from "Connect" to "Connecting..." once the shared clicked
 * flag turns true.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

class NearbyDeviceConnectLabel(
    private val hasBeenClicked: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the state inside composition makes the label recompose when the flag changes.
        Text(
            text = if (hasBeenClicked.value) "Connecting..." else "Connect",
            color = Color.White
        )
    }
}
