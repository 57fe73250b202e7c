package com.dralato.app.messaging

import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.stubs.ShadowWifiAwareRadio
import com.dralato.app.stubs.WifiAwareAir
import com.dralato.app.util.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Send modes and peer exclusion of MessageTransmitter, A sending to B with R as the other peer. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [ShadowWifiAwareRadio::class])
class MessageTransmitterTest {
    private lateinit var a: Phone
    private lateinit var b: Phone
    private lateinit var r: Phone

    @Before
    fun setUp() {
        WifiAwareAir.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        a = Phone("a"); b = Phone("b"); r = Phone("r")
    }

    private fun toB() = DralatoMessage(DralatoProtocol.PROTOCOL_VERSION, "m1", a.key, b.key, "c", "iv",
        System.currentTimeMillis(), 1, DralatoProtocol.MAX_TTL_HOPS, null, "sig")

    private fun transmit(alreadySent: Set<String> = emptySet(), recipientOnly: Boolean = false) =
        whileIdling { a.transmitter.transmit(toB(), alreadySent, recipientOnly) }.toSet()

    @Test
    fun sendModes() {
        meet(a, r)
        b.start()
        WifiAwareAir.setInRange(b.radio, false)
        a.prefs.setSendMode(UserPreferences.SEND_MODE_DIRECT_ONLY)
        assertEquals(emptySet<String>(), transmit())

        WifiAwareAir.setInRange(b.radio, true)
        b.aware.refreshPeerDiscovery()
        check(idleUntil { b.key in a.aware.getAllActivePeerPublicKeys() })
        assertEquals(setOf(b.key), transmit())
        a.prefs.setSendMode(UserPreferences.SEND_MODE_MESH_ONLY)
        assertEquals(setOf(r.key), transmit())
        a.prefs.setSendMode(UserPreferences.SEND_MODE_BOTH)
        assertEquals(setOf(b.key, r.key), transmit())
    }

    @Test
    fun exclusionByKeyOrShortHashAndRecipientOnly() {
        meet(a, b, r)
        assertEquals(setOf(b.key), transmit(setOf(DralatoProtocol.getShortHash(r.key))))
        assertEquals(setOf(r.key), transmit(setOf(b.key)))
        assertEquals(setOf(b.key), transmit(recipientOnly = true))
    }
}
