package com.dralato.app.messaging

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.wifi.aware.WifiAwareManager
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.ContactEntity
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.database.GroupEntity
import com.dralato.app.database.GroupMembershipEntity
import com.dralato.app.database.MessageDirection
import com.dralato.app.database.MessageEntity
import com.dralato.app.database.OutboxEntity
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.RateLimiter
import com.dralato.app.network.RelayValidator
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.relay.RelayService
import com.dralato.app.util.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** One phone in the test process: its own preferences (so identity), database and Wi-Fi Aware radio. */
class PhoneContext(base: Context, private val tag: String) : ContextWrapper(base) {
    private val aware: WifiAwareManager = ReflectionHelpers.callConstructor(
        WifiAwareManager::class.java,
        ClassParameter.from(Context::class.java, this),
        ClassParameter.from(Class.forName("android.net.wifi.aware.IWifiAwareManager"), null)
    )
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("$tag.$name", mode)
    override fun getApplicationContext(): Context = this
    override fun getSystemService(name: String): Any? =
        if (name == Context.WIFI_AWARE_SERVICE) aware else super.getSystemService(name)
}

/** The services of one phone, joined as DralatoApplication.initializeServices joins them. */
class Phone(val name: String) {
    val ctx = PhoneContext(ApplicationProvider.getApplicationContext(), name)
    val repo = DralatoRepository(Room.inMemoryDatabaseBuilder(ctx, DralatoDatabase::class.java).build())
    val crypto = CryptographyManager(ctx)
    val key: String = crypto.getPublicKeyString()
    val prefs = UserPreferences(ctx)
    val rateLimiter = RateLimiter(repo)
    val aware = WiFiAwareManager(ctx, crypto).apply {
        setUsernameAndSignature(name, crypto.signMessage(name))
        setPeerReputationManager(PeerReputationManager(ctx, repo))
    }
    val relay = RelayService(ctx, repo, crypto, rateLimiter, RelayValidator(rateLimiter), aware, PeerReputationManager(ctx, repo))
    val transmitter = MessageTransmitter(ctx, aware)
    val outbox = OutboxBatchingService(ctx, repo, crypto, rateLimiter, transmitter, aware, relay)

    /** Starts the services in initializeServices' order, without the outbox timer. */
    fun start() {
        relay.start()
        relay.setOutboxService(outbox)
        aware.initialize({}, {})
    }

    /** This phone's radio, as the air knows it. */
    val radio: Any get() = ctx.getSystemService(Context.WIFI_AWARE_SERVICE)!!

    fun rows(): List<OutboxEntity> = runBlocking { repo.getMessagesToSend() + repo.getQueuedMessages().first() }.distinctBy { it.id }

    fun row(id: Long): OutboxEntity? = runBlocking { repo.getOutboxMessage(id) }

    /** Waits until this phone holds [count] received direct messages, and returns them. */
    fun received(count: Int): List<MessageEntity> {
        idleUntil { runBlocking { repo.getAllMessagesSync() }.count { it.direction == MessageDirection.RECEIVED } >= count }
        return runBlocking { repo.getAllMessagesSync() }.filter { it.direction == MessageDirection.RECEIVED }
    }

    fun contactOf(): ContactEntity {
        val now = System.currentTimeMillis()
        return ContactEntity(publicKey = key, name = name, usernameSignature = "sig", dateAdded = now, lastSeen = now)
    }

    suspend fun addContact(other: Phone) = repo.saveContact(other.contactOf())
}

/** Runs the main looper (the radio and the managers post there) until [check] holds. */
fun idleUntil(timeoutMs: Long = 10_000, check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return true
        Thread.sleep(10)
    }
    return check()
}

/** Runs [block] off the main thread while the main looper keeps going, and returns its result. */
@Suppress("OPT_IN_USAGE")
fun <T> whileIdling(block: suspend () -> T): T {
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    check(idleUntil(30_000) { job.isCompleted }) { "timed out" }
    return runBlocking { job.await() }
}

/** Brings the phones into one another's range and waits until each knows every other's key. */
fun meet(vararg phones: Phone) {
    phones.forEach { it.start() }
    check(idleUntil { phones.all { p -> phones.all { o -> o === p || o.key in p.aware.getAllActivePeerPublicKeys() } } }) { "phones did not meet" }
}

/** A group [creator] made with [members], stored on every phone as the app stores it. */
fun group(creator: Phone, vararg members: Phone, chainSeed: String? = null, heartbeat: Boolean = false): String = runBlocking {
    val (publicKey, privateKey) = creator.crypto.generateGroupKeyPair()
    val now = System.currentTimeMillis()
    for (p in listOf(creator, *members)) {
        val stored = p.crypto.encryptGroupPrivateKeyForStorage(privateKey)
        p.repo.saveGroupChat(GroupEntity(publicKey, "Hikers", "${stored.ciphertext}:${stored.iv}", now, isCreator = p === creator,
            creatorPublicKey = creator.key, chainSeed = chainSeed, creatorHeartbeatEnabled = heartbeat && p === creator))
        for (m in listOf(creator, *members)) p.repo.addGroupMember(GroupMembershipEntity(publicKey, m.key, m.name, now))
    }
    publicKey
}
