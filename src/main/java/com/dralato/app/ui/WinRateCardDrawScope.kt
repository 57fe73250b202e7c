/*
 * Draws a ring-shaped progress indicator: a full grey-style track circle, then a coloured arc over
 * it whose length follows an animated fraction. Both arcs start at the top and share the same
 * stroke, bounds and round caps.
 */
package com.dralato.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/** Track and sweep for the win-rate ring in [WinRateCard]. */
internal class WinRateCardDrawScope(
    private val trackColor: Color,
    private val ringColor: Color,
    private val animatedProgress: State<Float>
) : Function1<DrawScope, Unit> {
    override fun invoke(canvas: DrawScope) {
        val stroke = with(canvas) { 10.dp.toPx() }
        // Only the width is used, so the ring assumes a square canvas; inset by half a stroke on
        // each side, e.g. width 200px and stroke 30px give diameter 170 at offset 15.
        val diameter = canvas.size.width - stroke
        val topLeft = Offset(stroke / 2, stroke / 2)
        canvas.drawArc(
            color = trackColor,
            startAngle = -90f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = topLeft,
            size = Size(diameter, diameter),
            style = Stroke(width = stroke, cap = StrokeCap.Round)
        )
        // The state is read during drawing, so each animation frame redraws the arc.
        val progress = animatedProgress.value
        // Zero progress draws no sweep, leaving only the track; 0.25 sweeps 90 degrees, from top
        // to three o'clock.
        if (progress > 0f) {
            canvas.drawArc(
                color = ringColor,
                startAngle = -90f,
                sweepAngle = progress * 360f,
                useCenter = false,
                topLeft = topLeft,
                size = Size(diameter, diameter),
                style = Stroke(width = stroke, cap = StrokeCap.Round)
            )
        }
    }
}
