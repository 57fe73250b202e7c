package com.dralato.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.dralato.app.network.TransmissionStats
import com.dralato.app.relay.RelayStats
import com.dralato.app.util.StatKey
import com.dralato.app.util.StatsManager
import com.dralato.app.util.UserPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay

/**
 * The relay-hub display: stats, a digital or analog clock, or a radar of the active peers, chosen
 * in Settings › Background Operation. A tap shows or hides the overlay with back and theme switch.
 */
@Composable
fun OvernightDisplayScreen(
    relayStats: RelayStats,
    transmissionStats: TransmissionStats,
    activePeerCount: Int,
    activePeerKeys: Set<String>,
    onBack: () -> Unit,
    isAutoEnabled: Boolean,
    statsManager: StatsManager
) {
    val context = LocalContext.current
    val userPrefs = remember { UserPreferences(context) }
    val displayMode = remember { userPrefs.overnightDisplayMode }
    var isDark by remember { mutableStateOf(userPrefs.getOvernightDisplayTheme() != UserPreferences.OVERNIGHT_THEME_LIGHT) }
    val keepScreenOn = remember { userPrefs.getOvernightKeepScreenOn() }
    val activity = LocalContext.current as? Activity
    val background = if (isDark) Color.Black else Color.White
    val foreground = if (isDark) Color(0xFFE0E0E0) else Color(0xFF202020)
    val accent = if (isDark) Color(0xFF4CAF50) else Color(0xFF2E7D32)

    DisposableEffect(keepScreenOn) {
        if (keepScreenOn) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnRelease(activity)
    }
    DisposableEffect(Unit) {
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        ActivityOrientationReset(activity)
    }
    DisposableEffect(isDark) {
        val window = activity?.window
        val originalColor = window?.statusBarColor ?: 0
        val insetsController = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        val originalLight = insetsController?.isAppearanceLightStatusBars ?: false
        window?.statusBarColor = background.toArgb()
        insetsController?.isAppearanceLightStatusBars = !isDark
        StatusBarAppearanceRestore(activity, originalColor, insetsController, originalLight)
    }
    val overlayVisible = remember(calculation = StatusBarOverlayVisibleFactory)
    DisposableEffect(Unit) { StatusBarOverlayRestore(overlayVisible) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                overlayVisible.value = !overlayVisible.value
            }
    ) {
        Box(modifier = Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            when (displayMode) {
                UserPreferences.OVERNIGHT_DISPLAY_DIGITAL_CLOCK -> OvernightDigitalClock(relayStats, activePeerCount, foreground, accent)
                UserPreferences.OVERNIGHT_DISPLAY_ANALOG_CLOCK -> OvernightAnalogClock(foreground, accent)
                UserPreferences.OVERNIGHT_DISPLAY_RADAR -> OvernightRadar(relayStats, transmissionStats, activePeerCount, activePeerKeys, foreground, accent)
                else -> OvernightStats(relayStats, transmissionStats, activePeerCount, statsManager, userPrefs, foreground, accent)
            }
        }

        if (overlayVisible.value) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = foreground)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Relay Hub Active", color = accent, fontWeight = FontWeight.Bold)
                    if (isAutoEnabled) {
                        Text("Started automatically (overnight)", color = foreground, fontSize = 12.sp)
                    }
                }
                Text("Dark", color = foreground, fontSize = 12.sp)
                Spacer(Modifier.width(8.dp))
                Switch(
                    checked = isDark,
                    onCheckedChange = { dark ->
                        isDark = dark
                        userPrefs.setOvernightDisplayTheme(
                            if (dark) UserPreferences.OVERNIGHT_THEME_DARK else UserPreferences.OVERNIGHT_THEME_LIGHT
                        )
                    }
                )
            }
        }
    }
}

/** Current time, updated every second. */
@Composable
private fun rememberNow(): Long {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            now = System.currentTimeMillis()
        }
    }
    return now
}

private fun percent(rate: Double): String = "%.1f%%".format(rate * 100)

@Composable
private fun OvernightStats(
    relayStats: RelayStats,
    transmissionStats: TransmissionStats,
    activePeerCount: Int,
    statsManager: StatsManager,
    userPrefs: UserPreferences,
    foreground: Color,
    accent: Color
) {
    val now = rememberNow()
    val startTime = userPrefs.getRelayHubStartTime()
    val currentRun = if (startTime > 0L) (now - startTime) / 1000 else 0L
    val uptime = statsManager.get(StatKey.TOTAL_RELAY_UPTIME_SECONDS) + currentRun
    val rows = listOf(
        "Received" to relayStats.messagesReceived.toString(),
        "Forwarded" to relayStats.messagesForwarded.toString(),
        "Delivered" to relayStats.messagesDelivered.toString(),
        "Failed" to relayStats.messagesFailed.toString(),
        "Expired" to relayStats.messagesExpired.toString(),
        "Relay storage" to "${relayStats.totalRelayStorage / 1024} KB",
        "Message success" to percent(transmissionStats.messageSuccessRate),
        "Chunk success" to percent(transmissionStats.chunkSuccessRate),
        "Invalid peers rejected" to transmissionStats.invalidPeersRejected.toString(),
        "Active peers" to activePeerCount.toString(),
        "Relay uptime" to "%d:%02d:%02d".format(uptime / 3600, (uptime % 3600) / 60, uptime % 60)
    )
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Relay Hub", color = accent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        rows.forEach { (label, value) ->
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(label, color = foreground, fontSize = 18.sp, modifier = Modifier.weight(1f))
                Text(value, color = foreground, fontSize = 18.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun OvernightDigitalClock(relayStats: RelayStats, activePeerCount: Int, foreground: Color, accent: Color) {
    val now = rememberNow()
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(now)),
            color = foreground,
            fontSize = 96.sp,
            fontWeight = FontWeight.Light,
            fontFamily = FontFamily.Monospace
        )
        Text(SimpleDateFormat("EEEE, MMM d", Locale.getDefault()).format(Date(now)), color = foreground, fontSize = 20.sp)
        Spacer(Modifier.height(24.dp))
        Text(
            "$activePeerCount peers · ${relayStats.messagesForwarded} forwarded · ${relayStats.messagesDelivered} delivered",
            color = accent,
            fontSize = 14.sp
        )
    }
}

