/*
 * Sets a shared Boolean from screen on and off broadcasts, mapping each of these actions directly
 * to true or false.
 */
package com.dralato.app.ui

import android.content.BroadcastReceiver
import android.os.PowerManager
import androidx.compose.runtime.MutableState

/** Tracks the actual Android screen state, falling back to PowerManager.isInteractive. */
internal class DralatoAppScreenStateReceiver(
    private val powerManager: PowerManager,
    private val isScreenOnDelegate: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: android.content.Context, intent: android.content.Intent?) {
        // For a null intent or any other action, PowerManager.isInteractive supplies the value, so
        // every call writes the state.
        isScreenOnDelegate.value = when (intent?.action) {
            android.content.Intent.ACTION_SCREEN_ON -> true
            android.content.Intent.ACTION_SCREEN_OFF -> false
            else -> powerManager.isInteractive
        }
    }

}
