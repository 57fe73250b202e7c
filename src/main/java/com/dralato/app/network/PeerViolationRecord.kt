package com.dralato.app.network

/**
 * Rekord wykroczeń jednego peera
 */
data class PeerViolationRecord(
    val peerPublicKey: String,
    val violationPoints: Int,
    val violationCount: Int,
    val firstViolation: Long,
    val lastViolation: Long,
    val currentPenalty: PeerPenalty,
    val isContact: Boolean
)
