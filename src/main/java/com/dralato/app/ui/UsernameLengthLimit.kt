/*
 * Returns a change handler that stores edits of at most 30 characters; longer input leaves
 * newUsername unchanged.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

fun UsernameLengthLimit(newUsername: MutableState<String>): (String) -> Unit = invoke@{ it: String ->
    if (it.length <= 30) {
        newUsername.value = it
    }
}
