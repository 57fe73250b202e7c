/*
 * Peer penalty levels: Warned, Throttled and TempBanned carry an until value, while None and
 * Banned carry nothing.
 */
package com.dralato.app.network

sealed class PeerPenalty {
    object None : PeerPenalty()
    data class Warned(val until: Long) : PeerPenalty()
    data class Throttled(val until: Long) : PeerPenalty()
    data class TempBanned(val until: Long) : PeerPenalty()
    object Banned : PeerPenalty()
}
