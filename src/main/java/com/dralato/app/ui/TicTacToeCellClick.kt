package com.dralato.app.ui

import androidx.compose.runtime.MutableState

/**
 * Does nothing when no cell is selected; otherwise sends the cell number as a string and then
 * clears the selection.
 */
internal fun confirmMove(selectedCell: MutableState<Int?>, onMakeMove: (String) -> Unit): () -> Unit = {
                // If a cell is selected, submit it and clear the selection
                selectedCell.value?.let {
                    onMakeMove(it.toString())
                    selectedCell.value = null
                }
            }
