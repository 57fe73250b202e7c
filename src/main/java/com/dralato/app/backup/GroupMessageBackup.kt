package com.dralato.app.backup

import kotlinx.serialization.Serializable

/**
 * Sérialisable pour la sauvegarde des messages de groupe
 */
@Serializable
data class GroupMessageBackup(
    val messageId: String,
    val groupPublicKey: String,
    val senderPublicKey: String,
    val encryptedContent: String,
    val plaintextContent: String?,
    val timestamp: Long,
    val isRead: Boolean,
    val deliveryType: String,
    val messageType: String? = null,
    val receivedAt: Long? = null,
    val ttlHops: Int? = null
)
