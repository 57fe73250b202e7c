// Stand-in for the Wi-Fi Aware radio between phones, for runs under Robolectric (the tests and the README's
// start). Robolectric's ShadowWifiAwareManager answers isAvailable and only a first attach, carries no
// messages and reports no peers. ShadowWifiAwareRadio (enable it with @Config(shadows = …)) gives every
// attach, publish and subscribe its own session and hands discovery, messages and send outcomes between
// phones through WifiAwareAir, on each phone's looper. DiscoverySession.sendMessage, close and updatePublish and
// WifiAwareSession.close reach it through the WifiAwareManager calls they make (sendMessage, terminateSession,
// updatePublish, disconnect). A test can also act as a peer (WifiAwareAir.TestPeer).
// Compiled with the tests only.
package com.dralato.app.stubs

import android.net.wifi.aware.AttachCallback
import android.net.wifi.aware.Characteristics
import android.net.wifi.aware.DiscoverySessionCallback
import android.net.wifi.aware.PeerHandle
import android.net.wifi.aware.PublishConfig
import android.net.wifi.aware.SubscribeConfig
import android.net.wifi.aware.WifiAwareManager
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiAwareManager
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

@Implements(WifiAwareManager::class)
class ShadowWifiAwareRadio : ShadowWifiAwareManager() {
    @RealObject
    private lateinit var realManager: WifiAwareManager

    @Implementation
    override fun attach(callback: AttachCallback, handler: Handler?) {
        val target = handler ?: Handler(Looper.getMainLooper())
        if (!WifiAwareAir.onAir(realManager)) return
        if (!isAvailable()) {
            target.post { callback.onAttachFailed() }
            return
        }
        val session = newWifiAwareSession(realManager, Binder(), WifiAwareAir.nextId())
        target.post { callback.onAttached(session) }
    }

    @Implementation
    override fun publish(clientId: Int, looper: Looper, config: PublishConfig, callback: DiscoverySessionCallback) {
        WifiAwareAir.start(
            realManager, clientId, Handler(looper), WifiAwareAir.Kind.PUBLISH,
            String(config.mServiceName), config.mServiceSpecificInfo, ranging = false, callback, isAvailable()
        )
    }

    @Implementation
    override fun subscribe(clientId: Int, looper: Looper, config: SubscribeConfig, callback: DiscoverySessionCallback) {
        WifiAwareAir.start(
            realManager, clientId, Handler(looper), WifiAwareAir.Kind.SUBSCRIBE,
            String(config.mServiceName), config.mServiceSpecificInfo, config.mMaxDistanceMmSet, callback, isAvailable()
        )
    }

    @Implementation
    fun updatePublish(clientId: Int, sessionId: Int, config: PublishConfig) {
        WifiAwareAir.update(sessionId, config.mServiceSpecificInfo)
    }

    @Implementation
    fun terminateSession(clientId: Int, sessionId: Int) {
        WifiAwareAir.close(sessionId)
    }

    @Implementation
    fun disconnect(clientId: Int, binder: Binder) {
        WifiAwareAir.closeClient(realManager, clientId)
    }

    @Implementation
    fun sendMessage(clientId: Int, sessionId: Int, peerHandle: PeerHandle, message: ByteArray, messageId: Int, retryCount: Int) {
        WifiAwareAir.send(sessionId, peerHandle.peerId, message, messageId)
    }

    @Implementation
    fun getCharacteristics(): Characteristics =
        Characteristics(Bundle().apply { putInt(Characteristics.KEY_MAX_SERVICE_SPECIFIC_INFO_LENGTH, 255) })
}

/**
 * The air between phones. A phone is its WifiAwareManager (or a [TestPeer]); a peer handle is the id of
 * the sending session, so a reply to it reaches that session. A test's first call resets it, and phones of
 * earlier tests stay off the air; a test may also reset it itself.
 */
object WifiAwareAir {
    enum class Kind { PUBLISH, SUBSCRIBE }

    class Session(
        val id: Int,
        val phone: Any,
        val clientId: Int,
        val kind: Kind,
        val serviceName: String,
        var info: ByteArray?,
        val ranging: Boolean,
        val callback: DiscoverySessionCallback?,
        val handler: Handler?,
    ) {
        var open = true
    }

    /** A peer played by the test: it publishes, records what it receives and sends what the test gives it. */
    class TestPeer internal constructor() {
        lateinit var session: Session
            internal set
        /** (id of the sending session, bytes) in arrival order. */
        val received = mutableListOf<Pair<Int, ByteArray>>()

        fun send(toSessionId: Int, bytes: ByteArray) = synchronized(WifiAwareAir) {
            val to = sessions[toSessionId]
            if (to != null && to.open && inRange(session.phone, to.phone)) deliver(to, session.id, bytes)
        }
    }

    private val sessions = LinkedHashMap<Int, Session>()
    private val outOfRange = HashSet<Any>()
    private val distancesMm = HashMap<Set<Any>, Int>()
    private var lastId = 0
    private val phones = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    private val retired = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    private var application = WeakReference<Any>(null)

