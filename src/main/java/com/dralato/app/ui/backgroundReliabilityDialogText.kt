/*
 * Builds the scrolling body of the background reliability dialog as a lazy column of section
 * pieces, each passed in as a prebuilt item lambda, with 12 dp of space between neighbouring
 * items.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.ui.unit.dp

/**
 * Item order here is display order, and the items have no keys, so the list tracks them by
 * position.
 */
@JvmField
@Stable
val backgroundReliabilityDialogText: @Composable () -> Unit =
    {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The first eight items read a content property from a holder, while the rest pass
            // top-level lambdas directly.
            item(content = BatterySaverModeHeading.content)
            item(content = BatterySaverModeSummary.content)
            item(content = BatterySaverModeDetails.content)
            item(content = BatterySaverModeEndSpacer.content)
            item(content = HybridModeHeading.content)
            item(content = HybridModeSummary.content)
            item(content = HybridModeDetails.content)
            item(content = HybridModeEndSpacer.content)
            item(content = MediumModeHeading)
            item(content = MediumModeSummary)
            item(content = MediumModeDetails)
            item(content = MediumModeEndSpacer)
            item(content = MaximumModeHeading)
            item(content = MaximumModeSummary)
            item(content = MaximumModeDetails)
            item(content = MaximumModeEndSpacer)
            item(content = TechnicalBackgroundHeading)
            item(content = technicalBackgroundDetails)
        }
    }
