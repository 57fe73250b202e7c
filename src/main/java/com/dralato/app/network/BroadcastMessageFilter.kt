/*
 * Predicate over active-peer entries that accepts only peers whose discoverySession is null.
 */
package com.dralato.app.network

import android.net.wifi.aware.PeerHandle

object BroadcastMessageFilter : (Map.Entry<PeerHandle, WiFiAwareManager.PeerInfo>) -> Boolean by { (_, peerInfo) ->
    peerInfo.discoverySession == null
}
