/*
 * Records one row per relay and counts rows newer than a cutoff, per sender or overall, by default
 * the last 24 hours.
 */
package com.dralato.app.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface RelayRateLimitDao {
    @Insert
    suspend fun recordRelay(entry: RelayRateLimitEntity)
    
    @Query("SELECT COUNT(*) FROM relay_rate_limits WHERE senderPublicKey = :senderPublicKey AND timestamp > :since")
    suspend fun getCountForSender(senderPublicKey: String, since: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000): Int
    
    @Query("SELECT COUNT(*) FROM relay_rate_limits WHERE timestamp > :since")
    suspend fun getGlobalCount(since: Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000): Int
    
    /**
     * A 25-hour default cutoff lags the 24-hour count window, so cleanup never removes rows
     * default counts include.
     */
    @Query("DELETE FROM relay_rate_limits WHERE timestamp < :cutoff")
    suspend fun cleanupOldEntries(cutoff: Long = System.currentTimeMillis() - 25 * 60 * 60 * 1000): Int
}
