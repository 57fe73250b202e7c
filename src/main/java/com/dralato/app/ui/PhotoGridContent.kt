/*
 * Fills the lazy vertical grid with one cell per intruder photo. It builds one ItemContent
 * renderer that shares the screen's selection, sheet and delete state, and registers it with a
 * count and a content-type adapter.
 */
package com.dralato.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.dralato.app.util.IntruderPhotoManager

internal class PhotoGridContent(
    private val photos: MutableState<List<IntruderPhotoManager.IntruderPhoto>>,
    private val photoManager: IntruderPhotoManager,
    private val selectedPhoto: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val bottomSheetPhoto: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val showBottomSheet: MutableState<Boolean>,
    private val photoToDelete: MutableState<IntruderPhotoManager.IntruderPhoto?>,
    private val showDeleteSingleDialog: MutableState<Boolean>
) : Function1<LazyGridScope, Unit> {

    override fun invoke(lazyVerticalGrid: LazyGridScope) {
        // One snapshot feeds the count, content types and cells, so all three see the same list.
        val list = photos.value
        val content =
            ItemContent(list, photoManager, selectedPhoto, bottomSheetPhoto, showBottomSheet, photoToDelete, showDeleteSingleDialog)
        lazyVerticalGrid.items(
            count = list.size,
            key = null,
            span = null,
            contentType = ItemContentType(DefaultContentType, list),
            itemContent = { index -> content(this, index) }
        )
    }
}
