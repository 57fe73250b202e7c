package com.dralato.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import kotlin.jvm.internal.Lambda

/**
 * Label for the "Both" send-mode chip; the text is sized with the small font derived from the
 * current font size setting.
 */
internal class BothChipLabelContent(
    private val currentFontSize: String,
) : Lambda(2), Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        Text(
            text = "Both",
            fontSize = getSmallFontSize(
                currentFontSize,
            ),
        )
    }
}
