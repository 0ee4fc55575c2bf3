/*
 * Keeps one measured line speed per vodId. upsert with REPLACE overwrites the previous
 * measurement, and findByVodId returns null when none exists.
 */
package com.veltetix.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.veltetix.app.data.local.entity.LineSpeedEntity

@Dao
interface LineSpeedDao {
    @Query("SELECT * FROM line_speeds WHERE vodId = :vodId")
    suspend fun findByVodId(vodId: String): LineSpeedEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: LineSpeedEntity)
}
