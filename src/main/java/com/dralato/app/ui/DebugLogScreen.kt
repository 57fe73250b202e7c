package com.dralato.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dralato.app.util.DebugLogger

/**
 * Device info (copyable) and, behind "View Live Logs", the live debug log filtered by level.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugLogScreen(viewModel: DralatoViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val myPublicKey = remember { viewModel.getMyPublicKey() }
    var showLiveLogs by remember { mutableStateOf(false) }
    val showCopiedMessage = remember { mutableStateOf(false) }

    LaunchedEffect(showCopiedMessage.value) {
        if (showCopiedMessage.value) hideCopiedMessageAfterDelay(showCopiedMessage)
    }

    if (!showLiveLogs) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Debug Log") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    },
                    actions = {
                        IconButton(onClick = CopyDeviceInfoAction(context, myPublicKey, viewModel, showCopiedMessage)) {
                            Icon(Icons.Default.ContentCopy, contentDescription = "Copy device info")
                        }
                    }
                )
            }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
                if (showCopiedMessage.value) CopiedLine()
                LazyColumn(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    content = DeviceInfoLazyContent(context, myPublicKey, onViewLiveLogs = { showLiveLogs = true })
                )
            }
        }
        return
    }

    BackHandler { showLiveLogs = false }
    val entries by DebugLogger.entries.collectAsState()
    val showDebug = remember { mutableStateOf(true) }
    val showInfo = remember { mutableStateOf(true) }
    val showWarn = remember { mutableStateOf(true) }
    val showError = remember { mutableStateOf(true) }
    val filteredEntries = entries.filter { entry ->
        when (entry.level) {
            DebugLogger.Level.DEBUG -> showDebug.value
            DebugLogger.Level.INFO -> showInfo.value
            DebugLogger.Level.WARN -> showWarn.value
            DebugLogger.Level.ERROR -> showError.value
        }
    }
    val listState = rememberLazyListState()
    // Follow the newest entry.
    LaunchedEffect(filteredEntries.size) {
        if (filteredEntries.isNotEmpty()) listState.scrollToItem(filteredEntries.size - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Live Logs") },
                navigationIcon = { LiveLogsBackButton { showLiveLogs = false } },
                actions = { TopBarActions(onBack = { showLiveLogs = false }, context, viewModel, myPublicKey, showCopiedMessage)(this) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            if (showCopiedMessage.value) CopiedLine()
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                FilterChip(selected = showDebug.value, onClick = ToggleDebugAction(showDebug), label = { Text("DEBUG") })
                FilterChip(selected = showInfo.value, onClick = ToggleInfoAction(showInfo), label = { Text("INFO") })
                FilterChip(selected = showWarn.value, onClick = ToggleWarnAction(showWarn), label = { Text("WARN") })
                FilterChip(selected = showError.value, onClick = ToggleErrorAction(showError), label = { Text("ERROR") })
            }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().background(Color.Black).padding(horizontal = 8.dp),
                content = LogEntriesContent(filteredEntries)
            )
        }
    }
}

@Composable
private fun CopiedLine() {
    Text(
        "Copied",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(8.dp)
    )
}

/** Back arrow of the live log's top bar. */
@Composable
fun LiveLogsBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

/** Label of the button that opens the live log. */
@Composable
fun RowScope.ViewLiveLogsLabel() {
    Text("View Live Logs")
}
