package com.dralato.app.database

import kotlinx.coroutines.flow.Flow

/**
 * The suspend methods deliver their result when they return. Those returning Flow are not
 * suspend.
 */
interface ContactDao {
    suspend fun insertContact(contact: ContactEntity)

    suspend fun updateContact(contact: ContactEntity)

    suspend fun deleteContact(contact: ContactEntity)

    suspend fun deleteAllContacts()

    fun getAllContacts(): Flow<List<ContactEntity>>

    suspend fun getAllContactsSync(): List<ContactEntity>

    /**
     * Lookups and single-field updates address a contact by its publicKeyHex string, not by a
     * ContactEntity.
     */
    suspend fun getContact(publicKeyHex: String): ContactEntity?

    fun getContactFlow(publicKeyHex: String): Flow<ContactEntity?>

    suspend fun getICEContactsSync(): List<ContactEntity>

    fun getBlockedContactKeysFlow(): Flow<List<String>>

    suspend fun updateLastSeen(publicKeyHex: String, timestamp: Long)

    suspend fun updateNickname(publicKeyHex: String, nickname: String?)

    suspend fun setBlocked(publicKeyHex: String, blocked: Boolean)

    suspend fun updateNotes(publicKeyHex: String, notes: String?)

    suspend fun updateMuted(publicKeyHex: String, muted: Boolean)

    suspend fun updateIsICE(publicKeyHex: String, isICE: Boolean)

    suspend fun updateContactShowcase(publicKeyHex: String, showcase: String?)

    suspend fun getContactCount(): Int

    fun getICEContactCount(): Flow<Int>

    suspend fun getMutedContactCount(): Int

    fun getICEContacts(): Flow<List<ContactEntity>>
}
