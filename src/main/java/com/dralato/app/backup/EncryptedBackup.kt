/*
 * Serializable envelope holding ciphertext with its salt, IV and authentication tag as strings;
 * the version field defaults to 1.
 */
package com.dralato.app.backup

import kotlinx.serialization.Serializable

@Serializable
data class EncryptedBackup(
    val version: Int = 1,
    val salt: String,
    val iv: String,
    val encryptedData: String,
    val authTag: String
)
