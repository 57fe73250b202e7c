package com.dralato.app.network

import com.dralato.app.util.DebugLogger

/**
 * Log-only failure callback for a fallback full session restart.
 */
object SubscribeStartTimeoutFullRestartFailureLogger : (String) -> Unit by { error -> DebugLogger.e("WiFiAwareManager", "Full session restart failed: $error") }
