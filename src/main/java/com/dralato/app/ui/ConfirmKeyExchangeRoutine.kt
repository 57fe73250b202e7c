package com.dralato.app.ui

import com.dralato.app.database.ContactEntity
import com.dralato.app.network.NearbyDevice
import com.dralato.app.util.AchievementId
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.StatKey

/**
 * Saves the paired device as a contact, assigning a nickname if its username is a duplicate
 */
internal suspend fun DralatoViewModel.confirmKeyExchangeRoutine(device: NearbyDevice) {
    // Generate a local nickname if the username is a duplicate
    val nicknameSuggestion = generateNicknameSuggestionIfDuplicate(device.actualUsername)

    // Created and last-seen times share the pairing moment; a missing public key is stored as an
    // empty string.
    val contact = ContactEntity(
        device.publicKey ?: "",
        device.actualUsername, // Use actualUsername, not discoverableName
        device.usernameSignature,
        System.currentTimeMillis(),
        System.currentTimeMillis(),
        true,
        false,
        30,
        nicknameSuggestion
    )

    // Saved before counting, so the total below includes this contact.
    repository.saveContact(contact)

    // Track network expansion achievements
    val totalContacts = repository.getAllContactsSync().size.toLong()

    // setMax keeps the peak even after contacts are later removed.
    statsManager.setMax(StatKey.MOST_EVER_CONTACTS, totalContacts)
    statsManager.increment(StatKey.UNIQUE_PEERS_EVER)

    // Equal to one only when this save created the first stored contact.
    if (totalContacts == 1L) {
        achievementManager.award(AchievementId.FIRST_CONTACT)
    }

    // Success is set only after the contact and statistics are stored.
    _pairingState.value = PairingState.Success

    // Log nickname assignment for debugging
    if (nicknameSuggestion != null) {
        // Logged only when a duplicate username produced a nickname.
        DebugLogger.i("DralatoViewModel", "Duplicate username '${device.actualUsername}' detected - auto-assigned nickname '$nicknameSuggestion' (discovered as: ${device.discoverableName})")
    }
}
