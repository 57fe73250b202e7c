/*
 * A shared success callback that only logs that automatic reinitialization succeeded.
 */
package com.dralato.app.network

import com.dralato.app.util.DebugLogger

object AutoReinitSuccessLogger : () -> Unit by {
    DebugLogger.d("WiFiAwareManager", "Auto-reinit successful")
}
