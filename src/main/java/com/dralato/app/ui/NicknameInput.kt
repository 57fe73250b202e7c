/*
 * Nickname change handler that ignores input over 20 characters outright, keeping the previous
 * value instead of truncating.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

internal class NicknameInput(private val nickname: MutableState<String>) : (String) -> Unit {
    override fun invoke(p1: String) {
        if (p1.length <= 20) nickname.value = p1
    }
}
