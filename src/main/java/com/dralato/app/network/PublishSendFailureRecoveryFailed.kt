/*
 * A shared error callback that logs a failed publish-side session restart after a send failure
 * flood to both log tags.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

object PublishSendFailureRecoveryFailed : (String) -> Unit by { error ->
    DebugLogger.e("WiFiAwareManager", "Failed to restart session after send failure flood: $error")
    DebugLogger.e("WiFiAware", "Session restart failed after send failure flood: $error")
}
