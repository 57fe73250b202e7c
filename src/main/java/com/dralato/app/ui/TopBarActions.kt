/*
 * Supplies two icon buttons for a top bar row. The copy button puts device info and the formatted
 * DebugLogger log on the clipboard, sets showCopiedMessage to true and awards an achievement. The
 * clear button empties that same shared log and then calls onBack, so anything copied afterwards
 * no longer holds the cleared entries.
 */
package com.dralato.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.util.AchievementId
import com.dralato.app.util.DebugLogger

class TopBarActions(
    private val onBack: () -> Unit,
    private val context: Context,
    private val viewModel: DralatoViewModel,
    private val myPublicKey: String,
    private val showCopiedMessage: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
            // Copy button
            IconButton(
                onClick = {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val fullLog = buildString {
                        // The device section comes first, then a blank line, then the log, so the
                        // pasted text keeps this layout.
                        appendLine("=== DEVICE INFO ===")
                        appendLine(DebugLogger.getDeviceInfo(context, myPublicKey))
                        appendLine()
                        appendLine("=== DEBUG LOGS ===")
                        appendLine(DebugLogger.getFormattedLog())
                    }
                    clipboard.setPrimaryClip(ClipData.newPlainText("Debug Log", fullLog))
                    showCopiedMessage.value = true
                    viewModel.achievementManager.award(AchievementId.COPY_THAT)
                }
            ) {
                Icon(Icons.Default.ContentCopy, "Copy log")
            }

            // Clear button: clears the log and leaves the screen
            IconButton(
                onClick = {
                    DebugLogger.clearLog()
                    onBack()
                }
            ) {
                // The log is cleared before onBack runs, so it is already empty by the time the
                // caller reacts.
                Icon(Icons.Default.Delete, "Clear log")
            }
    }
}
