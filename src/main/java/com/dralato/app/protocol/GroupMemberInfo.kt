/*
 * Records one group member's public key, optional display name and time added.
 */
package com.dralato.app.protocol

import kotlinx.serialization.Serializable

@Serializable
data class GroupMemberInfo(
    val publicKey: String,
    val displayName: String?,
    val addedAt: Long
)
