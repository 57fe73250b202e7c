/*
 * Per-frame callback that turns the time since the last frame into sweep-angle progress.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Ref

class RadarScannerFrameUpdater(
    private val lastFrameNanos: Ref.LongRef,
    private val cycleDurationMs: Float,
    private val sweepAngle: MutableFloatState,
) : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
        val previousFrameNanos = lastFrameNanos.element
        // Zero marks no earlier frame, so the first call only records its time.
        if (previousFrameNanos != 0L) {
            val elapsedMillis = (frameTimeNanos - previousFrameNanos) / 1_000_000f
            // With a 2000 ms cycle that is 0.18 degrees per millisecond, so a 16 ms frame adds
            // 2.88 degrees.
            val degreesPerMillisecond = 360f / cycleDurationMs
            sweepAngle.floatValue = sweepAngle.floatValue + elapsedMillis * degreesPerMillisecond

            // Wrap the sweep back by a full turn once it passes 270 degrees
            if (sweepAngle.floatValue > 270f) {
                sweepAngle.floatValue = sweepAngle.floatValue - 360f
            }
        }
        lastFrameNanos.element = frameTimeNanos
    }
}
