/*
 * Renders one photo grid cell. It looks up the item by index, casts it to an intruder photo, and
 * builds a PhotoCard wired to three handlers: tap selects the photo, long press opens the bottom
 * sheet for it, and delete marks it pending and shows the confirmation. All three handlers write
 * to MutableState objects shared with the rest of the screen.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dralato.app.util.IntruderPhotoManager

class ItemContent(
    private val items: List<Any>,
    private val photoManager: IntruderPhotoManager,
    private val selectedPhoto: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val bottomSheetPhoto: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val showBottomSheet: MutableState<Boolean>,
    private val photoToDelete: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val showDeleteSingleDialog: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(
        lazyGridItemScope: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
        index: Int
    ) {
        // The list is typed as Any, so an item that is not a photo makes this cast throw
        // ClassCastException.
        val photo = items[index] as IntruderPhotoManager.IntruderPhoto
        PhotoCard(
            photo = photo,
            photoManager = photoManager,
            onTap =
                SelectPhotoAction(photo, selectedPhoto),
            onLongPress =
                OpenBottomSheetAction(photo, bottomSheetPhoto, showBottomSheet),
            onDelete =
                DeletePhotoAction(photo, photoToDelete, showDeleteSingleDialog)
        )
    }
}
