/*
 * Holds a peer key together with its point total and its most recent sighting time.
 */
package com.dralato.app.network

data class PeerScore(val key: String, val points: Int, val newestSeen: Long)
