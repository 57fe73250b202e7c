/*
 * Creates the app's notification channels at startup and keeps one process-wide container of
 * storage, crypto, reputation, relay and messaging services that is built on request rather than
 * in onCreate. initializeServices builds the components under a lock in dependency order. The
 * repository, crypto manager, rate limiter and reputation manager feed the WiFi Aware manager, and
 * the relay and outbox services are built on top of it. The relay starts before the outbox, and
 * the outbox is then handed back to the relay. Onboarding must have stored a username and
 * signature first. getServices returns null until initialization succeeds and again after
 * clearServices.
 */
package com.dralato.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.dralato.app.cryptography.CryptographyManager
import com.dralato.app.database.DralatoDatabase
import com.dralato.app.database.DralatoRepository
import com.dralato.app.messaging.MessageTransmitter
import com.dralato.app.messaging.OutboxBatchingService
import com.dralato.app.network.PeerReputationManager
import com.dralato.app.network.RateLimiter
import com.dralato.app.network.RelayValidator
import com.dralato.app.network.WiFiAwareManager
import com.dralato.app.relay.RelayService
import com.dralato.app.service.RelayForegroundService
import com.dralato.app.util.DebugLogger
import com.dralato.app.util.UserPreferences

/**
 * The companion state lives for the whole process, so services built once are shared by every
 * component that calls getServices.
 */
class DralatoApplication : Application() {

    /**
     * Expose WiFiAwareManager for use outside ServiceContainer
     */
    val wiFiAwareManager: WiFiAwareManager?
        get() = getServices()?.wifiAwareManager

    /**
     * Only the channels are set up here, so wiFiAwareManager and getServices stay null until some
     * caller runs initializeServices.
     */
    override fun onCreate() {
        super.onCreate()

        // Create notification channels
        createNotificationChannels()
    }

    /**
     * Runs on every launch. Re-registering an existing channel ID does not fail, and the user's
     * own changes to that channel are kept.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Relay service channel (minimum importance)
        val relayChannel = android.app.NotificationChannel(
            CHANNEL_ID_RELAY,
            "Dralato Relay",
            android.app.NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Relaying messages through mesh network"
            // Keeps the long-running relay notification from adding a launcher badge.
            setShowBadge(false)
        }

        // Messages channel (high importance)
        val messagesChannel = android.app.NotificationChannel(
            CHANNEL_ID_MESSAGES,
            "Messages",
            android.app.NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "New message notifications"
            enableVibration(true)
            enableLights(true)
        }

        // Separate channel for muted contacts (low importance, no sound/vibration)
        val messagesMutedChannel = android.app.NotificationChannel(
            CHANNEL_ID_MESSAGES_MUTED,
            "Messages (Muted Contacts)",
            android.app.NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Silent notifications for muted contacts"
            // Passing null removes the default sound. Together with IMPORTANCE_LOW, any
            // notification posted to this channel arrives silently, because sound is decided per
            // channel rather than per notification.
            setSound(null, null)
            enableVibration(false)
            enableLights(false)
        }

        notificationManager.createNotificationChannel(relayChannel)
        notificationManager.createNotificationChannel(messagesChannel)
        notificationManager.createNotificationChannel(messagesMutedChannel)
    }

    companion object {
        /**
         * Notification builders must pass these exact IDs. Renaming one would register a new
         * channel instead of updating the old one.
         */
        const val CHANNEL_ID_RELAY = "dralato_relay"
        const val CHANNEL_ID_MESSAGES = "dralato_messages"
        const val CHANNEL_ID_MESSAGES_MUTED = "dralato_messages_muted"

        // Singleton service container with synchronization to prevent multiple initialization
        @Volatile
        private var serviceContainer: ServiceContainer? = null
        /**
         * Both initializeServices and clearServices hold this lock, so a clear cannot interleave
         * with a build. The field above is volatile so that unlocked reads in getServices see the
         * latest assignment.
         */
        private val initLock = Any()

        /**
         * Reads without taking the lock, so it returns null while another thread is still building
         * the container.
         */
        fun getServices(): ServiceContainer? = serviceContainer

