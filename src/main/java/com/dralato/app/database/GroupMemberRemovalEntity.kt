package com.dralato.app.database

/**
 * A removal is identified by group key plus short member hash; the record carries no display name
 * or full key.
 */
data class GroupMemberRemovalEntity(
    val groupPublicKey: String,
    val removedMemberShortHash: String,
    val removalTimestamp: Long
)
