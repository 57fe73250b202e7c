package com.dralato.app.messaging

import kotlinx.serialization.Serializable

/**
 * Batch Message Payload.
 * Contains the batched messages plus optional RM, RA, chainEpoch and HB fields.
 */
@Serializable
data class BatchMessagePayload(
    val batchSeq: Int,
    val messages: List<BatchedMessage>,
    val RM: List<String>? = null,
    val RA: List<String>? = null,
    val chainEpoch: Int? = null,
    val HB: String? = null
)
