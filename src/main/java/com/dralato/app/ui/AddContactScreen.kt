package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import com.dralato.app.network.NearbyDevice
import com.dralato.app.protocol.DralatoProtocol
import kotlinx.coroutines.delay

/** Length of one discovery window of the add-contact screen (the step "Extend +5m" names). */
private const val DISCOVERY_WINDOW_MS = 5 * 60_000L

/**
 * Pairs with a nearby device: lists discovered devices, starts the key exchange and shows the
 * verification code both sides compare.
 */
@Composable
fun AddContactScreen(viewModel: DralatoViewModel, onBack: () -> Unit) {
    DisposableEffect(Unit) {
        viewModel.startDiscovery()
        StopDiscoveryOnDispose(viewModel)
    }
    val pairingState by viewModel.pairingState.collectAsState()
    val nearbyDevices by viewModel.nearbyDevices.collectAsState()
    val isRangingSupported by viewModel.isRangingSupported.collectAsState()
    val myName by viewModel.currentDiscoverableName.collectAsState()

    // Discovery runs in windows; each refresh starts a new one.
    var window by remember { mutableIntStateOf(0) }
    var windowEnded by remember { mutableStateOf(false) }
    LaunchedEffect(window) {
        windowEnded = false
        delay(DISCOVERY_WINDOW_MS)
        windowEnded = true
    }
    val refresh = RefreshDiscoveryAction(viewModel)
    val retry = RefreshDiscoveryRetryAction(viewModel)

    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ContactScreensBackButtonIcon)
            Text("Add Contact", style = MaterialTheme.typography.titleLarge)
        }
        myName?.let {
            Text("Others see you as: $it", style = MaterialTheme.typography.bodyMedium)
        }
        when (val state = pairingState) {
            is PairingState.Success -> {
                LaunchedEffect(Unit) { dismissAfterDelay(onBack) }
                ContactAddedMessage()
                TextButton(onClick = onBack, content = AddContactCloseButtonLabel)
            }
            is PairingState.Failed -> {
                Text(state.error, color = MaterialTheme.colorScheme.error)
                Button(onClick = { refresh(); window++ }, content = DiscoveryRefreshNowButtonContent)
            }
            else -> {
                if (state is PairingState.Discovering) {
                    Text("Discovering nearby devices…")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                Button(onClick = { refresh(); window++ }, content = DiscoveryRefreshNowButtonContent)
                if (windowEnded) {
                    DiscoveryWindowEndedHint()
                    Row {
                        TextButton(onClick = { retry(); window++ }, content = ExtendDiscoveryButtonLabel)
                        TextButton(onClick = { retry(); window++ }, content = DiscoverySmallRefreshButtonContent)
                    }
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(nearbyDevices.size) { i -> NearbyDeviceRow(nearbyDevices[i], isRangingSupported, viewModel) }
                }
            }
        }
    }

    (pairingState as? PairingState.VerificationRequired)?.let { state ->
        SecureAlertDialog(
            onDismissRequest = CancelPairingAction(viewModel),
            // The view model's scope, so the confirmation outlives this screen, which closes at once.
            confirmButton = { TextButton(onClick = ConfirmPairingAction(viewModel.viewModelScope, onBack, viewModel, state)) { Text("Confirm") } },
            dismissButton = { TextButton(onClick = CancelPairingAction(viewModel)) { Text("Cancel") } },
            title = { Text("Verify ${state.device.actualUsername}") },
            text = {
                Column {
                    Text("Confirm only if the other device shows the same code:")
                    Spacer(Modifier.height(8.dp))
                    Text(state.verificationCode, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                }
            },
        )
    }
}

@Composable
private fun NearbyDeviceRow(device: NearbyDevice, isRangingSupported: Boolean, viewModel: DralatoViewModel) {
    val showWarning = remember(device.discoverableName) { mutableStateOf(false) }
    val hasBeenClicked = remember(device.discoverableName) { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(device.actualUsername, fontWeight = FontWeight.SemiBold)
                if (isRangingSupported) {
                    Text("%.1f m away".format(device.distanceMeters), style = MaterialTheme.typography.bodySmall)
                }
            }
            Button(
                onClick = NearbyDeviceConnectAction(
                    DralatoProtocol.containsSuspiciousPattern(device.actualUsername),
                    InitiateKeyExchangeAction(viewModel, device),
                    showWarning,
                    hasBeenClicked,
                ),
            ) { with(NearbyDeviceConnectLabel(hasBeenClicked)) { invoke() } }
        }
    }
    if (showWarning.value) {
        SecureAlertDialog(
            onDismissRequest = { showWarning.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showWarning.value = false
                    hasBeenClicked.value = true
                    InitiateKeyExchangeAction(viewModel, device)()
                }) { Text("Connect anyway") }
            },
            dismissButton = { TextButton(onClick = { showWarning.value = false }) { Text("Cancel") } },
            title = { Text("Suspicious name") },
            text = { Text("The name \"${device.actualUsername}\" contains a link, e-mail address or phone number. Connect only if you know who this is.") },
        )
    }
}
