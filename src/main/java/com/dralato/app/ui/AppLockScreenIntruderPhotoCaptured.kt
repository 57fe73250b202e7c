/*
 * Receives the result of an intruder photo capture and logs only when a photo was taken.
 */
package com.dralato.app.ui

import com.dralato.app.util.DebugLogger

internal object AppLockScreenIntruderPhotoCaptured : (Boolean) -> Unit {
    override fun invoke(captured: Boolean) {
        if (captured) {
            DebugLogger.d("AppLockScreen", "Intruder photo captured")
        }
    }
}
