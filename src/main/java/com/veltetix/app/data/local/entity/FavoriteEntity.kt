/*
 * Represents one favorites row keyed by vodId. updatedAt drives the newest-first ordering in
 * FavoriteDao.observeAll.
 */
package com.veltetix.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val vodId: String,
    val sourceKey: String,
    val title: String,
    val poster: String,
    val remarks: String,
    val updatedAt: Long
)
