package com.dralato.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Mesh Protocol - Peer Violation Entity
 *
 * Tracks peer violations for quarantine/ban enforcement
 */

@Entity(tableName = "peer_violations")
data class PeerViolationEntity(
    @PrimaryKey val peerPublicKey: String,       // Public key of the peer
    val violationPoints: Int,                    // Current violation points
    val violationCount: Int,                     // Number of violations
    val firstViolation: Long,                    // Timestamp of first violation
    val lastViolation: Long,                     // Timestamp of most recent violation
    val penaltyType: String,                     // Kind of penalty applied
    val penaltyExpiry: Long?                     // Timestamp when penalty expires, if any
)
