/*
 * A shared error callback that logs an automatic reinitialization failure together with its
 * message.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

object AutoReinitFailureLogger : (String) -> Unit by { err -> DebugLogger.e("WiFiAwareManager", "Auto-reinit failed: $err") }
