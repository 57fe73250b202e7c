package com.dralato.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Body text size for the chosen text size: "small" is Material 3's bodyMedium (14 sp), each step up
 * adds 2 sp.
 */
fun getBodyFontSize(fontSize: String): TextUnit = (14 + fontSizeStep(fontSize)).sp

/**
 * Small text size for the chosen text size: "small" is Material 3's bodySmall (12 sp), each step up
 * adds 2 sp.
 */
fun getSmallFontSize(fontSize: String): TextUnit = (12 + fontSizeStep(fontSize)).sp

/**
 * Title text size for the chosen text size: "small" is Material 3's titleSmall (14 sp), each step up
 * adds 2 sp.
 */
fun getTitleFontSize(fontSize: String): TextUnit = (14 + fontSizeStep(fontSize)).sp

private fun fontSizeStep(fontSize: String): Int = when (fontSize) {
    "medium" -> 2
    "large" -> 4
    else -> 0
}

/**
 * A settings card: the title in the accent colour (primary when null) with an optional trailing
 * slot beside it, then the card's content.
 */
@Composable
fun SettingsCard(
    title: String,
    currentFontSize: String = "small",
    accentColor: Color? = null,
    containerColor: Color? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = if (containerColor != null) {
            CardDefaults.cardColors(containerColor = containerColor)
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = title,
                    fontSize = getTitleFontSize(currentFontSize),
                    fontWeight = FontWeight.Bold,
                    color = accentColor ?: MaterialTheme.colorScheme.primary
                )
                trailing?.invoke()
            }
            Spacer(modifier = Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * A clickable menu row: the title (in titleColor when given) and a chevron tinted with tint when
 * given.
 */
@Composable
fun MenuCard(
    title: String,
    currentFontSize: String,
    titleColor: Color? = null,
    tint: Color? = null,
    onClick: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                fontSize = getBodyFontSize(currentFontSize),
                fontWeight = FontWeight.Medium,
                color = titleColor ?: Color.Unspecified
            )
            Icon(
                imageVector = Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                tint = tint ?: MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Seconds as "m:ss", e.g. a cooldown of 300 seconds as "5:00".
 */
fun formatTime(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)

/**
 * A time of day as "HH:mm".
 */
fun formatTime(hour: Int, minute: Int): String = "%02d:%02d".format(hour, minute)
