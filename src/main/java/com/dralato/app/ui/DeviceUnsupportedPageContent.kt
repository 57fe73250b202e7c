/*
 * Renders an explanatory panel for devices without WiFi Aware. It shows a heading row with an info
 * icon, a compatibility note, and a link button that opens an external page through an ACTION_VIEW
 * intent started from the passed context. A closing note says that messaging will not work. All
 * text uses the onSurfaceVariant color, so it reads as secondary content on the surrounding
 * surface.
 */
package com.dralato.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DeviceUnsupportedPageContent(context: Context) {
Column(modifier = Modifier.padding(all = 16.dp), verticalArrangement = Arrangement.Top) {
Row(verticalAlignment = Alignment.CenterVertically) {
// contentDescription is null because the icon is decorative; the heading text beside it carries
// the meaning for screen readers.
Icon(imageVector = Icons.Default.Info, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
Spacer(modifier = Modifier.width(12.dp))
Text(text = "What can I do?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
Spacer(modifier = Modifier.height(12.dp))
Text(text = "WiFi Aware is supported on many modern Android devices including Google Pixel, Samsung Galaxy S9+, and select OnePlus models. Check your device specifications or try Meshmate on a compatible device.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 16.sp)
// A click builds the intent inline and starts it from the given context. The negative 8 dp x
// offset moves the button left, so its label sits nearer the text edge despite the button's inner
// padding.
TextButton(onClick = {
val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://meshmate.example/devicecompatibility"))
context.startActivity(intent)
}, modifier = Modifier.offset(x = -(8).dp)) { Text(text = "Learn more") }
Spacer(modifier = Modifier.height(4.dp))
Text(text = "You can still continue to explore the app, but messaging features will not work.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium, lineHeight = 16.sp)
}
}
