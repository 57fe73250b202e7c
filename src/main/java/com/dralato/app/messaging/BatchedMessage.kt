package com.dralato.app.messaging

import kotlinx.serialization.Serializable

/**
 * Individual message in a batch.
 */
@Serializable
data class BatchedMessage(
    val seq: Int,
    val text: String,
    val isEmergency: Boolean = false,
    val messageType: String? = null,
    val ts: Long? = null
)
