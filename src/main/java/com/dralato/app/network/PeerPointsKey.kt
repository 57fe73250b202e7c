/*
 * A sort key that uses a score's points, so an ascending order lists the lowest points first.
 */
package com.dralato.app.network

object PeerPointsKey : (PeerScore) -> Comparable<*> by { score -> score.points }
