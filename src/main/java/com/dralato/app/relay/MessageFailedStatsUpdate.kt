/*
 * Stats updater that returns a copy of RelayStats with messagesFailed raised by one.
 */
package com.dralato.app.relay

internal object MessageFailedStatsUpdate : (RelayStats) -> RelayStats {
    override fun invoke(s: RelayStats): RelayStats =
        s.copy(messagesFailed = s.messagesFailed + 1)
}
