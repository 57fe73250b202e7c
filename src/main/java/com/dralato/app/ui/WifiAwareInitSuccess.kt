/*
 * Callback without arguments that logs successful WiFi Aware initialization at debug level.
 */
package com.dralato.app.ui

import com.dralato.app.util.DebugLogger

internal object WifiAwareInitSuccess : () -> Unit {
    override fun invoke() {
        DebugLogger.d("DralatoViewModel", "WiFi Aware initialized successfully")
    }
}
