/*
 * Renders the privacy benefits of the mesh-only send mode in the theme's medium body style.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SendModeMeshOnlyBenefits {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The whole bullet list lives in one string, so adding a point means editing this text
        // rather than adding composables.
        return Text(
            text = "Privacy Benefits:\n• Location privacy - recipient can't tell if you're nearby\n• Physical anonymity - messages appear from relay nodes\n• Prevents location tracking or stalking",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
