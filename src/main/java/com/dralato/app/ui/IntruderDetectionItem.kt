/*
 * Shows a settings card with a switch for taking photos on failed unlock attempts. When the switch
 * is on and at least one photo exists, it also shows a button that opens the photos. Turning the
 * switch on does not report true directly. It passes an IntruderPhotoEnabledChangeHandler, built
 * from onIntruderPhotoEnabledChange, to onRequestCameraPermission. Turning it off reports false at
 * once. Every value shown comes from constructor fields, so the caller must supply a new instance
 * for the card to change.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class IntruderDetectionItem(
    private val currentFontSize: String,
    private val intruderPhotoEnabled: Boolean,
    private val intruderPhotoCount: Int,
    private val onShowIntruderPhotos: () -> Unit,
    private val onRequestCameraPermission: ((Boolean) -> Unit) -> Unit,
    private val onIntruderPhotoEnabledChange: (Boolean) -> Unit,
) {

    /**
     * The operator form lets callers invoke an instance like a composable function. All layout
     * comes from the fields, not from the scope argument.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SettingsCard(
            title = "Intruder Detection",
            currentFontSize = currentFontSize,
            content = {
                androidx.compose.foundation.layout.Column(
                    verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top) {
                    // Intruder photo toggle
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.Companion.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // weight(1f) gives this text column the width left after the spacer and
                        // switch, so long labels wrap instead of pushing the switch out of the
                        // row.
                        Column(modifier = Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top) {
                            Text(
                                text = "Intruder Photo Capture",
                                fontSize = getBodyFontSize(currentFontSize),
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Companion.Bold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(
                                text = "Take photo on failed unlock attempts",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = getSmallFontSize(currentFontSize),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(Modifier.Companion.width(16.dp))
                        // checked follows intruderPhotoEnabled, so the switch only changes its
                        // shown position when the caller passes in a new value.
                        Switch(
                            checked = intruderPhotoEnabled,
                            onCheckedChange = { enabled ->
                                if (enabled) {
                                    // Enabling goes through the permission callback with a result
                                    // handler, so whether and when true is reported depends on
                                    // that callback.
                                    onRequestCameraPermission(IntruderPhotoEnabledChangeHandler(onIntruderPhotoEnabledChange))
                                } else {
                                    onIntruderPhotoEnabledChange(false)
                                }
                            }
                        )
                    }

                    // Show captured photos button
                    if (intruderPhotoEnabled && intruderPhotoCount > 0) {
                        // Both conditions must hold: enabled with a count of 0, or disabled with a
                        // count of 3, shows no button.
                        Spacer(Modifier.Companion.height(12.dp))
                        Button(
                            onClick = ShowIntruderPhotosAction(onShowIntruderPhotos),
                            modifier = Modifier.Companion.fillMaxWidth()
                        ) {
                            // A count of 1 gives "View 1 Captured Photo" and a count of 3 gives
                            // "View 3 Captured Photos". A count of 0 never gets here.
                            Text(
                                "View $intruderPhotoCount Captured Photo${if (intruderPhotoCount > 1) "s" else ""}",
                                fontSize = getBodyFontSize(currentFontSize)
                            )
                        }
                    }
                }
            }
        )
    }
}