        /**
         * Returns the existing container or builds one. Throws IllegalStateException when
         * onboarding is incomplete, and rethrows any failure from the build steps. Because the
         * container stays null after a failure, a later call tries again from scratch.
         */
        fun initializeServices(context: Context): ServiceContainer {
            synchronized(initLock) {
                if (serviceContainer == null) {
                    DebugLogger.d("DralatoApplication", "Initializing services for the first time on thread ${Thread.currentThread().name}")

                    val userPreferences = UserPreferences(context)
                    val username = userPreferences.getUsername()
                    val usernameSignature = userPreferences.getUsernameSignature()

                    // This check runs before any component is created, so missing onboarding data
                    // leaves nothing started.
                    if (username == null || usernameSignature == null) {
                        throw IllegalStateException("Cannot initialize services: onboarding not complete")
                    }

                    val database = DralatoDatabase.getDatabase(context)
                    val repository = DralatoRepository(database)
                    val cryptographyManager = CryptographyManager(context)
                    val rateLimiter = RateLimiter(repository)
                    val peerReputationManager = PeerReputationManager(context, repository)
                    DebugLogger.i("DralatoApplication", "Peer reputation system initialized")

                    val wifiAwareManager = WiFiAwareManager(context, cryptographyManager)
                    // Identity is set before initialize is called below and before the relay
                    // service receives this manager.
                    wifiAwareManager.setUsernameAndSignature(username, usernameSignature)

                    // Inject peer reputation into WiFi Aware manager
                    wifiAwareManager.setPeerReputationManager(peerReputationManager)

                    val relayValidator = RelayValidator(rateLimiter)
                    // The relay service, its validator and the outbox all receive this same
                    // rateLimiter instance, so they count against shared limits.
                    val relayService = RelayService(context, repository, cryptographyManager, rateLimiter, relayValidator, wifiAwareManager, peerReputationManager)
                    // Started outside the try. If start throws, nothing else has been started and
                    // the exception reaches the caller unchanged.
                    relayService.start()

                    // Set only after the outbox's start returns, so the catch stops the outbox
                    // only when it is actually running.
                    var startedOutbox: OutboxBatchingService? = null
                    try {
                        val messageTransmitter = MessageTransmitter(context, wifiAwareManager)
                        val outboxService = OutboxBatchingService(
                            context,
                            repository,
                            cryptographyManager,
                            rateLimiter,
                            messageTransmitter,
                            wifiAwareManager,
                            relayService
                        )
                        outboxService.start()
                        startedOutbox = outboxService

                        // Connect OutboxBatchingService to RelayService
                        relayService.setOutboxService(outboxService)

                        // Initialize WiFi Aware with callbacks
                        wifiAwareManager.initialize(
                            onSuccess = {
                                DebugLogger.d("DralatoApplication", "WiFi Aware initialized successfully")
                                DebugLogger.i("DralatoApplication", "WiFi Aware ready - using PING-before-send architecture")
                            },
                            onError = { error ->
                                DebugLogger.e("DralatoApplication", "WiFi Aware initialization failed: $error")
                            }
                        )

                        // Start foreground service for background relay
                        RelayForegroundService.start(context)

                        // The container is assigned only after every step above has returned. An
                        // exception thrown earlier leaves it null, and the relay and outbox
                        // services already started by then are stopped.
                        serviceContainer = ServiceContainer(
                            repository = repository,
                            wifiAwareManager = wifiAwareManager,
                            relayService = relayService,
                            outboxService = outboxService,
                            userPreferences = userPreferences,
                            peerReputationManager = peerReputationManager,
                            cryptographyManager = cryptographyManager
                        )
                    } catch (e: Exception) {
                        // Services are stopped in reverse start order, and the original exception
                        // is rethrown to the caller.
                        startedOutbox?.stop()
                        relayService.stop()
                        throw e
                    }

                    DebugLogger.d("DralatoApplication", "Services initialized successfully")
                } else {
                    DebugLogger.d("DralatoApplication", "Services already initialized, returning existing instance")
                }

                // Cannot be null here: either it already existed, or it was just assigned, since
                // any failure would have thrown before this point.
                return serviceContainer!!
            }
        }

        /**
         * Clear singleton services, stopping the relay and outbox services first
         */
        fun clearServices() {
            synchronized(initLock) {
                // If nothing was initialized, these calls are skipped and the method only logs.
                // The next initializeServices then builds fresh instances.
                serviceContainer?.relayService?.stop()
                serviceContainer?.outboxService?.stop()
                serviceContainer = null
                DebugLogger.d("DralatoApplication", "Services cleared")
            }
        }
    }

    /**
     * Bundles the single instances created in initializeServices, so every caller works with the
     * same repository, managers and services.
     */
    data class ServiceContainer(
        val repository: DralatoRepository,
        val wifiAwareManager: WiFiAwareManager,
        val relayService: RelayService,
        val outboxService: OutboxBatchingService,
        val userPreferences: UserPreferences,
        val peerReputationManager: PeerReputationManager,
        val cryptographyManager: CryptographyManager
    )
}
