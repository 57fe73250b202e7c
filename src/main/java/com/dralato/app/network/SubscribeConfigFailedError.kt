/*
 * A shared error callback that logs a failed fallback full session restart together with its
 * message.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

object SubscribeConfigFailedError : (String) -> Unit by { error -> DebugLogger.e("WiFiAwareManager", "Full session restart failed: $error") }
