/*
 * A composable with a ColumnScope receiver, so it can only be invoked inside a column-scoped slot;
 * it puts a heading row with a coloured accent bar above one fixed paragraph, all inset 16 dp.
 */
package com.dralato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card content explaining what a backup contains.
internal val AboutThisBackupCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // Vertical centering lines the 18 dp bar up with the title, whose height comes from
        // titleSmall rather than from the bar.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clip comes before background so the secondary-colour fill is drawn inside the 2 dp
            // rounded corners; reversing them would paint square corners.
            Box(
                modifier = Modifier
                    .size(width = 4.dp, height = 18.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MaterialTheme.colorScheme.secondary)
            )
            Spacer(Modifier.width(8.dp))
            Text("About This Backup", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
        }
        // The 12 dp gap separates the heading from the body paragraph.
        Spacer(Modifier.height(12.dp))
        // No colour is given here, so the body text takes the surrounding content colour, while
        // the title explicitly uses onSurface.
        Text(
            text = "This backup contains your private key and all contacts. You'll need your password and backup code to restore it.",
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
