/*
 * Tap handler for one photo that stores it in the shared selected-photo state, replacing any
 * earlier selection.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.IntruderPhotoManager

internal class SelectPhotoAction(
    private val photo: IntruderPhotoManager.IntruderPhoto,
    private val selectedPhoto: MutableState<IntruderPhotoManager.IntruderPhoto?>
) : Function0<Unit> {

    override fun invoke() {
        selectedPhoto.value = photo
    }
}
