package com.dralato.app.messaging

/**
 * Outcome of sending a batch.
 */
sealed class BatchResult {
    /**
     * Failed carries only a reason, with no per-message counts, unlike Success.
     */
    data class Failed(val reason: String) : BatchResult()
    data class Success(val sent: Int, val failed: Int) : BatchResult()
}
