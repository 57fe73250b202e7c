/*
 * Keeps text-field edits to at most four digits and stores them in the shared text state, then
 * saves the value to preferences only when it is in range.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.UserPreferences

class ChunkSizeTextChange(
    private val userPrefs: UserPreferences,
    private val chunkSizeText: MutableState<String>
) : (String) -> Unit {
    override operator fun invoke(newValue: String) {
        // The filter runs before take(4), so "1a2b3c45" becomes the digits "12345" and then
        // "1234".
        val digitsOnly = newValue.filter { it.isDigit() }.take(4)
        chunkSizeText.value = digitsOnly

        // Only sizes within 100..9999 are persisted; the text field keeps any partial input
        val newSize = digitsOnly.toIntOrNull()
        if (newSize != null && newSize in 100..9999) {
            userPrefs.wifiAwareChunkSize = newSize
        }
    }
}
