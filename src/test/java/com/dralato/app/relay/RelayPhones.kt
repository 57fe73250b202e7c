package com.dralato.app.relay

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.wifi.aware.PeerHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.RelayQueueEntity
import com.dralato.app.messaging.BatchMessagePayload
import com.dralato.app.messaging.BatchedMessage
import com.dralato.app.messaging.DralatoMessageDto
import com.dralato.app.messaging.MessageTransmitter
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.RateLimiter
import com.dralato.app.network.RelayValidator
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.protocol.DralatoMessage
import com.dralato.app.protocol.DralatoProtocol
import com.dralato.app.util.UserPreferences
import java.util.UUID
import kotlinx.serialization.json.Json
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A phone of its own in one test process: its own preferences (and so identity), database and Aware radio. */
class PhoneContext(base: Context, private val tag: String) : ContextWrapper(base) {
    val awareSystem: android.net.wifi.aware.WifiAwareManager = ReflectionHelpers.callConstructor(
        android.net.wifi.aware.WifiAwareManager::class.java,
        ClassParameter.from(Context::class.java, base),
        ClassParameter.from(android.net.wifi.aware.IWifiAwareManager::class.java, null))
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$tag.$name", mode)
    override fun getApplicationContext(): Context = this
    override fun getSystemService(name: String): Any? =
        if (name == Context.WIFI_AWARE_SERVICE) awareSystem else super.getSystemService(name)
}

/** The relay side of one phone, joined as DralatoApplication.initializeServices joins it. */
class Phone(val name: String) {
    val ctx = PhoneContext(ApplicationProvider.getApplicationContext(), name)
    val db = Room.inMemoryDatabaseBuilder(ctx, DralatoDatabase::class.java).build()
    val repo = DralatoRepository(db)
    val crypto = CryptographyManager(ctx)
    val key: String get() = crypto.getPublicKeyString()
    val prefs = UserPreferences(ctx)
    val rateLimiter = RateLimiter(repo)
    val reputation = PeerReputationManager(ctx, repo)
    val aware = WiFiAwareManager(ctx, crypto)
    val relay = RelayService(ctx, repo, crypto, rateLimiter, RelayValidator(rateLimiter), aware, reputation)
    val outbox = OutboxBatchingService(ctx, repo, crypto, rateLimiter, MessageTransmitter(ctx, aware), aware, relay)

    /** Starts the phone as DralatoApplication.initializeServices does. */
    fun up() {
        aware.setUsernameAndSignature(name, crypto.signMessage(name))
        aware.setPeerReputationManager(reputation)
        relay.start()
        outbox.start()
        relay.setOutboxService(outbox)
        aware.initialize(onSuccess = {}, onError = {})
    }

    suspend fun addContact(other: Phone) {
        val now = System.currentTimeMillis()
        repo.saveContact(ContactEntity(publicKey = other.key, name = other.name, usernameSignature = "sig", dateAdded = now, lastSeen = now))
    }

    /** A signed wire message from this phone, encrypted for [to] (a contact or a group key). */
    fun wire(to: String, plaintext: String, ttl: Int = 500, ts: Long = System.currentTimeMillis()): DralatoMessage {
        val enc = crypto.encryptMessage(plaintext, to)
        val id = UUID.randomUUID().toString()
        val signed = listOf(DralatoProtocol.PROTOCOL_VERSION, id, key, to, enc.ciphertext, enc.iv, ts.toString(), "500").joinToString("|")
        return DralatoMessage(DralatoProtocol.PROTOCOL_VERSION, id, key, to, enc.ciphertext, enc.iv, ts, 1, ttl, null, crypto.signMessage(signed))
    }
}

fun DralatoMessage.bytes(): ByteArray =
    Json.encodeToString(DralatoMessageDto.serializer(), DralatoMessageDto.fromDralatoMessage(this)).toByteArray()

fun batch(vararg texts: String, type: String? = null, rm: List<String>? = null, hb: String? = null): String =
    Json.encodeToString(BatchMessagePayload.serializer(),
        BatchMessagePayload(1, texts.mapIndexed { i, t -> BatchedMessage(i, t, messageType = type) }, RM = rm, HB = hb))

fun handle(id: Int): PeerHandle =
    ReflectionHelpers.callConstructor(PeerHandle::class.java, ClassParameter.from(Int::class.javaPrimitiveType, id))

fun queued(id: String, sender: String, recipient: String, now: Long = System.currentTimeMillis(),
           expiresAt: Long = now + 86_400_000L, ttl: Int = 499, sentTo: String = "") =
    RelayQueueEntity(messageId = id, senderPublicKey = sender, recipientPublicKey = recipient, encryptedPayload = "{}",
        timestamp = now, ttlHops = ttl, expiresAt = expiresAt, sizeBytes = 600, receivedAt = now - 120_000L, sentToPeerHandles = sentTo)

/** Runs the main looper (radio callbacks) and waits for the phones' background work until [check] holds. */
fun settle(check: suspend () -> Boolean): Boolean {
    repeat(400) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        if (kotlinx.coroutines.runBlocking { check() }) return true
        Thread.sleep(10)
    }
    return false
}

/** Waits for work the relay launched on its own scope. */
fun eventually(timeoutMs: Long = 5_000, check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) { if (check()) return true; Thread.sleep(20) }
    return check()
}
