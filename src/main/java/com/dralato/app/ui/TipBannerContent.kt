/*
 * Supplies the content lambda for an animated tip banner. For the current index, it lays out a
 * centred row with the icon and text of that entry in shuffledTips, both in the theme's
 * onSecondaryContainer colour. The index is used directly, so it must lie within shuffledTips, or
 * the lookup throws.
 */
package com.dralato.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun tipContent(shuffledTips: List<DralaToTip>): @Composable AnimatedContentScope.(Int) -> Unit = { currentIndex ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // contentDescription is null, so accessibility services skip the icon, and the
                    // text alone carries the meaning.
                    Icon(
                        imageVector = shuffledTips[currentIndex].icon,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSecondaryContainer
                    )
                    Spacer(Modifier.width(8.dp))
                    // A weight with fill = false lets long text shrink into the remaining width
                    // without forcing short text to stretch, so the row stays centred.
                    Text(
                        text = shuffledTips[currentIndex].text,
                        modifier = Modifier.weight(1f, fill = false),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
