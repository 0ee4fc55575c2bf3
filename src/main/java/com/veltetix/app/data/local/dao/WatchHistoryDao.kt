/*
 * Stores one history row per vodId, with upsert replacing the earlier row. observeRecent emits the
 * newest rows again on every table change.
 */
package com.veltetix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltetix.app.data.local.entity.WatchHistoryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WatchHistoryDao {
    /**
     * With the default limit, at most the 50 most recently updated rows are emitted, newest first.
     */
    @Query("SELECT * FROM watch_history ORDER BY updatedAt DESC LIMIT :limit")
    fun observeRecent(limit: Int = 50): Flow<List<WatchHistoryEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(history: WatchHistoryEntity)

    @Query("SELECT * FROM watch_history WHERE vodId = :vodId LIMIT 1")
    suspend fun findById(vodId: String): WatchHistoryEntity?

    @Query("DELETE FROM watch_history WHERE vodId = :vodId")
    suspend fun deleteById(vodId: String)

    /**
     * Removes every row, so active observeRecent collectors receive an empty list.
     */
    @Query("DELETE FROM watch_history")
    suspend fun clearAll()
}
