package com.dralato.app.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.dralato.app.network.TransmissionStats
import com.dralato.app.relay.RelayStats
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin

/**
 * Polar chart of the node's network performance: message and chunk success rates, relay delivery
 * rate and active peers (10 peers fill the axis), each 0..1, with a radar sweep turning every 2 s.
 */
@Composable
fun NetworkRadarChart(relayStats: RelayStats, transmissionStats: TransmissionStats, activePeerCount: Int, currentFontSize: String) {
    val metrics = listOf(
        OvernightRadarMetric("Messages", (transmissionStats.messageSuccessRate / 100.0).toFloat().coerceIn(0f, 1f)),
        OvernightRadarMetric("Chunks", (transmissionStats.chunkSuccessRate / 100.0).toFloat().coerceIn(0f, 1f)),
        OvernightRadarMetric(
            "Relay",
            if (relayStats.messagesReceived == 0) 0f
            else (relayStats.messagesDelivered.toFloat() / relayStats.messagesReceived).coerceIn(0f, 1f)
        ),
        OvernightRadarMetric("Peers", activePeerCount.coerceAtMost(10) / 10f)
    )
    val sweepAngle = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        val lastFrameNanos = Ref.LongRef()
        val updater = RadarScannerFrameUpdater(lastFrameNanos, 2000f, sweepAngle)
        while (true) {
            withInfiniteAnimationFrameNanos(updater)
        }
    }
    val primary = MaterialTheme.colorScheme.primary
    val outline = MaterialTheme.colorScheme.outlineVariant
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Canvas(modifier = Modifier.size(200.dp)) {
            val center = Offset(size.width / 2f, size.height / 2f)
            val radius = size.minDimension / 2f
            for (ring in 1..4) {
                drawCircle(outline, radius = radius * ring / 4f, center = center, style = Stroke(width = 1.dp.toPx()))
            }
            val step = (2 * Math.PI / metrics.size).toFloat()
            fun point(index: Int, fraction: Float): Offset {
                val angle = index * step - (Math.PI / 2).toFloat()
                return Offset(center.x + cos(angle) * radius * fraction, center.y + sin(angle) * radius * fraction)
            }
            metrics.indices.forEach { drawLine(outline, center, point(it, 1f), strokeWidth = 1.dp.toPx()) }
            val shape = Path().apply {
                metrics.forEachIndexed { i, metric ->
                    val p = point(i, metric.value)
                    if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
                }
                close()
            }
            drawPath(shape, primary.copy(alpha = 0.3f))
            drawPath(shape, primary, style = Stroke(width = 2.dp.toPx()))
            val sweep = Math.toRadians(sweepAngle.floatValue.toDouble())
            drawLine(
                primary.copy(alpha = 0.6f),
                center,
                Offset(center.x + (cos(sweep) * radius).toFloat(), center.y + (sin(sweep) * radius).toFloat()),
                strokeWidth = 2.dp.toPx()
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            metrics.forEach { metric ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(metric.label, fontSize = getSmallFontSize(currentFontSize), style = MaterialTheme.typography.bodySmall)
                    Text(if (metric.label == "Peers") "$activePeerCount" else "${(metric.value * 100).toInt()}%", fontSize = getBodyFontSize(currentFontSize), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
