package com.dralato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.util.DebugLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Queue statistics straight from the database: system status, outbox, relay queue and the stuck
 * outbox rows.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatabaseDebugScreen(viewModel: DralatoViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val healthDashboard = remember { mutableStateOf("Loading...") }
    val outboxStats = remember { mutableStateOf("Loading...") }
    val relayStats = remember { mutableStateOf("Loading...") }
    val stuckMessages = remember { mutableStateOf("") }
    val isRefreshing = remember { mutableStateOf(false) }
    val refresh = RefreshStatsAction(scope, isRefreshing, context, healthDashboard, outboxStats, relayStats, stuckMessages)

    LaunchedEffect(Unit) { refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Queue Stats") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Button(
                onClick = refresh,
                enabled = !isRefreshing.value,
                modifier = Modifier.fillMaxWidth(),
                content = { RefreshStatsButtonLabel(isRefreshing)(this) }
            )
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = DatabaseDebugListContent(healthDashboard, outboxStats, relayStats, stuckMessages)
            )
        }
    }
}

/**
 * Reads the outbox and relay queue on IO and writes the four reports. The stuck report starts with
 * "$n Stuck"; a row is stuck when it is due and has already had a fast retry (as
 * [MessageStatsInfo.isStuck]).
 */
fun loadQueueStats(
    scope: CoroutineScope,
    isRefreshing: MutableState<Boolean>,
    context: Context,
    healthDashboard: MutableState<String>,
    outboxStats: MutableState<String>,
    relayStats: MutableState<String>,
    stuckMessages: MutableState<String>
) {
    isRefreshing.value = true
    scope.launch {
        try {
            val reports = withContext(Dispatchers.IO) {
                val repository = DralatoRepository(DralatoDatabase.getDatabase(context))
                val now = System.currentTimeMillis()
                val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                val queued = repository.getQueuedMessages().first()
                val queuedCount = repository.getQueuedCountOnce()
                val totalCount = repository.getTotalQueuedCountOnce()
                val expiredCount = repository.getExpiredCount().first()
                val relayMessages = repository.getActiveRelayMessages()
                val relayCount = repository.getActiveRelayCount()
                val relayStorage = repository.getRelayStorageUsed()
                val nextBatch = repository.getNextBatchTime()

                val health = buildString {
                    appendLine("Outbox queued:   $queuedCount")
                    appendLine("Outbox total:    $totalCount")
                    appendLine("Outbox expired:  $expiredCount")
                    appendLine("Relay active:    $relayCount")
                    appendLine("Relay storage:   ${relayStorage / 1024} KB")
                    append("Next batch:      ")
                    append(if (nextBatch != null && nextBatch > 0L) timeFormat.format(Date(nextBatch)) else "none")
                }

                val outbox = buildString {
                    appendLine("Queued rows: ${queued.size}")
                    appendLine("By priority:")
                    queued.groupingBy { it.priority }.eachCount().toSortedMap().forEach { (priority, n) ->
                        appendLine("  $priority: $n")
                    }
                    appendLine("By type:")
                    queued.groupingBy { it.messageType ?: "TEXT" }.eachCount().toSortedMap().forEach { (type, n) ->
                        appendLine("  $type: $n")
                    }
                    val oldest = queued.minOfOrNull { it.createdAt }
                    append("Oldest: ")
                    append(if (oldest != null) "${(now - oldest) / 60_000} min ago" else "none")
                }

                val relay = buildString {
                    appendLine("Active relay messages: ${relayMessages.size}")
                    appendLine("Storage: ${relayStorage / 1024} KB")
                    val oldest = relayMessages.minOfOrNull { it.receivedAt }
                    append("Oldest: ")
                    append(if (oldest != null) "${(now - oldest) / 60_000} min ago" else "none")
                }

                val stuckRows = queued.filter { it.scheduledSendAt <= now && it.fastRetryCount > 0 }
                val stuck = buildString {
                    append("${stuckRows.size} Stuck")
                    stuckRows.forEach { row ->
                        appendLine()
                        append(
                            "#${row.id} ${row.messageType ?: "TEXT"} to ${row.recipientPublicKey.take(8)} " +
                                "due ${timeFormat.format(Date(row.scheduledSendAt))}, fast retries ${row.fastRetryCount}"
                        )
                    }
                }
                listOf(health, outbox, relay, stuck)
            }
            loadQueueStatsSuccess(
                reports[0], reports[1], reports[2], reports[3],
                healthDashboard, outboxStats, relayStats, stuckMessages, isRefreshing
            )
        } catch (e: Exception) {
            DebugLogger.e("DatabaseDebug", "Loading queue stats failed", e)
            loadQueueStatsError(e, healthDashboard, outboxStats, relayStats, stuckMessages, isRefreshing)
        }
    }
}
