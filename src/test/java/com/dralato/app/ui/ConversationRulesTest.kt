package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationRulesTest {

    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun nicknameAndNotesInputsDropOverLongText() {
        val nickname = mutableStateOf("")
        NicknameInput(nickname)("a".repeat(20))
        NicknameInput(nickname)("b".repeat(21))
        assertEquals("a".repeat(20), nickname.value)

        val notes = mutableStateOf("")
        NotesInput(notes)("n".repeat(1000))
        NotesInput(notes)("m".repeat(1001))
        assertEquals("n".repeat(1000), notes.value)
    }

    @Test
    fun secureAlertDialogIsHiddenWhileLockedAndReturnsAfterUnlock() {
        val locked = mutableStateOf(true)
        compose.setContent {
            SecureAlertDialog(locked.value, onDismissRequest = {}, confirmButton = { Text("OK") }, text = { Text("Delete message?") })
        }
        compose.onNodeWithText("Delete message?").assertDoesNotExist()
        locked.value = false
        compose.onNodeWithText("Delete message?").assertExists()
    }
}
