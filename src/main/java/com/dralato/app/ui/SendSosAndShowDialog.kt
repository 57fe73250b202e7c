/*
 * Sends SOS to all ICE contacts, stores the returned count, then shows the sent dialog.
 */
package com.dralato.app.ui

import androidx.compose.runtime.MutableState

suspend fun sendSosAndShowDialog(
    viewModel: DralatoViewModel,
    sosSentCount: MutableState<Int>,
    showSOSSentDialog: MutableState<Boolean>
) {
    sosSentCount.value = viewModel.sendSOSToAllICEContacts()
    showSOSSentDialog.value = true
}
