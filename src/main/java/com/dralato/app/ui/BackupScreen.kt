package com.dralato.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dralato.app.backup.BackupResult
import com.dralato.app.backup.PasswordRequirements
import com.dralato.app.backup.RestoreResult
import com.dralato.app.util.BackupFileManager
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates an encrypted backup (password + generated backup code) or, with [restoreContent] picked
 * in the gallery, restores one. Key derivation (Argon2id, 64 MiB) runs off the main thread.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupScreen(
    viewModel: DralatoViewModel,
    currentFontSize: String,
    onBack: () -> Unit,
    onUsernameRefresh: () -> Unit,
    onOpenGallery: () -> Unit,
    restoreContent: String?,
    isAppLocked: Boolean
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val bodySize = getBodyFontSize(currentFontSize)

    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var includeMessages by remember { mutableStateOf(true) }
    var includeStats by remember { mutableStateOf(true) }
    var isWorking by remember { mutableStateOf(false) }
    var backupResult by remember { mutableStateOf<BackupResult?>(null) }

    var restorePassword by remember { mutableStateOf("") }
    var restoreCode by remember { mutableStateOf("") }
    var restoreResult by remember { mutableStateOf<RestoreResult?>(null) }
    var showRestoreConfirm by remember { mutableStateOf(false) }

    val canCreate = PasswordRequirements.isValid(password) && password == confirmPassword && !isWorking

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (restoreContent != null) "Restore Backup" else "Backup & Restore") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (restoreContent != null) {
                // ── Restore a backup picked in the gallery ──
                Text("Enter the password and backup code you got when this backup was created.", fontSize = bodySize)
                OutlinedTextField(
                    value = restorePassword,
                    onValueChange = { restorePassword = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = restoreCode,
                    onValueChange = { restoreCode = it },
                    label = { Text("Backup code") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = { showRestoreConfirm = true },
                    enabled = restorePassword.isNotEmpty() && restoreCode.isNotBlank() && !isWorking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Restore") }

                when (val result = restoreResult) {
                    is RestoreResult.Success -> {
                        Text("Backup restored", fontSize = bodySize, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        Text(
                            "Contacts: ${result.contactsRestored}\nGroups: ${result.groupsRestored}\nMessages: ${result.messagesRestored}",
                            fontSize = bodySize
                        )
                        if (!result.deviceVerified) {
                            Text(
                                "This backup was not made on this device.",
                                fontSize = bodySize,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    is RestoreResult.Failed -> Text(result.message, fontSize = bodySize, color = MaterialTheme.colorScheme.error)
                    null -> Unit
                }
            } else {
                // ── Create a backup ──
                Text("Create an encrypted backup of your identity and contacts.", fontSize = bodySize)
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = confirmPassword,
                    onValueChange = { confirmPassword = it },
                    label = { Text("Confirm password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    isError = confirmPassword.isNotEmpty() && confirmPassword != password,
                    modifier = Modifier.fillMaxWidth()
                )
                Text(
                    PasswordRequirements.getRequirementsText(),
                    fontSize = getSmallFontSize(currentFontSize),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Include messages", fontSize = bodySize, modifier = Modifier.weight(1f))
                    Switch(checked = includeMessages, onCheckedChange = { includeMessages = it })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Include stats & achievements", fontSize = bodySize, modifier = Modifier.weight(1f))
                    Switch(checked = includeStats, onCheckedChange = { includeStats = it })
                }
                Button(
                    onClick = {
                        isWorking = true
                        backupResult = null
                        scope.launch {
                            val result = withContext(Dispatchers.Default) {
                                viewModel.createBackup(password, includeMessages, includeStats)
                            }
                            if (result is BackupResult.Success) {
                                try {
                                    withContext(Dispatchers.IO) { BackupFileManager(context).saveBackup(result.encryptedData) }
                                    UserPreferences(context).lastBackupTime = System.currentTimeMillis()
                                    viewModel.statsManager.onBackupCreated()
                                    backupResult = result
                                } catch (e: Exception) {
                                    DebugLogger.e("BackupScreen", "Saving the backup failed", e)
                                    backupResult = BackupResult.Failed("Could not save the backup: ${e.message}")
                                }
                            } else {
                                backupResult = result
                            }
                            isWorking = false
                        }
                    },
                    enabled = canCreate,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Create Backup") }

                when (val result = backupResult) {
                    is BackupResult.Success -> {
                        Text("Backup created", fontSize = bodySize, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        Text("Your backup code:", fontSize = bodySize)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                result.backupCode,
                                fontSize = bodySize,
                                fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            IconButton(onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("Backup code", result.backupCode))
                            }) {
                                Icon(Icons.Default.ContentCopy, contentDescription = "Copy backup code")
                            }
                        }
                        Text(
                            "Write this code down. You need both your password and this code to restore the backup; neither can be recovered.",
                            fontSize = bodySize,
                            color = MaterialTheme.colorScheme.error
                        )
                        OutlinedButton(onClick = onOpenGallery, modifier = Modifier.fillMaxWidth()) { Text("View backups") }
                    }
                    is BackupResult.Failed -> Text(result.message, fontSize = bodySize, color = MaterialTheme.colorScheme.error)
                    null -> Unit
                }

                Text("Restore", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                OutlinedButton(onClick = onOpenGallery, modifier = Modifier.fillMaxWidth()) { Text("Choose a backup") }
            }

            if (isWorking) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator()
                    Text("Working… this can take a few seconds", fontSize = bodySize)
                }
            }
        }
    }

    if (showRestoreConfirm && restoreContent != null) {
        SecureAlertDialog(
            isAppLocked,
            onDismissRequest = { showRestoreConfirm = false },
            title = { Text("Restore Backup?") },
            text = { Text("Your identity, contacts and messages will be replaced by the ones in this backup.", fontSize = bodySize) },
            confirmButton = {
                TextButton(onClick = {
                    showRestoreConfirm = false
                    isWorking = true
                    restoreResult = null
                    scope.launch {
                        val result = withContext(Dispatchers.Default) {
                            viewModel.restoreBackup(restoreContent, restorePassword, restoreCode.trim())
                        }
                        restoreResult = result
                        isWorking = false
                        if (result is RestoreResult.Success) onUsernameRefresh()
                    }
                }) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = { showRestoreConfirm = false }) { Text("Cancel") } }
        )
    }
}
