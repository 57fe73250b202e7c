/*
 * Builds the body of the chunk-size setting: a narrow numeric text field with a "bytes" label,
 * then a warning banner. The field reads and writes chunkSizeText, a MutableState owned by the
 * caller, so the shown text lives outside this class and persists across recomposition. Each edit
 * goes through ChunkSizeTextChange, which filters the input and saves valid sizes to userPrefs;
 * this class never writes preferences itself. The field, the label and the warning all take their
 * font sizes from currentFontSize.
 */
package com.dralato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dralato.app.util.UserPreferences

class WifiAwareChunkSizeContent(
    private val currentFontSize: String,
    private val chunkSizeText: MutableState<String>,
    private val userPrefs: UserPreferences
) {
    @Composable
    operator fun invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The field only shows what the handler writes to chunkSizeText, so input that the
                // handler drops never appears on screen.
                OutlinedTextField(
                    value = chunkSizeText.value,
                    onValueChange = ChunkSizeTextChange(userPrefs, chunkSizeText),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    modifier = Modifier
                        .width(120.dp)
                        .height(48.dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = getBodyFontSize(currentFontSize))
                )
                Text(
                    text = "bytes",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The banner spans the full width, with a faint error-coloured fill at 10% alpha and
            // small rounded corners, and is padded around the icon and text.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.error.copy(alpha = 0.1f),
                        MaterialTheme.shapes.small
                    )
                    .padding(12.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                    modifier = Modifier.size(20.dp)
                )
                Text(
                    text = "Here be dragons. Change this at your own risk! If your device doesn't support the size you pick, messages will fail to send. The app will try to auto-revert if it detects your device can't handle it, but don't come crying to us if things get weird. FAFO.",
                    style = MaterialTheme.typography.bodySmall,
                    fontSize = getSmallFontSize(currentFontSize),
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
