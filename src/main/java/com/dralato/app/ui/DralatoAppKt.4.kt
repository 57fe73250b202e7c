package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun PeerHealthSignalBars(model: DralatoViewModel) {
    val lastPeerDiscoveryTime by model.lastPeerDiscoveryTime.collectAsState(initial = null)
    val isWiFiAwareActive by model.isWiFiAwareActive.collectAsState(initial = false)
    var peerCount by remember { mutableStateOf(0) }
    
    // Re-read the active peer count whenever a new peer discovery is reported
    LaunchedEffect(lastPeerDiscoveryTime) {
        // The effect restarts on each new discovery timestamp. Until the first timestamp arrives,
        // the null initial value counts as no recent discovery.
        peerCount = model.activePeerCount
    }
    
    // Also re-read the active peer count periodically
    LaunchedEffect(Unit) {
        while (true) {
            // activePeerCount is read directly rather than collected. A drop to zero with no new
            // discovery therefore shows up only here, within 10 seconds.
            delay(10000) // Refresh every 10 seconds to catch zero peers case
            peerCount = model.activePeerCount
        }
    }
    
    // Calculate signal strength based on time since last peer discovery AND active peer count
    val currentTime = System.currentTimeMillis()
    // 2 * 60 * 1000 = 120000 ms.
    val twoMinutesAgo = currentTime - (2 * 60 * 1000)
    val lastDiscovery = lastPeerDiscoveryTime
    // Strength runs 0 to 4. Inactive WiFi Aware or zero peers gives 0 even if a discovery was
    // recent. A discovery counts as recent when it is at most two minutes old.
    val signalStrength = if (!isWiFiAwareActive || peerCount == 0) {
        0 // No peers or WiFi Aware inactive = 0 bars
    } else if (lastDiscovery != null && lastDiscovery >= twoMinutesAgo) {
        // Recent discoveries: strength grows with the number of peers
        when (peerCount) {
            1 -> 2
            2 -> 3
            else -> 4
        }
    } else {
        1 // Has peers but no recent discoveries
    }
    
    Row(
        modifier = Modifier.height(12.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        for (index in 1..4) {
            // Heights rise with the index. With bottom alignment the bars form a staircase, and
            // the tallest matches the 12.dp row.
            val barHeight = when (index) {
                1 -> 4.dp
                2 -> 7.dp
                3 -> 10.dp
                4 -> 12.dp
                else -> 4.dp
            }
            
            // Every lit bar takes the colour of the overall strength. For example, strength 3
            // lights bars 1 to 3 yellow and leaves bar 4 dimmed.
            val barColor = if (index <= signalStrength) {
                when (signalStrength) {
                    0 -> Color.Gray.copy(alpha = 0.3f)
                    1 -> Color.Red // Peers but no recent discoveries: Red
                    2 -> Color(0xFFFF9800) // 1 peer: Orange
                    3 -> Color(0xFFFFEB3B) // 2 peers: Yellow
                    4 -> Color.Green // 3+ peers: Green
                    else -> Color.Gray
                }
            } else {
                Color.Gray.copy(alpha = 0.3f)
            }
            
            Box(
                modifier = Modifier
                    .width(3.dp)
                    .height(barHeight)
                    .background(barColor)
            )
        }
    }
}

@Composable
fun RedStatusDialog(onDismiss: () -> Unit, context: Context, isAppLocked: Boolean = false) {
    SecureAlertDialog(
        isLocked = isAppLocked,
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onDismiss) {
                LockableText("OK")
            }
        },
        icon = { Icon(Icons.Default.Warning, contentDescription = null) },
        title = { LockableText("Dralato Unavailable") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "WiFi Aware is not supported or not active on this device. Dralato requires WiFi Aware to function.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "For more information about device compatibility, please visit:",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                TextButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://developer.android.com/develop/connectivity/wifi-aware"))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intent)
                    }
                ) {
                    LockableText(
                        "https://developer.android.com/develop/connectivity/wifi-aware",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )
}
