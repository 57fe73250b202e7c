/*
 * Records which message was acknowledged, by which public key, and when.
 */
package com.dralato.app.network

data class AckResult(
    val messageId: String,
    val acknowledgerPublicKey: String,
    val receivedAt: Long
)
