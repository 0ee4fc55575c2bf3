/*
 * Holds Room access to favorites keyed by vodId: a newest-first observed list, an existence check,
 * upsert, and deletion by id or by entity.
 */
package com.veltetix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltetix.app.data.local.entity.FavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FavoriteDao {
    @Query("SELECT * FROM favorites ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<FavoriteEntity>>

    /**
     * EXISTS yields 0 or 1, and Room maps that to the Boolean result.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE vodId = :vodId)")
    suspend fun isFavorite(vodId: String): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(item: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE vodId = :vodId")
    suspend fun deleteById(vodId: String)

    @Delete
    suspend fun delete(item: FavoriteEntity)
}
