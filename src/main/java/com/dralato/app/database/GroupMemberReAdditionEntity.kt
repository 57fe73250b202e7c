package com.dralato.app.database

/**
 * Holds a short hash, not a full public key, so matching it to members requires hashing their keys
 * the same way.
 */
data class GroupMemberReAdditionEntity(
    val groupPublicKey: String,
    val readdedMemberShortHash: String,
    val readditionTimestamp: Long
)
