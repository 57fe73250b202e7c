package com.dralato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.network.PeerPenalty
import com.dralato.app.network.PeerViolationRecord
import com.dralato.app.network.ViolationMetrics
import com.dralato.app.protocol.DralatoProtocol
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Peers the reputation system has penalised: metrics, banned peers first, then the others; a
 * record can be unbanned/cleared, or all records cleared.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeerViolationsScreen(viewModel: DralatoViewModel, onBack: () -> Unit, isAppLocked: Boolean) {
    val scope = rememberCoroutineScope()
    val metrics = remember { mutableStateOf<ViolationMetrics?>(null) }
    val violations = remember { mutableStateOf(emptyList<PeerViolationRecord>()) }
    val peerToClear = remember { mutableStateOf<String?>(null) }
    val showClearAllDialog = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        violations.value = viewModel.getAllViolationRecords()
        metrics.value = viewModel.getViolationMetrics()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Peer Violations") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = ShowClearAllDialogAction(showClearAllDialog), content = PeerViolationsScreenLambdas.clearAllViolationsIcon)
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = PeerViolationsListContent(metrics, violations, peerToClear)
        )
    }

    val peerKey = peerToClear.value
    if (peerKey != null) {
        val record = violations.value.find { it.peerPublicKey == peerKey }
        val isBanned = record != null &&
            (record.currentPenalty is PeerPenalty.TempBanned || record.currentPenalty is PeerPenalty.Banned)
        val dismiss = ClearPeerSelectionAction(peerToClear)
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = dismiss,
            title = {
                Row { if (isBanned) PeerViolationsScreenLambdas.unbanPeerDialogTitle(this) else PeerViolationsScreenLambdas.clearViolationsDialogTitle(this) }
            },
            text = {
                Text(
                    "The violation record of ${DralatoProtocol.getShortHash(peerKey)} will be removed " +
                        "and the peer can communicate again."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = UnbanPeerAction(scope, viewModel, peerKey, violations, metrics, peerToClear),
                ) {
                    if (isBanned) PeerViolationsScreenLambdas.unbanPeerConfirmButtonLabel(this) else PeerViolationsScreenLambdas.clearViolationsConfirmButtonLabel()
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } }
        )
    }

    if (showClearAllDialog.value) {
        val dismiss = DismissClearAllDialogAction(showClearAllDialog)
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = dismiss,
            title = { Text("Clear All Violations?") },
            text = { Text("Every violation record is removed and all banned peers are unbanned.") },
            confirmButton = {
                TextButton(onClick = ClearAllViolationsAction(scope, viewModel, violations, metrics, showClearAllDialog)) {
                    Text("Clear All", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } }
        )
    }
}

private val violationTimeFormat = SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())

private fun formatViolationTime(time: Long): String = synchronized(violationTimeFormat) {
    violationTimeFormat.format(Date(time))
}

/**
 * One peer's record: short key, contact tag, points, count, first/last violation, penalty and the
 * unban/clear button.
 */
@Composable
internal fun ViolationRecordCard(record: PeerViolationRecord, onClearPeer: () -> Unit, isBanned: Boolean) {
    val (penaltyText, penaltyColor) = when (val penalty = record.currentPenalty) {
        is PeerPenalty.None -> "None" to MaterialTheme.colorScheme.onSurfaceVariant
        is PeerPenalty.Warned -> "Warned until ${formatViolationTime(penalty.until)}" to Color(0xFFFFA000)
        is PeerPenalty.Throttled -> "Throttled until ${formatViolationTime(penalty.until)}" to Color(0xFFFF6F00)
        is PeerPenalty.TempBanned -> "Temp banned until ${formatViolationTime(penalty.until)}" to MaterialTheme.colorScheme.error
        is PeerPenalty.Banned -> "Banned" to MaterialTheme.colorScheme.error
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    DralatoProtocol.getShortHash(record.peerPublicKey),
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                if (record.isContact) {
                    Spacer(Modifier.width(8.dp))
                    Box(
                        modifier = Modifier.background(MaterialTheme.colorScheme.tertiaryContainer, RoundedCornerShape(4.dp))
                    ) {
                        PeerViolationsScreenLambdas.violationRecordContactBadge()
                    }
                }
            }
            Text("Points: ${record.violationPoints} · Violations: ${record.violationCount}", style = MaterialTheme.typography.bodySmall)
            Text("First: ${formatViolationTime(record.firstViolation)}", style = MaterialTheme.typography.bodySmall)
            Text("Last: ${formatViolationTime(record.lastViolation)}", style = MaterialTheme.typography.bodySmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f)) { ViolationPenaltyText(penaltyText, penaltyColor)() }
                OutlinedButton(onClick = onClearPeer) { UnbanButtonLabel(isBanned)(this) }
            }
        }
    }
}

/**
 * Card explaining the graduated penalties.
 */
@Composable
internal fun ExplanationCard() {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            PeerViolationsScreenLambdas.penaltyExplanationText()
        }
    }
}

/**
 * The seven totals of the reputation system.
 */
@Composable
internal fun MetricsSummaryCard(metrics: ViolationMetrics) {
    SettingsCard(title = "Summary", accentColor = MaterialTheme.colorScheme.primary) {
        Text(
            "Total violations:   ${metrics.totalViolations}\n" +
                "Unique violators:   ${metrics.uniqueViolators}\n" +
                "Warned:             ${metrics.currentlyWarned}\n" +
                "Throttled:          ${metrics.currentlyThrottled}\n" +
                "Temp banned:        ${metrics.currentlyTempBanned}\n" +
                "Permanently banned: ${metrics.permanentlyBanned}\n" +
                "Contact violations: ${metrics.contactViolations}",
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
