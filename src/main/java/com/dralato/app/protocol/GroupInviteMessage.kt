/*
 * A serializable group-invite message that carries the group's key material, with its private key
 * in encrypted form, alongside member details and the inviter's signature.
 */
package com.dralato.app.protocol

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer, and any property with a default, such as
 * messageType, the lists or the nullable fields, may be absent from the input and then takes that
 * default.
 */
@Serializable
data class GroupInviteMessage(
    val messageType: String = "GROUP-INVITE",
    val groupPublicKey: String,
    val groupName: String,
    val encryptedGroupPrivateKey: String,
    val encryptedGroupPrivateKeyIV: String,
    val memberCount: Int,
    val memberList: List<GroupMemberInfo> = emptyList(),
    val timestamp: Long,
    val inviterPublicKey: String,
    val signature: String,
    val RM: List<String> = emptyList(),
    val chainSeed: String? = null,
    val chainEpoch: Int? = null,
    val HB: String? = null,
)
