/*
 * Suspends while the blocked-contacts flow is collected and passes each emitted key list to the
 * Wi-Fi Aware manager as a set.
 */
package com.dralato.app.relay

internal suspend fun RelayService.observeBlockedContactKeys() {
    repository.getBlockedContactKeysFlow().collect { blockedKeys ->
        wifiAwareManager.updateBlockedPeers(blockedKeys.toSet())
    }
}
