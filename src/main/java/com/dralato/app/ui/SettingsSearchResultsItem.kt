/*
 * Draws one settings search result as a clickable card with a settings icon, the result's bold
 * title over its dimmed page label, and a trailing chevron. Each instance holds the result list,
 * the navigation callback and the font size setting. invoke picks the item by index, so the index
 * must lie within items. Tapping anywhere on the card passes that result's page to onNavigate.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class SettingsSearchResultsItem(
    private val items: List<SettingSearchResult>,
    private val onNavigate: (SettingsPage) -> Unit,
    private val currentFontSize: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val result = items[index]
        // The whole card is the tap target, and the lambda captures this row's result, so each
        // card opens its own page.
        Card(
            onClick = { onNavigate(result.page) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icons have a null content description, so accessibility services announce
                // only the texts.
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(12.dp))
                // weight(1f) gives the text column all width left after the icons and spacer,
                // which pushes the chevron to the end.
                Column(modifier = Modifier.weight(1f)) {
                    // The title size comes from currentFontSize through getTitleFontSize and
                    // overrides the size in the titleSmall style.
                    Text(
                        text = result.title,
                        style = MaterialTheme.typography.titleSmall,
                        fontSize = getTitleFontSize(currentFontSize),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The page label at 55% alpha reads as secondary text beneath the title, and
                    // its size stays the bodySmall default.
                    Text(
                        text = settingsPageLabel(result.page),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
                    )
                }
                // The chevron is drawn at 35% alpha, dimmer than the page label.
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
                )
            }
        }
    }
}
