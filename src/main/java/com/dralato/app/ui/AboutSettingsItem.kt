/*
 * Builds the "About" card as one lazy-list item: the app version, a short tagline, then a column
 * of link buttons inside SettingsCard. Every text size comes from the currentFontSize string, so
 * the card follows the user's font setting. The version text keeps two remembered values, a tap
 * count and a first-tap time, and hands them with the view model to DeveloperModeTapClick, which
 * decides how they change. The inline link buttons record a stat and then start an ACTION_VIEW
 * intent through the given context. The other buttons pass the same view model and context to
 * separate click classes.
 */
package com.dralato.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralato.app.util.StatKey

// "About" card of the settings list: version, tagline and external links
@Composable
internal fun LazyItemScope.AboutSettingsItem(
    currentFontSize: String,
    viewModel: DralatoViewModel,
    context: Context,
) {
    // currentFontSize is also handed to SettingsCard, so the whole card follows one font setting.
    SettingsCard("About Messenger", currentFontSize) {
        Column(modifier = Modifier, horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // remember ties both values to this spot in the composition, so taps keep adding up
            // across recompositions. They start again from zero when the item leaves the
            // composition, for example when it is scrolled out of the lazy list.
            val versionTapCount = remember { mutableIntStateOf(0) }
            // This value is only passed on to DeveloperModeTapClick; nothing else in this card
            // reads or writes it.
            val versionFirstTapTime = remember { mutableLongStateOf(0L) }
            Text(
                text = "Version 1.1.21",
                style = MaterialTheme.typography.bodyMedium,
                fontSize = getBodyFontSize(currentFontSize),
                // Ten quick taps on the version award the developer mode achievement
                modifier = Modifier.clickable(onClick = DeveloperModeTapClick(viewModel, versionTapCount, versionFirstTapTime)),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The onSurfaceVariant colour and the small size set the tagline apart as secondary
            // text under the version.
            Text(
                text = "Secure mesh messaging without infrastructure",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = getSmallFontSize(currentFontSize),
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Zero content padding keeps each link's text flush with the left-aligned text above,
            // rather than indented by the button's default padding.
            TextButton(onClick = OpenHomepageLinkClick(viewModel, context), contentPadding = PaddingValues(0.dp)) {
                VisitHomepageText(currentFontSize)
            }
            TextButton(onClick = DeviceCompatibilityLinkClick(viewModel, context), contentPadding = PaddingValues(0.dp)) {
                DeviceCompatibilityText(currentFontSize)
            }
            // All three inline links increment the same ABOUT_LINK_OPENED counter, so the stat
            // cannot tell them apart. The count is recorded before startActivity is called.
            TextButton(
                onClick = {
                    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example")))
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "messenger.example",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
            TextButton(
                onClick = {
                    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/source")))
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "GitHub Repository",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
            // This link uses a click class, like the homepage and compatibility links, but its
            // label is written inline.
            TextButton(
                onClick = PrivacyPolicyLinkClick(viewModel, context),
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "Privacy Policy",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
            TextButton(
                onClick = {
                    viewModel.statsManager.increment(StatKey.ABOUT_LINK_OPENED)
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/license.html")))
                },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(
                    text = "License & Terms",
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = getBodyFontSize(currentFontSize),
                )
            }
        }
    }
}
