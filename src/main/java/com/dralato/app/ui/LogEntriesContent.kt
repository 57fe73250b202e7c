/*
 * Turns each filtered log entry into one monospace text row of a lazy list, coloured by its level.
 * It works as a LazyListScope builder, taking the list it was constructed with.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dralato.app.util.DebugLogger

class LogEntriesContent(private val filteredEntries: List<DebugLogger.LogEntry>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(filteredEntries) { entry ->
            val color = when (entry.level) {
                // The when has no else branch, so every DebugLogger.Level value needs a colour
                // here; each literal is ARGB with full alpha.
                DebugLogger.Level.DEBUG -> Color(0xFFBBBBBB)
                DebugLogger.Level.INFO  -> Color(0xFF00FF00)
                DebugLogger.Level.WARN  -> Color(0xFFFFAA00)
                DebugLogger.Level.ERROR -> Color(0xFFFF0000)
            }
            Text(
                entry.format(),
                modifier = Modifier.padding(vertical = 2.dp),
                color = color,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
