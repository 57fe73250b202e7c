package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralato.app.util.StatKey

// "About" card of the settings list: version, tagline and external links
@Composable
internal fun LazyItemScope.AboutSettingsItem(
    currentFontSize: String,
    viewModel: DralatoViewModel,
    context: Context,
) {
    SettingsCard("About Messenger", currentFontSize) {
        Column(modifier = Modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // Tap state is remembered inside the card, so it resets whenever this item leaves
            // composition, for example when scrolled out of the lazy list.
            var editorTapCount by remember { mutableIntStateOf(0) }
            var lastEditorTapTime by remember { mutableLongStateOf(0L) }
            Text(
                text = "Version 1.1.21",
                style = MaterialTheme.typography.bodyMedium,
                fontSize = getBodyFontSize(currentFontSize),
                // Several quick taps on the version open the editor
                modifier = Modifier.clickable {
                    // Wall-clock time is used, so a change to the system clock during a tap run
                    // can reset the run or keep it going.
                    val now = System.currentTimeMillis()
                    // A gap of more than 2000 ms since the previous tap starts a new run. The
                    // count is 0 before the increment, so the first tap after a pause counts as 1.
                    if (now - lastEditorTapTime > 2000L) editorTapCount = 0
                    lastEditorTapTime = now
                    // Taps at 0, 1500 and 3000 ms reach 3 and open the editor. Taps at 0, 2500 and
                    // 3000 ms reach only 2, because the first gap is over 2000 ms.
                    editorTapCount++
                    if (editorTapCount >= 3) {
                        // Reset before opening so that a fourth quick tap starts a fresh count of
                        // 3 and does not reopen the editor at once.
                        editorTapCount = 0
                        viewModel.showEditor()
                    }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Secure mesh messaging without infrastructure",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = getSmallFontSize(currentFontSize),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Each link records the same ABOUT_LINK_OPENED stat before launching, so the count
            // cannot tell the four links apart.
            TextButton(
                onClick = {
                    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example")))
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "messenger.example",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
            TextButton(
                onClick = {
                    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/source")))
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "GitHub Repository",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
            TextButton(
                onClick = {
                    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/privacy.html")))
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "Privacy Policy",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
            TextButton(
                onClick = {
                    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/license.html")))
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "License & Terms",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
        }
    }
}
