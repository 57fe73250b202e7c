/*
 * Returns a callback that clears only the dialog flag and leaves sosEnabled and the preferences
 * unchanged.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

fun DismissSosDialogAction(showSOSEnableConfirmDialog: MutableState<Boolean>): () -> Unit = invoke@{
    showSOSEnableConfirmDialog.value = false
}
