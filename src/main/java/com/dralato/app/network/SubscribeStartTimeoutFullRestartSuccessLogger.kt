package com.dralato.app.network

import com.dralato.app.util.DebugLogger

/**
 * Log-only success callback for a fallback full session restart.
 */
object SubscribeStartTimeoutFullRestartSuccessLogger : () -> Unit by { DebugLogger.i("WiFiAwareManager", "Full session restart successful (fallback)") }
