/*
 * Defines the Room row for one contact in the contacts table. The row is keyed by the contact's
 * public key, and each flag or optional text field falls back to its default when a caller omits
 * it.
 */
package com.dralato.app.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey
    val publicKey: String,
    val name: String,
    val usernameSignature: String,            // Signature of username
    val dateAdded: Long,                      // Timestamp
    val lastSeen: Long,                       // Last activity
    val verified: Boolean = true,             // Whether username signature verified
    val blocked: Boolean = false,
    val retentionDays: Int = 30,
    val nickname: String? = null,
    val notes: String? = null,
    val muted: Boolean = false,
    val isICE: Boolean = false,
    val contactShowcase: String? = null
)
