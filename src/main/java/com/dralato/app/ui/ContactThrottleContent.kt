/*
 * Renders the contact throttle setting as a bold value label, an explanation and a slider, all
 * driven by a MutableState<Float> that the caller owns. Dragging the slider writes each new value
 * into that state, which recomposes the label as the thumb moves. Only when the drag ends is the
 * whole-number value saved to UserPreferences.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

class ContactThrottleContent(
    private val currentFontSize: String,
    private val contactThrottleLimit: MutableState<Float>,
    private val userPrefs: UserPreferences
) {
    @Composable operator fun invoke() {
        val fontSize = currentFontSize
        val throttleState = contactThrottleLimit
        val preferences = userPrefs
        Column {
            // toInt truncates the float, so the label shows whole numbers; after slider snapping
            // the value is normally whole already, so 30f shows as "30 msgs/min per sender".
            Text(
                text = "${throttleState.value.toInt()} msgs/min per sender",
                fontSize = getBodyFontSize(fontSize),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "A global setting that limits how many messages you accept per sender per rolling minute. Messages over the limit are ignored. The sender will retry automatically later.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = getSmallFontSize(fontSize),
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            // steps = 4 adds four stops between the ends, giving six snap positions over 10..60:
            // 10, 20, 30, 40, 50 and 60. onValueChange runs on every movement so the label follows
            // the thumb, while onValueChangeFinished writes to preferences once per gesture, so
            // only the final value is stored.
            Slider(
                value = throttleState.value,
                onValueChange = { throttleState.value = it },
                modifier = Modifier.fillMaxWidth(),
                valueRange = 10f..60f,
                steps = 4,
                onValueChangeFinished = {
                    preferences.contactThrottleLimit = throttleState.value.toInt()
                }
            )
            // These end labels repeat the slider's valueRange bounds, so they must be changed
            // together with that range.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("10", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = getSmallFontSize(fontSize), style = MaterialTheme.typography.bodySmall)
                Text("60", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = getSmallFontSize(fontSize), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
