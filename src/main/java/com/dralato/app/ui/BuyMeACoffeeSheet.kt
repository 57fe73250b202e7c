package com.dralato.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Support sheet: a thank-you and a link that opens in the browser (no payment in the app).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BuyMeACoffeeSheet(onDismiss: () -> Unit, onNeverAsk: () -> Unit, onSnooze: () -> Unit) {
    val amber = Color(0xFFFFB300)
    val transition = rememberInfiniteTransition(label = "bmcShimmer")
    val bmcShimmerOffset = transition.animateFloat(
        initialValue = -280f,
        targetValue = 1200f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 2000, easing = LinearEasing), RepeatMode.Restart),
        label = "bmcShimmerOffset"
    )
    val uriHandler = LocalUriHandler.current

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            coffeeCupContent(amber)()
            Spacer(Modifier.height(12.dp))
            Text("Enjoying Dralato?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Dralato is free, with no ads and no tracking. If it helps you, you can support its development with a coffee. Thank you!",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            Button(
                onClick = openLink(uriHandler),
                modifier = Modifier.fillMaxWidth().drawWithContent(shimmerDrawContent(bmcShimmerOffset))
            ) {
                BuyMeACoffeeSheetButtonCupIcon.invoke()
                Spacer(Modifier.width(8.dp))
                Text("Buy me a coffee")
            }
            TextButton(onClick = onSnooze) { Text("Maybe later") }
            TextButton(onClick = onNeverAsk) { Text("Don't ask again") }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * A cup with handle and steam, drawn in [accentColor].
 */
@Composable
fun CoffeeCupIcon(modifier: Modifier = Modifier, accentColor: Color) {
    Canvas(modifier = modifier.size(24.dp)) {
        val w = size.width
        val h = size.height
        val stroke = w * 0.08f
        // Cup body
        drawRoundRect(
            color = accentColor,
            topLeft = Offset(w * 0.12f, h * 0.42f),
            size = Size(w * 0.56f, h * 0.46f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(w * 0.08f)
        )
        // Handle
        drawArc(
            color = accentColor,
            startAngle = -90f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(w * 0.58f, h * 0.5f),
            size = Size(w * 0.26f, h * 0.24f),
            style = Stroke(width = stroke)
        )
        // Steam
        for (x in listOf(0.28f, 0.4f, 0.52f)) {
            val path = Path().apply {
                moveTo(w * x, h * 0.34f)
                quadraticTo(w * (x - 0.05f), h * 0.24f, w * x, h * 0.16f)
                quadraticTo(w * (x + 0.05f), h * 0.1f, w * x, h * 0.04f)
            }
            drawPath(path, accentColor, style = Stroke(width = stroke * 0.6f, cap = StrokeCap.Round))
        }
    }
}
