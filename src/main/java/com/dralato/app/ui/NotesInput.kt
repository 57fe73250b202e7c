/*
 * Notes change handler that ignores input over 1000 characters outright, keeping the previous
 * value instead of truncating.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class NotesInput(private val notes: MutableState<String>) : (String) -> Unit {
    override fun invoke(p1: String) {
        if (p1.length <= 1000) notes.value = p1
    }
}