    @Synchronized
    fun reset() {
        retired.addAll(phones)
        phones.clear()
        sessions.clear()
        outOfRange.clear()
        distancesMm.clear()
        lastId = 0
    }

    @Synchronized
    fun nextId() = ++lastId

    /** False for a phone of an earlier test; a new test's application resets the air first. */
    @Synchronized
    internal fun onAir(phone: Any?): Boolean {
        val app = RuntimeEnvironment.getApplication()
        if (app !== application.get()) {
            reset()
            application = WeakReference(app)
        }
        if (phone == null) return true
        if (phone in retired) return false
        phones.add(phone)
        return true
    }

    @Synchronized
    fun setInRange(phone: Any, inRange: Boolean) {
        if (inRange) outOfRange.remove(phone) else outOfRange.add(phone)
    }

    /** Distance reported to a ranged subscribe between the two phones (1 m when not set). */
    @Synchronized
    fun setDistance(a: Any, b: Any, meters: Double) {
        distancesMm[setOf(a, b)] = (meters * 1000).toInt()
    }

    @Synchronized
    fun openSessions(phone: Any): List<Session> = sessions.values.filter { it.phone == phone && it.open }

    @Synchronized
    fun publishTestPeer(serviceName: String, info: ByteArray?): TestPeer {
        onAir(null)
        val peer = TestPeer()
        val session = Session(nextId(), peer, 0, Kind.PUBLISH, serviceName, info, false, null, null)
        peer.session = session
        sessions[session.id] = session
        announce(session)
        return peer
    }

    @Synchronized
    internal fun start(
        manager: WifiAwareManager, clientId: Int, handler: Handler, kind: Kind, serviceName: String,
        info: ByteArray?, ranging: Boolean, callback: DiscoverySessionCallback, available: Boolean
    ) {
        if (!onAir(manager)) return
        if (!available) {
            handler.post { callback.onSessionConfigFailed() }
            return
        }
        val session = Session(nextId(), manager, clientId, kind, serviceName, info, ranging, callback, handler)
        sessions[session.id] = session
        if (kind == Kind.PUBLISH) {
            val discoverySession = ShadowWifiAwareManager.newPublishDiscoverySession(manager, clientId, session.id)
            handler.post { callback.onPublishStarted(discoverySession) }
        } else {
            val discoverySession = ShadowWifiAwareManager.newSubscribeDiscoverySession(manager, clientId, session.id)
            handler.post { callback.onSubscribeStarted(discoverySession) }
        }
        announce(session)
    }

    @Synchronized
    internal fun update(sessionId: Int, info: ByteArray?) {
        val session = sessions[sessionId] ?: return
        session.info = info
        announce(session)
    }

    @Synchronized
    internal fun close(sessionId: Int) {
        sessions[sessionId]?.open = false
    }

    @Synchronized
    internal fun closeClient(manager: WifiAwareManager, clientId: Int) {
        sessions.values.filter { it.phone == manager && it.clientId == clientId }.forEach { it.open = false }
    }

    @Synchronized
    internal fun send(fromSessionId: Int, toSessionId: Int, bytes: ByteArray, messageId: Int) {
        val from = sessions[fromSessionId] ?: return
        val to = sessions[toSessionId]
        val reached = from.open && to != null && to.open && inRange(from.phone, to.phone)
        if (reached) deliver(to!!, from.id, bytes)
        from.handler?.post {
            if (reached) from.callback?.onMessageSendSucceeded(messageId) else from.callback?.onMessageSendFailed(messageId)
        }
    }

    private fun deliver(to: Session, fromId: Int, bytes: ByteArray) {
        val copy = bytes.copyOf()
        val phone = to.phone
        if (phone is TestPeer) {
            phone.received.add(fromId to copy)
        } else {
            to.handler?.post { if (to.open) to.callback?.onMessageReceived(PeerHandle(fromId), copy) }
        }
    }

    /** A new or updated session meets every open session of the other kind with its name on another phone in range. */
    private fun announce(session: Session) {
        sessions.values.filter {
            it.open && it.kind != session.kind && it.serviceName == session.serviceName &&
                it.phone != session.phone && inRange(it.phone, session.phone)
        }.forEach { other ->
            val (subscriber, publisher) = if (session.kind == Kind.SUBSCRIBE) session to other else other to session
            val callback = subscriber.callback ?: return@forEach
            val handle = PeerHandle(publisher.id)
            val info = publisher.info
            val distance = distancesMm[setOf(subscriber.phone, publisher.phone)] ?: 1000
            subscriber.handler?.post {
                if (!subscriber.open || !publisher.open) return@post
                if (subscriber.ranging) {
                    callback.onServiceDiscoveredWithinRange(handle, info, emptyList(), distance)
                } else {
                    callback.onServiceDiscovered(handle, info, emptyList())
                }
            }
        }
    }

    private fun inRange(a: Any, b: Any) = a !in outOfRange && b !in outOfRange
}
