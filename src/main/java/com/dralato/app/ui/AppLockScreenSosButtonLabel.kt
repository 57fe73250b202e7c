/*
 * Draws the SOS button text from shared state: a red "SOS" while sending is allowed, and otherwise
 * a gray label with the remaining cooldown in brackets.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class AppLockScreenSosButtonLabel(
    private val canSendSOS: MutableState<Boolean>,
    private val sosCooldownSeconds: MutableState<Int>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(
            text = if (canSendSOS.value) "SOS" else "SOS (" + formatTime(sosCooldownSeconds.value) + ")",
            color = if (canSendSOS.value) Color.Red else Color.Gray,
            fontWeight = FontWeight.Bold
        )
    }
}
