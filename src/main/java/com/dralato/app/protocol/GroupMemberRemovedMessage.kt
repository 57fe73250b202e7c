/*
 * Holds a signed notice that a member was removed from a group, naming the remover.
 */
package com.dralato.app.protocol

data class GroupMemberRemovedMessage(
    val messageType: String = "GROUP-MEMBER-REMOVED",
    val groupPublicKey: String,
    val memberPublicKey: String,
    val removedBy: String,
    val timestamp: Long,
    val signature: String
)
