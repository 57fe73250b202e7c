/*
 * Builds a LazyListScope extension that adds one list item: a "Username" settings card with the
 * current name in bold and a button that runs the given callback. Nothing is added until the
 * caller runs the returned lambda inside a lazy list builder, and each run adds another item.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal fun accountUsernameItem(
    currentUsername: String,
    currentFontSize: String,
    onChangeUsernameClick: () -> Unit
): LazyListScope.() -> Unit = {
    item {
        SettingsCard(title = "Username", currentFontSize = currentFontSize) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The label and the button text both get their size from
                // getBodyFontSize(currentFontSize), so they scale together.
                Text(
                    text = "Current username: $currentUsername",
                    fontSize = getBodyFontSize(currentFontSize),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The callback is passed straight through, so this item keeps no state of its own.
                Button(onClick = onChangeUsernameClick) {
                    Text(text = "Change Username", fontSize = getBodyFontSize(currentFontSize))
                }
            }
        }
    }
}
