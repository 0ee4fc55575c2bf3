/*
 * Holds Room queries for the api_sources table: ordered listing, lookup by key, reading the active
 * source, upserts and deletes.
 */
package com.veltetix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltetix.app.data.local.entity.ApiSourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ApiSourceDao {
    /**
     * createdAt breaks ties in sortOrder. For example, two sources with sortOrder 0 are listed
     * oldest first.
     */
    @Query("SELECT * FROM api_sources ORDER BY sortOrder ASC, createdAt ASC")
    fun observeAll(): Flow<List<ApiSourceEntity>>

    @Query("SELECT * FROM api_sources ORDER BY sortOrder ASC, createdAt ASC")
    suspend fun getAll(): List<ApiSourceEntity>

    @Query("SELECT * FROM api_sources WHERE `key` = :key LIMIT 1")
    suspend fun findByKey(key: String): ApiSourceEntity?

    @Query("SELECT * FROM api_sources WHERE isActive = 1 LIMIT 1")
    suspend fun getActive(): ApiSourceEntity?

    @Query("SELECT * FROM api_sources WHERE isActive = 1 LIMIT 1")
    fun observeActive(): Flow<ApiSourceEntity?>

    @Query("SELECT COUNT(*) FROM api_sources")
    suspend fun count(): Int

    /**
     * REPLACE deletes any row with the same key and inserts the given entity. Every column,
     * including isActive and createdAt, is taken from the argument.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(source: ApiSourceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(sources: List<ApiSourceEntity>)

    @Query("DELETE FROM api_sources WHERE `key` = :key")
    suspend fun deleteByKey(key: String)

    /**
     * Nothing here keeps isActive exclusive. Switching calls clearActive and then activate, so at
     * most one row stays at 1.
     */
    @Query("UPDATE api_sources SET isActive = 0")
    suspend fun clearActive()

    /**
     * A key that matches no row updates nothing. After clearActive, that leaves no active source,
     * and getActive returns null.
     */
    @Query("UPDATE api_sources SET isActive = 1 WHERE `key` = :key")
    suspend fun activate(key: String)
}
