package com.dralato.app.cryptography

/**
 * AES-256-GCM output: [ciphertext] (with the 128-bit tag appended) and the 12-byte [iv], both Base64.
 */
data class EncryptedMessage(
    val ciphertext: String,
    val iv: String,
)
