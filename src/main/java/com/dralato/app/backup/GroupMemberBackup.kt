/*
 * Serializable backup entry for one group member, stored in GroupBackup.members; the display name
 * may be null.
 */
package com.dralato.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberBackup(
    val memberPublicKey: String,
    val memberDisplayName: String?,
    val addedAt: Long,
    val isContact: Boolean,
)
