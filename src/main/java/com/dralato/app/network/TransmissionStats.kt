/*
 * Immutable snapshot of chunk and message success rates, totals and rejected invalid peers.
 */
package com.dralato.app.network

data class TransmissionStats(
    val chunkSuccessRate: Double,
    val messageSuccessRate: Double,
    val totalChunks: Int,
    val totalMessages: Int,
    val invalidPeersRejected: Int
)
