/*
 * Holds a signed notice that a member was added to a group, naming who added them.
 */
package com.dralato.app.protocol

data class GroupMemberAddedMessage(
    val messageType: String = "GROUP-MEMBER-ADDED",
    val groupPublicKey: String,
    val memberPublicKey: String,
    val memberDisplayName: String?,
    val addedBy: String,
    val timestamp: Long,
    val signature: String
)
