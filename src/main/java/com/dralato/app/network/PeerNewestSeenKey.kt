/*
 * A sort key that negates newestSeen, so that an ascending order lists the most recently seen
 * scores first.
 */
package com.dralato.app.network

object PeerNewestSeenKey : (PeerScore) -> Comparable<*> by { score -> -score.newestSeen }
