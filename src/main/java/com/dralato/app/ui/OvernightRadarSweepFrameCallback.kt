/*
 * Advances a shared sweep angle on each frame by the elapsed time, so that one full turn takes
 * cycleDurationMs, and keeps the previous frame time in lastFrameNanos between calls.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableFloatState
import kotlin.jvm.internal.Ref

class OvernightRadarSweepFrameCallback(
    private val lastFrameNanos: Ref.LongRef,
    private val cycleDurationMs: Float,
    private val sweepAngle: MutableFloatState,
) : (Long) -> Unit {
    override operator fun invoke(frameNanos: Long) {
        // Zero means there is no previous frame, so the first call only stores its timestamp.
        if (lastFrameNanos.element != 0L) {
            val deltaMs = (frameNanos - lastFrameNanos.element) / 1_000_000f
            // For example, a 2000 ms cycle and a 16 ms frame add 2.88 degrees.
            sweepAngle.floatValue += 360f / cycleDurationMs * deltaMs
            // Wrap the angle back by a full turn once it passes 270 degrees
            if (sweepAngle.floatValue > 270f) {
                sweepAngle.floatValue -= 360f
            }
        }
        lastFrameNanos.element = frameNanos
    }
}
