/*
 * Room table row holding playback progress for one video; vodId is the primary key, so each video
 * keeps at most one history row.
 */
package com.veltetix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "watch_history")
data class WatchHistoryEntity(
    @PrimaryKey val vodId: String,
    val sourceKey: String,
    val title: String,
    val poster: String,
    val lineName: String,
    val episodeName: String,
    val episodeIndex: Int,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
)
