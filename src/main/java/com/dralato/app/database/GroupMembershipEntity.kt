package com.dralato.app.database

/**
 * memberDisplayName may be null, so display code needs a fallback such as the public key.
 */
data class GroupMembershipEntity(
    val groupPublicKey: String,
    val memberPublicKey: String,
    val memberDisplayName: String?,
    val addedAt: Long,
    val isContact: Boolean = false
)
