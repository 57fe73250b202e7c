/*
 * Returns a draw block that paints the original content and then overlays a slanted band, going
 * from transparent to white at 35% alpha and back, whose horizontal position follows an animated
 * offset to give a moving shimmer.
 */
package com.dralato.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/**
 * With an offset of 100, the gradient runs from (100, 0) to (380, height), so the band slants
 * across the content.
 */
internal fun shimmerDrawContent(bmcShimmerOffset: State<Float>): ContentDrawScope.() -> Unit = {
                drawContent()
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.35f),
                            Color.Transparent
                        ),
                        start = Offset(bmcShimmerOffset.value, 0f),
                        end = Offset(bmcShimmerOffset.value + 280f, size.height)
                    )
                )
            }
