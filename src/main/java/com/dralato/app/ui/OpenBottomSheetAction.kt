/*
 * Long-press handler for one photo: stores it as the bottom-sheet subject, then raises the flag
 * that shows the sheet.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState
import com.dralato.app.util.IntruderPhotoManager

internal class OpenBottomSheetAction(
    private val photo: IntruderPhotoManager.IntruderPhoto,
    private val bottomSheetPhoto: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val showBottomSheet: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() {
        bottomSheetPhoto.value = photo
        showBottomSheet.value = true
    }
}
