package com.dralato.app.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's Room database. The schema that runs is the one DralatoDatabase_Impl creates and
 * validates; getDatabase hands out one instance per process.
 */
@Database(
    entities = [ContactEntity::class, MessageEntity::class, RelayQueueEntity::class, OutboxEntity::class,
        RateLimitEntity::class, RelayRateLimitEntity::class, GroupEntity::class, GroupMembershipEntity::class,
        GroupMessageEntity::class, IgnoredGroupMemberEntity::class, GroupMemberRemovalEntity::class,
        GroupMemberReAdditionEntity::class, PeerViolationEntity::class, GameSessionEntity::class],
    version = 16,
    exportSchema = false
)
abstract class DralatoDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun messageDao(): MessageDao
    abstract fun relayQueueDao(): RelayQueueDao
    abstract fun outboxDao(): OutboxDao
    abstract fun rateLimitDao(): RateLimitDao
    abstract fun relayRateLimitDao(): RelayRateLimitDao
    abstract fun groupChatDao(): GroupChatDao
    abstract fun peerViolationDao(): PeerViolationDao
    abstract fun gameDao(): GameDao

    companion object {
        private const val DATABASE_NAME = "dralato_database"

        @Volatile
        private var INSTANCE: DralatoDatabase? = null

        /**
         * Returns the process-wide database, building it on first use from the application context.
         */
        fun getDatabase(context: Context): DralatoDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    DralatoDatabase::class.java,
                    DATABASE_NAME
                ).build().also { INSTANCE = it }
            }
    }
}
