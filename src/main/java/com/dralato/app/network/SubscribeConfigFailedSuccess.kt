/*
 * A shared success callback that logs a successful fallback full session restart.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

object SubscribeConfigFailedSuccess : () -> Unit by { DebugLogger.i("WiFiAwareManager", "Full session restart successful (fallback)") }
