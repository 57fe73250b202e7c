/*
 * Supplies the inside of a fingerprint button, meant for a Row. It lays out a 20 dp fingerprint
 * icon, an 8 dp gap, then a label. The label's wording is fixed by the two-factor flag given at
 * construction.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FingerprintButtonContent(
    private val twoFactorEnabled: Boolean
) {
    @Composable
    fun RowScope.Content() {
        Icon(
            imageVector = Icons.Default.Fingerprint,
            contentDescription = null,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(if (twoFactorEnabled) "Verify Fingerprint" else "Use Fingerprint")
    }
}
