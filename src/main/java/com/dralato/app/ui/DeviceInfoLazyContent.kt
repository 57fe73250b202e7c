/*
 * Adds two items to a lazy list. The first is a card that shows the device info for the given
 * public key in small monospace type, and the second is a full-width button that hands control to
 * onViewLiveLogs.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

class DeviceInfoLazyContent(
    private val context: Context,
    private val myPublicKey: String,
    private val onViewLiveLogs: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            SettingsCard(title = "Device Info", accentColor = MaterialTheme.colorScheme.primary) {
                // Fetched inside the item's composable content without being remembered, so the
                // text is built again whenever this card recomposes, not once when the list is
                // filled.
                val deviceInfo =
                    com.dralato.app.util.DebugLogger
                        .getDeviceInfo(context, myPublicKey)
                Text(
                    text = deviceInfo,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp
                )
            }
        }

        scope.item {
            // The callback is passed through unchanged, so the list never navigates by itself and
            // the caller decides what viewing live logs does.
            Button(onClick = onViewLiveLogs, modifier = Modifier.fillMaxWidth()) {
                ViewLiveLogsLabel()
            }
        }
    }
}
