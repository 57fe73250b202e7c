package com.dralato.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dralato.app.util.BackupFileManager
import kotlinx.coroutines.launch

/**
 * Lists the backups stored in the app's files: a tap selects one (its details and restore button
 * show under the list), a long press opens the sheet with restore, save, share and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupsGalleryScreen(onBack: () -> Unit, onRestore: (String) -> Unit, isAppLocked: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val manager = remember { BackupFileManager(context) }
    val backups = remember { mutableStateOf(manager.getAllBackups()) }
    val selectedBackup = remember { mutableStateOf<BackupFileManager.StoredBackup?>(null) }
    val bottomSheetBackup = remember { mutableStateOf<BackupFileManager.StoredBackup?>(null) }
    val showBottomSheet = remember { mutableStateOf(false) }
    val backupToDelete = remember { mutableStateOf<BackupFileManager.StoredBackup?>(null) }
    val showDeleteSingleDialog = remember { mutableStateOf(false) }
    val showDeleteAllDialog = remember { mutableStateOf(false) }

    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            scope.launch { importBackupFromUri(manager, context, uri, backups) }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Backups") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { importLauncher.launch(arrayOf("application/json", "*/*")) }) {
                        Icon(Icons.Default.FileOpen, contentDescription = "Import backup")
                    }
                    if (backups.value.isNotEmpty()) {
                        IconButton(onClick = { showDeleteAllDialog.value = true }, content = DeleteAllBackupsButtonIcon)
                    }
                }
            )
        }
    ) { padding ->
        val list = backups.value
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            if (list.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        "No backups yet. Create one in Settings › Backup & Restore, or import a backup file.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(
                        list.size,
                        key = ItemKeyAt({ it.fileName }, list),
                        contentType = ItemContentTypeAt(NullItemKey, list)
                    ) { i ->
                        BackupItemContent(list, selectedBackup, bottomSheetBackup, showBottomSheet)(this, i)
                    }
                }
            }

            val selected = selectedBackup.value
            if (selected != null && list.contains(selected)) {
                Spacer(Modifier.height(12.dp))
                Card(modifier = Modifier.fillMaxWidth(), content = AboutThisBackupCardContent)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Button(
                        onClick = { onRestore(manager.readBackupFile(selected)) },
                        modifier = Modifier.weight(1f),
                        content = RestoreThisBackupButtonContent
                    )
                    Spacer(Modifier.width(8.dp))
                    IconButton(onClick = { scope.launch { downloadBackup(context, selected) } }) {
                        SaveBackupToDownloadsIcon()
                    }
                }
            }
        }
    }

    if (showBottomSheet.value && bottomSheetBackup.value != null) {
        ModalBottomSheet(onDismissRequest = { showBottomSheet.value = false }) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(
                    bottomSheetBackup.value?.formattedDate ?: "",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = RestoreBackupAction(bottomSheetBackup, manager, onRestore, showBottomSheet)) {
                    Text("Restore")
                }
                TextButton(onClick = SaveBackupToDownloadsAction(bottomSheetBackup, scope, context, showBottomSheet)) {
                    SaveBackupToDownloadsIcon()
                    Spacer(Modifier.width(8.dp))
                    Text("Save to Downloads")
                }
                TextButton(onClick = ShareBackupAction(bottomSheetBackup, context, showBottomSheet)) {
                    BackupSheetShareIcon()
                    Spacer(Modifier.width(8.dp))
                    Text("Share")
                }
                TextButton(onClick = OpenDeleteBackupDialogAction(bottomSheetBackup, backupToDelete, showDeleteSingleDialog, showBottomSheet)) {
                    BackupSheetDeleteIcon()
                    Spacer(Modifier.width(8.dp))
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
                TextButton(onClick = { showBottomSheet.value = false }) {
                    BackupSheetCloseIcon()
                    Spacer(Modifier.width(8.dp))
                    Text("Close")
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    if (showDeleteSingleDialog.value) {
        val close = CloseDeleteDialogAction(showDeleteSingleDialog, backupToDelete)
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = close,
            icon = DeleteBackupDialogIcon,
            title = { Text("Delete Backup?") },
            text = { Text("${backupToDelete.value?.fileName ?: ""} will be deleted from this device. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = DeleteBackupAction(backupToDelete, manager, backups, showDeleteSingleDialog)) {
                    Text("Delete", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = close) { Text("Cancel") } }
        )
    }

    if (showDeleteAllDialog.value) {
        val dismiss = DismissDeleteAllDialogAction(showDeleteAllDialog)
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = dismiss,
            icon = DeleteBackupDialogIcon,
            title = { Text("Delete All Backups?") },
            text = { Text("All ${backups.value.size} backups stored on this device will be deleted. This cannot be undone.") },
            confirmButton = {
                TextButton(onClick = DeleteAllBackupsAction(manager, backups, showDeleteAllDialog)) {
                    Text("Delete All", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Cancel") } }
        )
    }
}

/**
 * One stored backup: its date, file name and size. A tap selects it, a long press opens its sheet.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun BackupCard(backup: BackupFileManager.StoredBackup, onClick: () -> Unit, onLongClick: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(backup.formattedDate, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            Text(backup.fileName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("${backup.file.length() / 1024} KB", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
