/*
 * Serializable record of one contact's fields, with optional nickname and notes and an added-at
 * timestamp.
 */
package com.dralato.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class ContactBackup(
    val publicKey: String,
    val username: String,
    val nickname: String?,
    val notes: String?,
    val isMuted: Boolean,
    val isICE: Boolean,
    val addedAt: Long
)
