/*
 * Carries one encrypted group message with its IV, sender key, ttlHops count, timestamp and
 * signature.
 */
package com.dralato.app.protocol

data class GroupMessage(
    val messageType: String = "GROUP-MESSAGE",
    val messageId: String,
    val groupPublicKey: String,
    val senderPublicKey: String,
    val encryptedContent: String,
    val iv: String,
    val timestamp: Long,
    val ttlHops: Int,
    val signature: String
)
