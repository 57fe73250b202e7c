package com.dralato.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// ── Helpers ───────────────────────────────────────────────────────────────────

@Composable
internal fun RowScope.BadgeInfoLabel(label: String) = Text(label)
