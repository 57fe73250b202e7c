/*
 * Sealed set of batch processing states: idle, processing, or an error carrying its message.
 */
package com.dralato.app.messaging

/**
 * Batch processing state.
 */
sealed class BatchState {
    object Idle : BatchState()
    object Processing : BatchState()
    data class Error(val message: String) : BatchState()
}
