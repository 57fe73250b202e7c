/*
 * Renders an intruder photo's date as a small label with 8 dp padding; because the photo is held
 * as a field and the output comes from invoke, callers write PhotoCardDateText(photo)() inside
 * composable code.
 */
package com.dralato.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dralato.app.util.IntruderPhotoManager

// Date label shown on an intruder photo card.
internal class PhotoCardDateText(
    private val photo: IntruderPhotoManager.IntruderPhoto
) {
    @Composable
    operator fun invoke() {
        // The date is shown as given by formattedDate and is not parsed or reformatted here.
        Text(photo.formattedDate, Modifier.padding(8.dp), style = MaterialTheme.typography.labelSmall)
    }
}
