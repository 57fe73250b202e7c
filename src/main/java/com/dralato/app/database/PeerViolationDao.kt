package com.dralato.app.database

/**
 * Violation records keyed by peer public key; every method is a suspend call that returns through
 * its continuation.
 */
interface PeerViolationDao {

    /**
     * Resolves to null when no row holds this key.
     */
    suspend fun getViolation(peerPublicKey: String): PeerViolationEntity?

    suspend fun getAllViolations(): List<PeerViolationEntity>

    /**
     * Writes the row, replacing any existing row that has the same peer public key.
     */
    suspend fun upsertViolation(violation: PeerViolationEntity)

    suspend fun deleteViolation(peerPublicKey: String)

    suspend fun deleteAllViolations()
}
