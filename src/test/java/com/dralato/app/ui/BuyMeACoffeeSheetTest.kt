package com.dralato.app.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The support sheet: its button opens the link, its two answers call their callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class BuyMeACoffeeSheetTest {

    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Test
    fun supportSheetOpensTheLinkAndCallsItsCallbacks() {
        val opened = mutableListOf<String>()
        val calls = mutableListOf<String>()
        compose.setContent {
            CompositionLocalProvider(LocalUriHandler provides object : UriHandler {
                override fun openUri(uri: String) { opened += uri }
            }) {
                BuyMeACoffeeSheet({ calls += "dismiss" }, { calls += "never" }, { calls += "snooze" })
            }
        }
        compose.onNodeWithText("Buy me a coffee").performClick()
        assertEquals(1, opened.size)
        compose.onNodeWithText("Maybe later").performClick()
        compose.onNodeWithText("Don't ask again").performClick()
        assertEquals(listOf("snooze", "never"), calls)
    }
}
