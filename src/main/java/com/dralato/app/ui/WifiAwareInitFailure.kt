/*
 * Callback that takes an error text and logs it as a failed WiFi Aware initialization.
 */
package com.dralato.app.ui

import com.dralato.app.util.DebugLogger

internal object WifiAwareInitFailure : (String) -> Unit {
    override fun invoke(error: String) {
        DebugLogger.e("DralatoViewModel", "WiFi Aware initialization failed: $error")
    }
}
