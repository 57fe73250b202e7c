package com.dralato.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Display name of a rarity tier, as the badge sheet and the rarity chips show it.
 */
fun getDisplayLabel(rarity: BadgeRarity): String = when (rarity) {
    BadgeRarity.COMMON -> "Common"
    BadgeRarity.UNCOMMON -> "Uncommon"
    BadgeRarity.RARE -> "Rare"
    BadgeRarity.EPIC -> "Epic"
    BadgeRarity.LEGENDARY -> "Legendary"
}

/**
 * One badge of the showcase and the achievements grid: a shield tinted with the badge colour
 * (grey while not earned) holding its icon, or "?" for a hidden badge not earned yet, with the
 * name below. The 88dp width matches the spacer the grid puts in empty slots.
 */
@Composable
fun ShieldBadge(badge: BadgeData, currentFontSize: String, onClick: () -> Unit = ShieldBadgeEmptyAction) {
    val tint = if (badge.earned) badge.color else Color.Gray
    val hiddenLocked = badge.hidden && !badge.earned
    Column(
        modifier = Modifier.width(88.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(modifier = Modifier.size(64.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                val shield = Path().apply {
                    moveTo(w / 2f, 0f)
                    lineTo(w, h * 0.18f)
                    lineTo(w * 0.92f, h * 0.62f)
                    lineTo(w / 2f, h)
                    lineTo(w * 0.08f, h * 0.62f)
                    lineTo(0f, h * 0.18f)
                    close()
                }
                drawPath(shield, tint.copy(alpha = if (badge.earned) 1f else 0.35f))
            }
            if (hiddenLocked) {
                Text("?", color = Color.White, fontWeight = FontWeight.Bold, fontSize = getTitleFontSize(currentFontSize))
            } else {
                Icon(badge.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = if (hiddenLocked) "Hidden" else badge.name,
            fontSize = getSmallFontSize(currentFontSize),
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}
