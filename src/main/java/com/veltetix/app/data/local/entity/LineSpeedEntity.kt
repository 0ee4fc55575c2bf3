/*
 * Represents one line_speeds row per vodId, recording a line name and its measured bytes per
 * second.
 */
package com.veltetix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "line_speeds")
data class LineSpeedEntity(
    @PrimaryKey val vodId: String,
    val lineName: String,
    val bytesPerSec: Long,
    val updatedAt: Long
)