@Composable
private fun OvernightAnalogClock(foreground: Color, accent: Color) {
    val now = rememberNow()
    val calendar = java.util.Calendar.getInstance().apply { timeInMillis = now }
    val minutes = calendar.get(java.util.Calendar.MINUTE) + calendar.get(java.util.Calendar.SECOND) / 60f
    val hours = calendar.get(java.util.Calendar.HOUR) + minutes / 60f
    Canvas(modifier = Modifier.fillMaxWidth(0.8f).aspectRatio(1f)) {
        val radius = size.minDimension / 2f
        drawCircle(foreground, radius, center, style = Stroke(width = 4.dp.toPx()))
        for (i in 0 until 12) {
            val angle = Math.toRadians(i * 30.0 - 90.0)
            val outer = Offset(center.x + cos(angle).toFloat() * radius * 0.95f, center.y + sin(angle).toFloat() * radius * 0.95f)
            val inner = Offset(center.x + cos(angle).toFloat() * radius * 0.85f, center.y + sin(angle).toFloat() * radius * 0.85f)
            drawLine(foreground, inner, outer, strokeWidth = 3.dp.toPx())
        }
        fun hand(turn: Float, length: Float, color: Color, width: Float) {
            val angle = Math.toRadians(turn * 360.0 - 90.0)
            drawLine(
                color,
                center,
                Offset(center.x + cos(angle).toFloat() * radius * length, center.y + sin(angle).toFloat() * radius * length),
                strokeWidth = width,
                cap = StrokeCap.Round
            )
        }
        hand(hours / 12f, 0.5f, foreground, 8.dp.toPx())
        hand(minutes / 60f, 0.75f, accent, 5.dp.toPx())
        drawCircle(accent, 6.dp.toPx(), center)
    }
}

@Composable
private fun OvernightRadar(
    relayStats: RelayStats,
    transmissionStats: TransmissionStats,
    activePeerCount: Int,
    activePeerKeys: Set<String>,
    foreground: Color,
    accent: Color
) {
    val sweepAngle = remember { mutableFloatStateOf(-90f) }
    LaunchedEffect(Unit) {
        val lastFrameNanos = Ref.LongRef()
        val frameCallback = OvernightRadarSweepFrameCallback(lastFrameNanos, 2000f, sweepAngle)
        while (true) {
            withFrameNanos(frameCallback)
        }
    }
    val metrics = listOf(
        OvernightRadarMetric("Active peers", activePeerCount.toFloat()),
        OvernightRadarMetric("Delivered", relayStats.messagesDelivered.toFloat()),
        OvernightRadarMetric("Forwarded", relayStats.messagesForwarded.toFloat()),
        OvernightRadarMetric("Success %", (transmissionStats.messageSuccessRate * 100).toFloat())
    )
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(modifier = Modifier.fillMaxWidth(0.85f).aspectRatio(1f)) {
            val radius = size.minDimension / 2f
            for (ring in 1..4) {
                drawCircle(accent.copy(alpha = 0.4f), radius * ring / 4f, center, style = Stroke(width = 1.dp.toPx()))
            }
            val sweep = Math.toRadians(sweepAngle.floatValue.toDouble())
            drawLine(
                accent,
                center,
                Offset(center.x + cos(sweep).toFloat() * radius, center.y + sin(sweep).toFloat() * radius),
                strokeWidth = 3.dp.toPx()
            )
            activePeerKeys.forEach { key ->
                // Each peer keeps its place: angle and distance come from the key's hash.
                val hash = key.hashCode()
                val angle = Math.toRadians(Math.floorMod(hash, 360).toDouble())
                val distance = radius * (0.3f + Math.floorMod(hash / 360, 60) / 100f)
                drawCircle(
                    accent,
                    5.dp.toPx(),
                    Offset(center.x + cos(angle).toFloat() * distance, center.y + sin(angle).toFloat() * distance)
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            metrics.forEach { metric ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("%.0f".format(metric.value), color = accent, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(metric.label, color = foreground, fontSize = 12.sp)
                }
            }
        }
    }
}
