/*
 * Serializable snapshot of one group's keys, settings and members, used for backup.
 */
package com.dralato.app.backup

import kotlinx.serialization.Serializable

/**
 * Because chainSeed and chainEpoch have defaults, kotlinx.serialization can decode records where
 * those fields are absent.
 */
@Serializable
data class GroupBackup(
    val groupPublicKey: String,
    val groupName: String,
    val groupPrivateKeyBase64: String,
    val isCreator: Boolean,
    val creatorPublicKey: String,
    val muted: Boolean,
    val createdAt: Long,
    val members: List<GroupMemberBackup>,
    val chainSeed: String? = null,
    val chainEpoch: Int = 0,
)
