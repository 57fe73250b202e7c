package com.dralato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun NetworkStatusIndicator(viewModel: DralatoViewModel) {
    val isWiFiAwareActive by viewModel.isWiFiAwareActive.collectAsState(initial = false)
    val lastPeerDiscoveryTime by viewModel.lastPeerDiscoveryTime.collectAsState(initial = null)
    var showDialog by remember { mutableStateOf(false) }
    val context = androidx.compose.ui.platform.LocalContext.current
    var currentMinute by remember { mutableStateOf(System.currentTimeMillis() / 60000) }
    // Starts once when this enters composition and is cancelled when it leaves, so the endless
    // loop stops with it.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(60000)
            currentMinute = System.currentTimeMillis() / 60000
        }
    }
    // When Wi-Fi Aware is inactive, the status is red whatever the last discovery time.
    val status = if (!isWiFiAwareActive) {
        NetworkStatus.RED
    } else {
        // Peers count only if discovered within the last 900,000 ms (15 × 60 × 1000). A discovery
        // exactly at the window start still counts as recent.
        val peerWindowStart = System.currentTimeMillis() - (15 * 60 * 1000)
        val lastPeer = lastPeerDiscoveryTime
        // No discovery yet (null) shows orange, the same as a stale one.
        if (lastPeer != null && lastPeer >= peerWindowStart) NetworkStatus.GREEN else NetworkStatus.ORANGE
    }
    val color = when (status) {
        NetworkStatus.RED -> Color.Red
        NetworkStatus.ORANGE -> Color(0xFFFF9800)
        NetworkStatus.GREEN -> Color.Green
    }
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(color)
            .clickable { showDialog = true }
    )
    if (showDialog) {
        // The dialog follows the current status, so it switches if the status changes while it is
        // open.
        when (status) {
            NetworkStatus.RED -> RedStatusDialog(onDismiss = { showDialog = false }, context = context, false)
            NetworkStatus.ORANGE -> OrangeStatusDialog(onDismiss = { showDialog = false }, isAppLocked = false)
            NetworkStatus.GREEN -> GreenStatusDialog(onDismiss = { showDialog = false }, false)
        }
    }
}

@Composable
fun OrangeStatusDialog(onDismiss: () -> Unit, isAppLocked: Boolean = false) {
    SecureAlertDialog(
        isAppLocked = isAppLocked,
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onDismiss
            ) { Text("OK") }
        },
        icon = { Icon(Icons.Filled.Warning, contentDescription = null) },
        title = { Text("WiFi Aware Active - No Peers Detected") },
        text = { Text("WiFi Aware is on, but no peers have been discovered in the last 15 minutes.") }
    )
}
